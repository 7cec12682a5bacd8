// Sustituto de NeoForge (anfitrión) para ejecutar el mod fuera del juego: lado en que corre el código.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
