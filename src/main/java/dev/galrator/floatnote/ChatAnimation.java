/*
 * Pairs each animation choice with a display label, and turns a stored name back into a constant.
 */
package dev.galrator.floatnote;

enum ChatAnimation {
    NONE("Sin animación"),
    FADE("Desvanecer"),
    ZOOM("Zoom"),
    SLIDE_UP("Deslizar arriba"),
    SLIDE_LEFT("Deslizar izquierda"),
    SLIDE_RIGHT("Deslizar derecha"),
    BOUNCE("Rebote suave");

    final String label;
    ChatAnimation(String label) { this.label = label; }

    static ChatAnimation parse(String value) {
        // valueOf throws on null or on an unknown or wrongly cased name, and every such case falls
        // back to FADE.
        try { return valueOf(value); }
        catch (RuntimeException ignored) { return FADE; }
    }
}
