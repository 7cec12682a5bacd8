// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: origen de un comando del cliente.
package net.minecraft.commands;

public class CommandSourceStack {
}
