/*
 * Shows local GIFs and images, PNG card backgrounds and particles as the player sees them in the
 * launcher, and checks what is refused. @BeforeAll creates emote, background and particle files of
 * known sizes, including a 17 MB file, a 3000-pixel-wide PNG and files that are not images, plus a
 * timeline and a config with per-file media options. Viewer messages go straight to the client's
 * private Social Stream receiver by reflection, and the results are read from frames and from the
 * mod log file. seq flattens strings and arrays into launcher lines, f8 wraps them in opening
 * settings and saving, and gallery and find add the gallery page and a name search.
 */
package dev.galrator.floatnote;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.*;
import java.awt.image.BufferedImage;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.*;

// GIF e imágenes locales, fondos PNG y partículas tal como los ve el jugador en el lanzador.
class MediaJobsTest {
    /**
     * The mod log is written here; hit() and the background test read it for load messages.
     */
    static final Path LOG = Game.CONFIG.resolve("latest.log"), DIR = Game.CONFIG.resolve("chats-flotantes-3d");
    static { // registro del mod en un archivo
        // Set when this class initialises, before any Game.run in this JVM starts the game, so the
        // mod's log goes to the file at INFO.
        System.setProperty("org.apache.logging.log4j.simplelog.logFile", LOG.toString());
        System.setProperty("org.apache.logging.log4j.simplelog.level", "INFO");
    }
    /**
     * PARTICLES are the labels in the order pressed; IDS[i] is the bundled id expected after
     * pressing i + 1 labels, since each press moves to the next choice.
     */
    static final String[] PARTICLES = {"Usar incluidas por plataforma", "NightOwl42x", "Pluma de NightOwl42x", "Lunabelle",
        "Eclipse lunar naranja de polyvista7", "Emblema estelar de breadmoth", "Erizo de Gizmorra"},
        IDS = {"whitecrow89z", "crow_pluma", "chiibrita", "eclipse_lunar_naraja", "panflina", "tecnikero"},
        COPY = {"scroll -5", "press Copiar lista"};

    static void png(Path dir, String name, int w, int h) throws Exception {
        // The format is the last three letters of the name, so "saludo.gif" is written as GIF and
        // "foto.png" as PNG, blank at the given size.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), name.substring(name.length() - 3), dir.resolve(name).toFile());
    }

    @BeforeAll static void files() throws Exception {
        Path e = DIR.resolve("emotes"), b = DIR.resolve("backgrounds"), p = DIR.resolve("particles");
        for (Path dir : List.of(e, b, p)) Files.createDirectories(dir);
        // foto is 2:1 and mapa square, which the rendered sizes later reflect.
        png(e, "foto.png", 16, 8); png(e, "mapa.png", 16, 16); png(e, "saludo.gif", 8, 8); png(e, "baile.gif", 8, 8);
        Files.write(e.resolve("gato.webp"), Base64.getDecoder().decode("UklGRhoAAABXRUJQVlA4TA0AAAAvAAAAEAcQERGIiP4HAA=="));
        // 17 << 20 is 17,825,792 bytes, above the 16 MB fileLimitMb in the config.
        try (var big = new RandomAccessFile(e.resolve("grande.gif").toFile(), "rw")) { big.setLength(17L << 20); } // > 16 MB
        // enorme.png is 3000 x 4, wider than the 2048 limit, and roto.png is not an image.
        png(b, "fondo.png", 32, 32); png(b, "enorme.png", 3000, 4); Files.writeString(b.resolve("roto.png"), "x");
        png(p, "chispa.png", 16, 16); Files.writeString(p.resolve("rota.png"), "x");
        Files.writeString(DIR.resolve("stage-director.json"), """
            {"timelines":[{"id":"fiesta","name":"Fiesta","trigger":"COMMAND","command":"!fiesta","tracks":[{"id":"gif","value":"saludo.gif"}]}]}""");
        // Zero cooldowns and 10 simultaneous items let commands follow one another; foto and gato
        // share the alias "doble" and saludo answers to "hola".
        Files.writeString(Game.CONFIG.resolve("chats-flotantes-3d.json"), """
            {"extra":{"fileLimitMb":16,"mediaGlobalCooldown":0,"mediaUserCooldown":0,"mediaSimultaneous":10},"mediaOptions":{
             "foto":{"placement":"HUD","durationSeconds":2,"sound":"minecraft:block.note_block.chime","volume":0.8,"hudX":0.25,
             "hudY":0.3,"alias":"doble"},"saludo":{"alias":"hola"},"gato":{"placement":"CINEMA","durationSeconds":3,"alias":"doble"},
             "mapa":{"placement":"HUD","durationSeconds":30}}}""");
        // One tick starts the game so the files and settings are loaded before any test.
        Game.run("tick");
    }

