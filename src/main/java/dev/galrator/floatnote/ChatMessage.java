/*
 * Immutable chat message whose canonical constructor cleans every field. User and channel lose
 * control characters and are cut, parts are cleaned and bounded, and text is rebuilt from the
 * parts. Each shorter constructor and with-method passes through it.
 */
package dev.galrator.floatnote;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

record ChatMessage(Platform platform, String user, String text, boolean simulated,
                   List<ChatPart> parts, String channel, MessagePriority priority, ChatEventKind eventKind) {
  private static final int MAX_MESSAGE_CODEPOINTS = 65536;

  ChatMessage(Platform platform, String user, String text) { this(platform, user, text, false); }
  ChatMessage(Platform platform, String user, String text, boolean simulated) {
    this(platform, user, text, simulated, List.of(ChatPart.text(cleanPart(text, MAX_MESSAGE_CODEPOINTS))));
  }
  ChatMessage(Platform platform, String user, String text, boolean simulated, List<ChatPart> parts) {
    this(platform, user, text, simulated, parts, "", MessagePriority.NORMAL, ChatEventKind.NONE);
  }
  ChatMessage(Platform platform, String user, String text, boolean simulated, List<ChatPart> parts,
              String channel, MessagePriority priority) {
    this(platform, user, text, simulated, parts, channel, priority, ChatEventKind.NONE);
  }

  /**
   * Parts are processed in order until a null part, 512 kept parts or 65536 code points in total.
   * An image survives only if its source validates. Parts left with neither text nor image are
   * dropped. The text passed in is replaced by the joined, trimmed part texts, and a blank user
   * becomes Chat.
   */
  ChatMessage {
    if (platform == null) throw new IllegalArgumentException("platform");
    if (priority == null) priority = MessagePriority.NORMAL;
    if (eventKind == null) eventKind = ChatEventKind.NONE;
    user = clean(user, 28); channel = clean(channel, 64);
    ArrayList<ChatPart> safe = new ArrayList<>(); int remaining = MAX_MESSAGE_CODEPOINTS;
    if (parts != null) for (ChatPart part : parts) {
      if (part == null || remaining <= 0 || safe.size() >= 512) break;
      String value = cleanPart(part.text(), remaining);
      remaining -= value.codePointCount(0, value.length());
      String source = MediaSource.valid(part.image()) ? part.image() : "";
      if (!value.isEmpty() || !source.isEmpty()) safe.add(new ChatPart(value, source, part.sticker()));
    }
    parts = List.copyOf(safe);
    text = parts.stream().map(ChatPart::text).collect(Collectors.joining()).trim();
    if (user.isBlank()) user = "Chat";
  }
  static ChatMessage rich(Platform platform, String user, List<ChatPart> parts) { return new ChatMessage(platform, user, "", false, parts); }
  ChatMessage withChannel(String name) { return new ChatMessage(platform, user, text, simulated, parts, name, priority, eventKind); }
  ChatMessage withPriority(MessagePriority value) {
    return new ChatMessage(platform, user, text, simulated, parts, channel, value, eventKind);
  }
  ChatMessage withEvent(ChatEventKind value) {
    return new ChatMessage(platform, user, text, simulated, parts, channel, priority, value);
  }
  /**
   * An event label takes precedence over the priority label. Normal priority with no event gives
   * an empty string.
   */
  String badgeLabel() {
    if (eventKind != ChatEventKind.NONE) return UiText.tr(eventKind.label);
    return priority == MessagePriority.NORMAL ? "" : UiText.tr(priority.label);
  }
  String testLabel() {
    if (!simulated) return "";
    return priority == MessagePriority.DONATION ? "[DONACIÓN DE PRUEBA]" : "[PRUEBA]";
  }

  /**
   * Keeps newlines but drops other control characters and the section sign, then stops after max
   * code points. Nothing is trimmed.
   */
  static String cleanPart(String raw, int max) {
    if (raw == null) return "";
    StringBuilder out = new StringBuilder();
    raw.codePoints().filter(c -> (!Character.isISOControl(c) || c == '\n') && c != '§')
        .limit(max).forEach(out::appendCodePoint);
    return out.toString();
  }
  /**
   * Uses the same filter without the newline exception and trims after the cut, so the result can
   * be shorter than max.
   */
  static String clean(String raw, int max) {
    if (raw == null) return "";
    StringBuilder out = new StringBuilder();
    raw.codePoints().filter(c -> !Character.isISOControl(c) && c != '§')
        .limit(max).forEach(out::appendCodePoint);
    return out.toString().trim();
  }
}
