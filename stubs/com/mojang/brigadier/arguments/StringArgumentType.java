// Sustituto de brigadier (anfitrión) para ejecutar el mod fuera del juego: argumentos de texto.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() { return new StringArgumentType(false); }

    public static StringArgumentType greedyString() { return new StringArgumentType(true); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    // Una palabra, o todo el resto de la línea si es codicioso.
    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (!greedy) {
            String word = reader.readUnquotedString();
            // Brigadier's word() returns an empty word; this stub throws instead.
            if (word.isEmpty()) throw new CommandSyntaxException("Se esperaba una palabra");
            return word;
        }
        String rest = reader.getRemaining();
        reader.setCursor(reader.getString().length());
        return rest;
    }
}