    // Como SocialStreamClient con cada mensaje recibido
    static void social(String text) throws Exception {
        // The receiver is private, so reflection opens it before the call.
        Method receive = FloatNoteClient.class.getDeclaredMethod("receiveSocialStream", ChatMessage.class);
        receive.setAccessible(true);
        receive.invoke(Game.client(), new ChatMessage(Platform.TWITCH, "ana", text, false));
    }

    /**
     * Sends one message, waits a second and returns the frame.
     */
    static String show(String text) throws Exception { social(text); return Game.run("wait 1", "frame"); }

    static JsonObject option(String name) throws Exception {
        // Reads back the options saved for one file, to check what the settings screen wrote.
        return JsonParser.parseString(Files.readString(Game.CONFIG.resolve("chats-flotantes-3d.json"))).getAsJsonObject()
            .getAsJsonObject("mediaOptions").getAsJsonObject(name);
    }

    // Órdenes seguidas (textos y listas)
    static String[] seq(Object... parts) {
        List<String> all = new ArrayList<>();
        // Strings are added as they are and String[] arrays expanded in place; any other type
        // fails the cast.
        for (Object part : parts) if (part instanceof String[] list) all.addAll(List.of(list)); else all.add((String) part);
        return all.toArray(String[]::new);
    }

    static String f8(String... lines) { return Game.run(seq("key F8", lines, "press Guardar y cerrar")); }

    static String gallery(String... lines) { return f8(seq("press ▶", "press Galería", lines)); }

    static String[] find(String text) { return seq("press Buscar por nombre", "type " + text, "press Buscar"); }

    // Restaura las partículas y pulsa "PNG general" n veces
    static void particle(int presses, String... then) {
        String[] labels = new String[presses];
        // The first label is pressed as it is and every later one with the " (partícula incluida)"
        // suffix, so presses = 2 gives the first label and the second with the suffix.
        for (int i = 0; i < presses; i++) labels[i] = "press " + PARTICLES[i] + (i > 0 ? " (partícula incluida)" : "");
        f8(seq("press Golpes y efectos", "scroll -8", "press Restaurar las cinco", "scroll -2", labels, then));
    }

    // Vacía el mundo (F12 dos veces) y golpea la 2.ª tarjeta (centro)
    static String hit() throws Exception {
        // F12 twice empties the world, and two messages put the second card at the centre, 320,180
        // of the 640 x 360 screen.
        Game.run("key F12", "key F12");
        social("uno"); social("dos");
        // The log is appended so particle load messages can be checked with the frame.
        return Game.run("wait 0.5", "click 320 180", "frame") + Files.readString(LOG);
    }

    @Test void viewerCommandsShowTheFileAsItsSettingsSay() throws Exception {
        String shown = show("!imagen foto"); // HUD, sonido, 2 s
        // foto is 16 x 8 and is drawn 287 x 144, keeping its 2:1 shape.
        assertTrue(shown.contains("[sound] minecraft:block.note_block.chime volumen=0.80") && shown.contains(" 287x144"));
        // Another 1.5 seconds passes the 2-second duration, so the image is gone.
        assertFalse(Game.run("wait 1.5", "frame").contains(" 287x144"));
        social("!imagen gato"); // cine por nombre; flotante por alias
        // saludo, called by its alias, floats in the world at 288 x 288 beside the cinema image.
        String both = show("!gif hola");
        assertTrue(both.contains(" 176,36 288x288") && both.contains("[world] geometría entity_translucent_emissive(floatnote:dynamic/emote_"));
        // "doble" belongs to two files, "nada" to none and "grande" is over the limit; each gives
        // the same error within 3.1 seconds.
        for (String name : List.of("!imagen doble", "!gif nada", "!gif grande")) { // alias repetido, desconocido, > 16 MB
            social(name);
            assertTrue(Game.run("tick", "wait 3.1").contains("GIF / imagen: Archivo no encontrado o supera el límite configurado: "
                + name.split(" ")[1] + ". F8"), name);
        }
    }

