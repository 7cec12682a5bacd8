/*
 * Ranks chat messages into five levels, each with a tag and a packed color int. social scans a
 * platform JSON payload for payment, featured and moderator signals and returns the first level
 * found. mention can later raise a still-plain message to MENTION when the viewer's name appears
 * in its text.
 */
package dev.galrator.floatnote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Set;

enum MessagePriority {
  NORMAL("", 0xFFFFFFFF),
  MODERATOR("MOD", 0xFF62D5FF),
  MENTION("MENCIÓN", 0xFFFFD54F),
  FEATURED("DESTACADO", 0xFFFFAB40),
  DONATION("APOYO", 0xFF80FF9C);
  final String label;

  final int color;

  MessagePriority(String label, int color) {
    this.label = label;
    this.color = color;
  }

  static MessagePriority social(JsonObject obj) {
    return social(null, obj);
  }

  /**
   * Social priority: payment fields give DONATION, important events or explicit
   * highlight/featured/pinned markers give FEATURED, moderator flags or badges give MODERATOR.
   */
  static MessagePriority social(Platform platform, JsonObject obj) {
    if (obj == null) return NORMAL;
    ChatEventKind event = ChatEventKind.social(platform, obj);
    // Checks run in this order and the first hit wins, so a paid message from a moderator still
    // ranks DONATION.
    if (event.paid || amountPresent(obj, "hasDonation") || amountPresent(obj, "donation")
        || amountPresent(obj, "donationAmount") || amountPresent(obj, "bits")) return DONATION;
    if (event.important) return FEATURED;
    // Hyphens become underscores, so Community-Highlight matches community_highlight.
    String eventName = ChatEventKind.value(obj, "event").toLowerCase(Locale.ROOT).replace('-', '_');
    if (truthy(obj, "featured") || truthy(obj, "highlighted")
        || truthy(obj, "pinned") || !ChatEventKind.value(obj, "highlightColor").isBlank()
        || Set.of("featured", "highlight", "highlighted", "pinned", "community_highlight")
            .contains(eventName)
        || (obj.has("meta") && obj.get("meta").isJsonObject()
            && (truthy(obj.getAsJsonObject("meta"), "featured")
                || truthy(obj.getAsJsonObject("meta"), "pinned")))) return FEATURED;
    if (truthy(obj, "mod") || truthy(obj, "isMod")
        || truthy(obj, "isModerator") || truthy(obj, "moderator")
        || includes(obj, "chatbadges", "moderator", "mod")
        || includes(obj, "badges", "moderator", "mod")) return MODERATOR;
    return NORMAL;
  }

  /**
   * Only a primitive whose text is true in any case, or exactly 1, counts; missing keys, JSON
   * null, arrays and objects do not.
   */
  private static boolean truthy(JsonObject obj, String key) {
    JsonElement element = obj.get(key);
    return element != null && element.isJsonPrimitive()
        && ("true".equalsIgnoreCase(element.getAsString()) || "1".equals(element.getAsString()));
  }

  /**
   * Highlights a plain message only when its text contains the active username as a whole token.
   */
  static MessagePriority mention(ChatMessage message, String username) {
    // A message that already has a rank or an event kind keeps it, as does any message when no
    // usable username is given.
    if (message.priority() != NORMAL || message.eventKind() != ChatEventKind.NONE
        || username == null || username.isBlank()) return message.priority();
    String text = message.text().toLowerCase(Locale.ROOT);
    String needle = username.trim().toLowerCase(Locale.ROOT);
    // Steps one character at a time so overlapping hits are tried: for ana in banana ana, the hits
    // inside banana fail the boundary check and the last one matches.
    for (int index = text.indexOf(needle); index >= 0; index = text.indexOf(needle, index + 1)) {
      int end = index + needle.length();
      boolean startOk =
          index == 0 || !Character.isLetterOrDigit(text.charAt(index - 1));
      boolean endOk = end == text.length() || !Character.isLetterOrDigit(text.charAt(end));
      if (startOk && endOk) return MENTION;
    }
    return NORMAL;
  }

  /**
   * Zero-like values read as absent: the pattern allows leading symbols, zeros with an optional
   * zero fraction and a short letter suffix, so $0.00 and 0 USD are absent while 2.50 is present.
   */
  static boolean amountPresent(JsonObject obj, String key) {
    JsonElement element = obj.get(key);
    if (element == null || !element.isJsonPrimitive()) return false;
    String text = element.getAsString().trim();
    if (text.isEmpty() || text.equalsIgnoreCase("false") || text.equalsIgnoreCase("null")) return false;
    return !text.matches("(?i)^[^\\p{L}\\d]*0+(?:[.,]0+)?\\s*(?:[\\p{L}]{1,8})?$");
  }

  /**
   * Substring test on the element's JSON text, so plain strings, arrays and nested objects are all
   * searched alike.
   */
  private static boolean includes(JsonObject obj, String key, String... needles) {
    JsonElement element = obj.get(key);
    if (element == null || element.isJsonNull()) return false;
    String text = element.toString().toLowerCase(Locale.ROOT);
    for (String needle : needles) if (text.contains(needle)) return true;
    return false;
  }
}
