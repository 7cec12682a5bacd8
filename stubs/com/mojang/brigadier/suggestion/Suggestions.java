// Sustituto de brigadier (anfitrión) para ejecutar el mod fuera del juego: sugerencias ya reunidas.
package com.mojang.brigadier.suggestion;

import java.util.List;

public final class Suggestions {
    private final List<String> texts;

    public Suggestions(List<String> texts) {
        this.texts = List.copyOf(texts);
    }

    public List<String> texts() { return texts; }
}
