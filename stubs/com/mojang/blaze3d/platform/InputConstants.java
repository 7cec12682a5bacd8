// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: teclas pulsadas (códigos de escaneo SDL).
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class InputConstants {
    // Miembro del sustituto: el lanzador añade y quita las teclas mantenidas
    public static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    private InputConstants() {}

    public static boolean isKeyDown(int scancode) { return HELD.contains(scancode); }

    public enum Type { KEYBOARD, MOUSE }
}
