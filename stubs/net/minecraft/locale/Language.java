// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: tabla de traducciones (vacía: no hay archivos de idioma).
package net.minecraft.locale;

import java.util.Map;

public final class Language {
    private static final Language INSTANCE = new Language(Map.of());
    private final Map<String, String> entries;

    private Language(Map<String, String> entries) { this.entries = entries; }

    public static Language getInstance() { return INSTANCE; }
    public boolean has(String key) { return entries.containsKey(key); }
    // Miembro del sustituto: la traducción o la propia clave
    public String getOrDefault(String key) { return entries.getOrDefault(key, key); }
}
