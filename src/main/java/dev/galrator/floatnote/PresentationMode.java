package dev.galrator.floatnote;

/** Maps independent mode fields to a single visible user-facing selector. */
final class PresentationMode {
  enum View { WORLD, HUD, MINE, BOTH }

  private PresentationMode() {}

  static View current(ModConfig config) {
    // Mine mode wins over WORLD and BOTH but not over HUD.
    if (config.mineMode && !"HUD".equals(config.displayMode)) return View.MINE;
    return switch (config.displayMode) {
      case "HUD" -> View.HUD;
      case "BOTH" -> View.BOTH;
      default -> View.WORLD;
    };
  }

  static void select(ModConfig config, View view) {
    config.enabled = true;
    config.mineMode = view == View.MINE;
    config.displayMode = switch (view) {
      // MINE is stored as the WORLD display plus the mineMode flag.
      case WORLD, MINE -> "WORLD";
      case HUD -> "HUD";
      case BOTH -> "BOTH";
    };
  }

  static void reconcileRemote(ModConfig config, boolean displayChanged, boolean mineChanged, boolean mineEnabled,
      boolean enabledChanged, boolean enabledValue) {
    // Mine turned on beats a display change. Mine turned off alone resets the display to WORLD.
    if (mineChanged && mineEnabled) select(config, View.MINE);
    else if (displayChanged) {
      // An explicit display mode change turns mine mode off unless mine mode was requested on.
      config.mineMode = false; config.enabled = true;
    } else if (mineChanged) { config.mineMode = false; config.displayMode = "WORLD"; config.enabled = true; }
    // Applied last, so an explicit enabled value overrides the true set above.
    if (enabledChanged) config.enabled = enabledValue;
  }
}
