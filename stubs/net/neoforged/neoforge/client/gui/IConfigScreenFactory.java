// Sustituto de NeoForge (anfitrión) para ejecutar el mod fuera del juego: botón de configuración de la lista de mods.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

@FunctionalInterface
public interface IConfigScreenFactory {
    Screen createScreen(ModContainer container, Screen modListScreen);
}
