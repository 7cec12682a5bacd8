/*
 * Holds one on-screen media item: its source, its center as fractions of the screen, a size scale,
 * and born and expires times.
 */
package dev.galrator.floatnote;

record HudMedia(String source, double x, double y, double size, long born, long expires) {}
