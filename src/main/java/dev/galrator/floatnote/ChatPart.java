/*
 * One piece of a chat message: text, an optional image source and a sticker flag. Null fields
 * become empty strings.
 */
package dev.galrator.floatnote;

record ChatPart(String text, String image, boolean sticker) {
  ChatPart { text = text == null ? "" : text; image = image == null ? "" : image; }
  static ChatPart text(String text) { return new ChatPart(text, "", false); }
  static ChatPart image(String alt, String source, boolean sticker) { return new ChatPart(alt, source, sticker); }
  boolean isImage() { return !image.isBlank(); }
}
