// Sustituto de brigadier (anfitrión) para ejecutar el mod fuera del juego: error de sintaxis de un comando.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
