/*
 * Lists hit reactions with display labels; parse falls back to PUNCH when valueOf throws, for a
 * null or an unknown name.
 */
package dev.galrator.floatnote;

enum HitAnimation {
    NONE("Sin reacción"), PUNCH("Golpe"), SHAKE("Sacudida"), BOUNCE("Rebote");
    final String label;
    HitAnimation(String label) { this.label = label; }
    static HitAnimation parse(String value) {
        try { return HitAnimation.valueOf(value); } catch (RuntimeException ignored) { return PUNCH; }
    }
}
