/*
 * Lists the supported streaming platforms with a display name and color. parse drops spaces,
 * underscores and hyphens and upper-cases before matching, then maps a few aliases. It returns
 * null for null or unknown input, so youtube-live gives YOUTUBE.
 */
package dev.galrator.floatnote;

import java.util.Locale;

enum Platform {
  KICK("Kick", 0xFF53FC18), YOUTUBE("YouTube", 0xFFFF3333),
  TIKTOK("TikTok", 0xFF25F4EE), FACEBOOK("Facebook", 0xFF1877F2),
  TWITCH("Twitch", 0xFFA970FF);
  final String label; final int color;
  Platform(String label, int color) { this.label = label; this.color = color; }
  static Platform parse(String value) {
    if (value == null) return null;
    String normalized = value.trim().replace("_","").replace("-","").replace(" ","").toUpperCase(Locale.ROOT);
    if (normalized.equals("FACEBOOKLIVE") || normalized.equals("FACEBOOKGAMING")) return FACEBOOK;
    if (normalized.equals("TIKTOKLIVE")) return TIKTOK;
    if (normalized.equals("YOUTUBELIVE") || normalized.equals("YOUTUBESHORTS")) return YOUTUBE;
    try { return Platform.valueOf(normalized); } catch (IllegalArgumentException ignored) { return null; }
  }
}
