/*
 * Holds video playback settings with their defaults. clamp forces each value into its allowed
 * range or set, and copy makes an independent instance through a JSON round trip.
 */
package dev.galrator.floatnote;

final class VideoOptions {
  boolean enabled = true, loop, audio = true;
  String mode = "HUD", ffmpegExecutable = "ffmpeg";
  int maxWidth = 640, maxHeight = 360, fps = 15;
  double volume = 0.8, x = 0.7, y = .15, side, up = .5, scale = 1, distance = 3;
  void clamp() {
    // Any mode other than WORLD or BOTH, null included, becomes HUD.
    if (!"WORLD".equals(mode) && !"BOTH".equals(mode)) mode = "HUD";
    ffmpegExecutable = StageTimeline.clean(ffmpegExecutable, 1024);
    if (ffmpegExecutable.isBlank()) ffmpegExecutable = "ffmpeg";
    // Dimensions are kept even
    maxWidth = Math.max(160, Math.min(1280, maxWidth)); maxWidth -= maxWidth % 2;
    maxHeight = Math.max(90, Math.min(720, maxHeight)); maxHeight -= maxHeight % 2;
    fps = Math.max(5, Math.min(30, fps)); volume = StageTimeline.range(volume, 0, 1, .8);
    x = StageTimeline.range(x, 0, 1, .7); y = StageTimeline.range(y, 0, 1, .15);
    scale = StageTimeline.range(scale, .1, 5, 1); distance = StageTimeline.range(distance, .5, 16, 3);
    side = StageTimeline.range(side, -16, 16, 0); up = StageTimeline.range(up, -8, 8, .5);
  }
  /**
   * Serialising and reading back yields a new object, not a reference to this one.
   */
  VideoOptions copy() { return StageTimeline.JSON.fromJson(StageTimeline.JSON.toJson(this), VideoOptions.class); }
}