    @Test void galleryListsFiltersAndSavesPerFileSettings() throws Exception {
        // Six files sit in the emotes folder but five are detected, so the 17 MB file is left out.
        assertTrue(f8("press ▶", "press GIF e imágenes", "scroll -28", "frame").contains("Archivos locales detectados: 5"));
        // Each file is listed by its command, using the alias where one is set, so "doble" appears
        // twice and saludo as "hola".
        assertTrue(gallery(COPY).contains("[clipboard] !gif baile\n!imagen doble\n!imagen doble\n!imagen mapa\n!gif hola\n"));
        gallery(seq(find("baile"), "scroll -12", "press Ajustes y volumen", "press Desactivado", "press Etiquetas", "type fiesta",
            "scroll -2", "press Carpeta virtual", "type Juegos", "scroll -2", "press Nombre del comando", "type bailecito", "scroll -2",
            "slide 0 0.01", "scroll -7", "press Ubicación de este archivo", "press Ubicación de este archivo", "slide 0.50 0.8",
            "slide 0.50 0.2", "scroll -3", "slide 1.00 1", "scroll -2", "press Sonido de Minecraft",
            "type minecraft:block.note_block.pling", "scroll -3", "slide 1.00 0.5"));
        // The favourite flag, tags, folder, alias, duration, HUD position 0.8, 0.2, size, sound
        // and volume set by the steps above, saved for baile.
        assertEquals(("{'favorite':true,'tags':'fiesta','folder':'Juegos','alias':'bailecito','durationSeconds':3.0,'placement':'HUD',"
            + "'hudX':0.8,'hudY':0.2,'worldSide':0.0,'worldUp':0.0,'size':4.0,'sound':'minecraft:block.note_block.pling',"
            + "'wav':'','volume':0.5}").replace('\'', '"'), option("baile").toString());
        String used = show("!gif bailecito");
        // With hudX 0.8 the image is drawn at 352,0 instead of the centre, with the new sound at
        // volume 0.5.
        assertTrue(used.contains("[sound] minecraft:block.note_block.pling volumen=0.50") && used.contains(" 352,0 288x288"));
        // Each filter, by tag, command, folder or favourite, leaves bailecito as the only copied
        // entry.
        for (String[] filter : List.of(seq(find("fiesta"), COPY), seq(find("!gif b"), COPY),
                seq("press Todas las carpetas", COPY), seq("press Desactivado", COPY))) // etiqueta, comando, carpeta, favoritos
            assertTrue(gallery(filter).contains("[clipboard] !gif bailecito\n[screen] cerrada"));
        String preview = gallery(seq(find("bailecito"), "scroll -12", "press Probar", "wait 1"));
        assertTrue(preview.contains("[screen] cerrada") && preview.contains("[sound] minecraft:block.note_block.pling"));
    }

    @Test void altShiftRightDragMovesAHudImageAndSavesIt() throws Exception {
        // mapa is square and drawn 287 x 287 at 177,37.
        assertTrue(show("!imagen mapa").contains(" 177,37 287x287"));
        // The drag moves 300 pixels right and 150 down on a 640 x 360 screen.
        Game.run("hold ALT", "hold SHIFT", "drag 200 60 500 210 right", "release ALT", "release SHIFT");
        JsonObject mapa = option("mapa");
        // From the centre 0.5, hudX becomes 0.5 + 300 / 640 = 0.96875 and hudY 0.5 + 150 / 360,
        // about 0.9167.
        assertEquals(0.5 + 300 / 640.0, mapa.get("hudX").getAsDouble(), 1e-9);
        assertEquals(0.5 + 150 / 360.0, mapa.get("hudY").getAsDouble(), 1e-9);
    }

    @Test void pngBackgroundsAndCustomParticlesAreReadOrRefused() throws Exception {
        String log = "";
        for (String label : List.of("Usar fondo del tema", "enorme.png", "fondo.png")) // elige enorme.png, fondo.png, roto.png
            log += f8("press Ventanas 3D", "scroll -50", "press " + label) + show("fondo " + label);
        log += Files.readString(LOG);
        // Both refusals name the file and the reason; the 32 x 32 background loads and is drawn as
        // a card background texture.
        for (String line : List.of("entity_translucent(floatnote:dynamic/card_background_", "No se pudo cargar el fondo PNG: enorme.png", "Imagen de 3000 x 4, mayor de 2048 x 2048",
                "Fondo PNG cargado: fondo.png (32 x 32)", "No se pudo cargar el fondo PNG: roto.png", "PNG inválido o mayor de 2048 x 2048"))
            assertTrue(log.contains(line), line);
        // Pressing all seven labels ends on the custom chispa.png; one more press of its label
        // moves to rota.png, which is refused.
        particle(7);
        assertTrue(hit().contains("Partícula PNG cargada: chispa.png (16 x 16 -> 16 x 16)"));
        particle(7, "press chispa.png");
        assertTrue(hit().contains("PNG de partícula no válido (máximo 4096 x 4096): rota.png"));
    }

    @Test void timelineShowsDecodedLocalGif() throws Exception {
        // The timeline triggered by !fiesta decodes saludo.gif and shows it on the HUD as a studio
        // texture.
        assertTrue(show("!fiesta").contains("[hud] imagen floatnote:dynamic/studio_"));
    }

    @Test void everyBundledParticleUsesItsPng() throws Exception {
        for (int i = 0; i < IDS.length; i++) {
            // particle(i + 1) ends on the bundled particle IDS[i], whose PNG must load and be
            // drawn as a dynamic particle texture.
            particle(i + 1);
            String hit = hit();
            assertTrue(hit.contains("(floatnote:dynamic/particle_") && hit.contains("Partícula PNG cargada: builtin:" + IDS[i] + " "), IDS[i]);
        }
    }
}
