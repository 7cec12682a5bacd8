/*
 * Translates the Spanish UI strings into the client's current language at display time. tr returns
 * the Spanish text unchanged when the language's "floatnote.ui.locale" entry is "es". Otherwise it
 * first looks for a key covering the whole string, then for a key matching one of the PREFIXES.
 * text wraps the result in a literal Component.
 */
package dev.galrator.floatnote;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

final class UiText {
  /**
   * These are known leading parts of messages that end in a runtime value; each has its own key
   * "floatnote.ui." plus the prefix, trailing space included.
   */
  private static final String[] PREFIXES = {
    "Ganador: ", "Respuesta: ", "Voces disponibles: ", "No se pudieron leer las voces: ", "No se pudo narrar: ",
    "Ficha del recurso: ", "Perfil del paquete: ", "Contenido total: ", "Archivos adicionales: ",
    "Escena activa: ", "Usar escena: ", "Escena: ", "Seleccionado: ", "Seleccionada: ", "Carpeta virtual: ",
    "Regla: ", "No se pudieron cargar escenas: ", "No se pudo abrir la carpeta; ruta copiada: ",
    "Elige un sonido para: ", "Tema del modo mina: ", "Compatibilidad con shaders: ",
    "Audio seleccionado: ", "Volumen ", "Página ", "Memoria de texturas: ", "Permiso: ", "Narración: ",
    "Tema: ", "Regla ", "Cuando: ", "Resolución: ", "Editar: ", "Destino: ", "Plataforma: ",
    "Canales guardados: ", "Quitar ", "Cola visual actual: ", "Cola visual: ",
    "Perfil activo: ", "Usar perfil: ", "Destino del chat normal: ", "PNG propios detectados: ",
    "  Canal directo: ", "Tema de tarjetas: ", "Dispersión: ", "Archivo de perfil: ",
    "Perfil creado: ", "Perfil exportado: ", "Perfil importado: ",
    "Modo de mensajes: ", "Ubicación predeterminada: ", "Archivos locales detectados: ",
    "Archivo seleccionado: ", "Ubicación de este archivo: "
  };
  private UiText() {}
  static String tr(String spanish) {
    if ("es".equals(I18n.get("floatnote.ui.locale"))) return spanish;
    String key = "floatnote.ui." + spanish;
    if (Language.getInstance().has(key)) return I18n.get(key);
    // Translate only a known prefix and keep the dynamic rest as is
    for (String prefix : PREFIXES) if (spanish.startsWith(prefix)) {
      key = "floatnote.ui." + prefix;
      // For example, "Volumen 80%" becomes the translated "Volumen " entry followed by "80%".
      if (Language.getInstance().has(key)) return I18n.get(key) + spanish.substring(prefix.length());
    }
    return spanish;
  }
  static Component text(String spanish) { return Component.literal(tr(spanish)); }
}
