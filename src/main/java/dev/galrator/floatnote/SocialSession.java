package dev.galrator.floatnote;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Obtiene el ID de sesión de Social Stream Ninja a partir del enlace del Dock o del ID solo. */
final class SocialSession {
    private static final Pattern PARAMETER = Pattern.compile("[?#&]session=([^&#]*)");
    private static final String ID = "[A-Za-z0-9_-]{1,64}";

    private SocialSession() {
    }

    /** Devuelve el ID, o "" si la entrada no es un enlace del Dock ni un ID válido. */
    static String parse(String input) {
        if (input == null) return "";
        String value = input.trim();
        if (value.matches(ID)) return value;
        Matcher matcher = PARAMETER.matcher(value);
        if (!matcher.find()) return "";
        String id = matcher.group(1).trim();
        return id.matches(ID) ? id : "";
    }
}
