// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: fracción del tick en curso.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
