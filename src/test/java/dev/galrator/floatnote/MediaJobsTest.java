package dev.galrator.floatnote;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.image.BufferedImage;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// GIF e imágenes locales en el lanzador: !gif/!imagen de Social Stream, galería, HUD, fondos, partículas y secuencias.
class MediaJobsTest {
    static final Path LOG = Game.CONFIG.resolve("latest.log"), DIR = Game.CONFIG.resolve("chats-flotantes-3d");
    static { // el registro del mod (log4j simple) va a un archivo que leen las pruebas
        System.setProperty("org.apache.logging.log4j.simplelog.logFile", LOG.toString());
        System.setProperty("org.apache.logging.log4j.simplelog.level", "INFO");
    }
    static final String[] PARTICLES = {"Usar incluidas por plataforma", "NovaPixel42", "Pluma de NovaPixel42", "SolMarina",
        "Eclipse lunar naranja de RioVerde7", "Emblema estelar de EstelaNube", "Erizo de GaloBits"};
    static final String[] IDS = {"whitecrow89z", "crow_pluma", "chiibrita", "eclipse_lunar_naraja", "panflina", "tecnikero"};

    static void png(Path file, int w, int h, String format) throws Exception {
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), format, file.toFile());
    }

    @BeforeAll static void files() throws Exception {
        Path e = Files.createDirectories(DIR.resolve("emotes")), b = Files.createDirectories(DIR.resolve("backgrounds")),
            p = Files.createDirectories(DIR.resolve("particles"));
        png(e.resolve("foto.png"), 16, 8, "png"); png(e.resolve("saludo.gif"), 8, 8, "gif"); png(e.resolve("baile.gif"), 8, 8, "gif");
        Files.write(e.resolve("gato.webp"), Base64.getDecoder().decode("UklGRhoAAABXRUJQVlA4TA0AAAAvAAAAEAcQERGIiP4HAA=="));
        try (var big = new RandomAccessFile(e.resolve("grande.gif").toFile(), "rw")) { big.setLength(17L << 20); } // > 16 MB
        png(b.resolve("fondo.png"), 32, 32, "png"); png(b.resolve("enorme.png"), 3000, 4, "png"); Files.writeString(b.resolve("roto.png"), "x");
        png(p.resolve("chispa.png"), 16, 16, "png"); Files.writeString(p.resolve("rota.png"), "x");
        Files.writeString(DIR.resolve("stage-director.json"), "{\"timelines\":[{\"id\":\"fiesta\",\"name\":\"Fiesta\",\"trigger\":\"COMMAND\","
            + "\"command\":\"!fiesta\",\"tracks\":[{\"id\":\"gif\",\"value\":\"saludo.gif\"}]}]}");
        Files.writeString(Game.CONFIG.resolve("chats-flotantes-3d.json"), """
            {"extra": {"fileLimitMb": 16, "mediaGlobalCooldown": 0, "mediaUserCooldown": 0, "mediaSimultaneous": 10},
             "mediaOptions": {"foto": {"placement": "HUD", "durationSeconds": 2, "sound": "minecraft:block.note_block.chime",
               "volume": 0.8, "hudX": 0.25, "hudY": 0.3, "alias": "doble"},
               "gato": {"placement": "CINEMA", "durationSeconds": 3, "alias": "doble"}, "saludo": {"alias": "hola"}}}""");
        Game.run("tick");
    }

    // Lo que hace SocialStreamClient con cada mensaje recibido
    static void social(String user, String text) throws Exception {
        Method receive = FloatNoteClient.class.getDeclaredMethod("receiveSocialStream", ChatMessage.class);
        receive.setAccessible(true);
        receive.invoke(Game.client(), new ChatMessage(Platform.TWITCH, user, text, false));
    }

    static JsonObject option(String name) throws Exception {
        return JsonParser.parseString(Files.readString(Game.CONFIG.resolve("chats-flotantes-3d.json"))).getAsJsonObject()
            .getAsJsonObject("mediaOptions").getAsJsonObject(name);
    }

    // Vacía el mundo (F12 dos veces) y golpea la tarjeta del centro: la segunda, junto a la del hueco 0
    static String hit() throws Exception {
        Game.run("key F12", "key F12");
        social("ana", "uno"); social("bea", "dos");
        return Game.run("wait 0.5", "click 320 180", "frame");
    }

    static String particle(int presses, String... then) {
        List<String> lines = new ArrayList<>(List.of("key F8", "press Golpes y efectos", "scroll -8", "press Restaurar las cinco", "scroll -2"));
        for (int i = 0; i < presses; i++) lines.add("press " + PARTICLES[i] + (i > 0 ? " (partícula incluida)" : ""));
        lines.addAll(List.of(then));
        lines.add("press Guardar y cerrar");
        return Game.run(lines.toArray(String[]::new));
    }

    @Test void viewerCommandsShowTheFileAsItsSettingsSay() throws Exception {
        social("ana", "!imagen foto"); // HUD, sonido, 2 s
        String shown = Game.run("wait 1", "frame");
        assertTrue(shown.contains("[sound] minecraft:block.note_block.chime volumen=0.80"), shown);
        assertTrue(Pattern.compile("\\[hud] imagen \\S+emote_\\d+ \\d+,\\d+ 287x144").matcher(shown).find(), shown);
        assertFalse(Game.run("wait 1.5", "frame").contains("287x144"));
        social("bea", "!imagen gato"); social("cy", "!gif hola"); // cine por nombre; flotante por alias
        String both = Game.run("wait 1", "frame");
        assertTrue(both.contains(" 176,36 288x288"), both);
        assertTrue(both.contains("[world] geometría entity_translucent_emissive(floatnote:dynamic/emote_"), both);
        for (String name : List.of("!imagen doble", "!gif nada", "!gif grande")) { // alias repetido, desconocido, > 16 MB
            social("eva", name);
            assertTrue(Game.run("tick", "wait 3.1").contains("GIF / imagen: Archivo no encontrado o supera el límite configurado: "
                + name.substring(name.indexOf(' ') + 1) + ". F8 > GIF e imágenes."), name);
        }
    }

    static final String[] COPY = {"scroll -5", "press Copiar lista"};

    static String gallery(String... lines) {
        List<String> all = new ArrayList<>(List.of("key F8", "press ▶", "press Galería"));
        all.addAll(List.of(lines)); all.add("press Guardar y cerrar");
        return Game.run(all.toArray(String[]::new));
    }

    static String[] search(String text, String... then) {
        List<String> all = new ArrayList<>(List.of("press Buscar por nombre", "type " + text, "press Buscar"));
        all.addAll(List.of(then)); return all.toArray(String[]::new);
    }

    @Test void galleryListsFiltersAndSavesPerFileSettings() throws Exception {
        assertTrue(Game.run("key F8", "press ▶", "press GIF e imágenes", "scroll -28", "frame", "press Guardar y cerrar")
            .contains("Archivos locales detectados: 4"));
        String all = gallery(COPY);
        assertTrue(all.contains("[clipboard] !gif baile\n!imagen doble\n!imagen doble\n!gif hola\n"), all);
        gallery(search("baile", "scroll -12", "press Ajustes y volumen", "press Desactivado", "press Etiquetas", "type fiesta",
            "scroll -2", "press Carpeta virtual", "type Juegos", "scroll -2", "press Nombre del comando", "type bailecito", "scroll -2",
            "slide 0 0.01", "scroll -7", "press Ubicación de este archivo", "press Ubicación de este archivo", "slide 0.50 0.8",
            "slide 0.50 0.2", "scroll -3", "slide 1.00 1", "scroll -2", "press Sonido de Minecraft",
            "type minecraft:block.note_block.pling", "scroll -3", "slide 1.00 0.5"));
        assertEquals("{\"favorite\":true,\"tags\":\"fiesta\",\"folder\":\"Juegos\",\"alias\":\"bailecito\",\"durationSeconds\":3.0,"
            + "\"placement\":\"HUD\",\"hudX\":0.8,\"hudY\":0.2,\"worldSide\":0.0,\"worldUp\":0.0,\"size\":4.0,"
            + "\"sound\":\"minecraft:block.note_block.pling\",\"wav\":\"\",\"volume\":0.5}", option("baile").toString());
        social("ana", "!gif bailecito");
        String used = Game.run("wait 1", "frame");
        assertTrue(used.contains("[sound] minecraft:block.note_block.pling volumen=0.50") && used.contains(" 352,0 288x288"), used);
        for (String[] filter : List.of(search("fiesta", COPY), search("!gif b", COPY), new String[]{"press Todas las carpetas", COPY[0], COPY[1]},
                new String[]{"press Desactivado", COPY[0], COPY[1]})) // etiqueta, comando, carpeta, favoritos
            assertTrue(gallery(filter).contains("[clipboard] !gif bailecito\n[screen] cerrada"), String.join(",", filter));
        String preview = gallery(search("bailecito", "scroll -12", "press Probar", "wait 1"));
        assertTrue(preview.contains("[screen] cerrada") && preview.contains("[sound] minecraft:block.note_block.pling"), preview);
    }

    @Test void altShiftRightDragMovesAHudImageAndSavesIt() throws Exception {
        social("ana", "!imagen foto");
        Matcher box = Pattern.compile("emote_\\d+ (\\d+),(\\d+) 287x144").matcher(Game.run("wait 1", "frame"));
        assertTrue(box.find());
        int x = Integer.parseInt(box.group(1)) + 20, y = Integer.parseInt(box.group(2)) + 20;
        String drag = Game.run("hold ALT", "hold SHIFT", "drag " + x + " " + y + " " + (x + 300) + " " + (y + 150) + " right",
            "release ALT", "release SHIFT", "tick");
        assertTrue(drag.contains("[launcher] botón 3 soltado: lo tomó el mod"), drag);
        assertEquals(0.25 + 300 / 640.0, option("foto").get("hudX").getAsDouble(), 1e-9);
        assertEquals(0.3 + 150 / 360.0, option("foto").get("hudY").getAsDouble(), 1e-9);
    }

    @Test void pngBackgroundsAndCustomParticlesAreReadOrRefused() throws Exception {
        for (String label : List.of("Usar fondo del tema", "enorme.png", "fondo.png")) { // enorme.png, fondo.png, roto.png
            Game.run("key F8", "press Ventanas 3D", "scroll -50", "press " + label, "press Guardar y cerrar");
            social("ana", "fondo " + label);
            String frame = Game.run("wait 0.3", "frame");
            if (label.equals("enorme.png")) assertTrue(frame.contains("entity_translucent(floatnote:dynamic/card_background_"), frame);
        }
        String log = Files.readString(LOG);
        assertTrue(log.contains("No se pudo cargar el fondo PNG: enorme.png") && log.contains("Imagen de 3000 x 4, mayor de 2048 x 2048"), log);
        assertTrue(log.contains("Fondo PNG cargado: fondo.png (32 x 32)"), log);
        assertTrue(log.contains("No se pudo cargar el fondo PNG: roto.png") && log.contains("PNG inválido o mayor de 2048 x 2048"), log);
        particle(7);
        assertTrue(hit().contains("particle_"));
        assertTrue(Files.readString(LOG).contains("Partícula PNG cargada: chispa.png (16 x 16 -> 16 x 16)"));
        particle(7, "press chispa.png");
        assertTrue(hit().contains("[sound] minecraft:block.amethyst_block.hit"));
        assertTrue(Files.readString(LOG).contains("PNG de partícula no válido (máximo 4096 x 4096): rota.png"));
    }

    @Test void timelineShowsDecodedLocalGif() throws Exception {
        assertFalse(Game.run("frame").contains("studio_"));
        social("ana", "!fiesta");
        String shown = Game.run("wait 1", "frame");
        assertTrue(shown.contains("[hud] imagen floatnote:dynamic/studio_"), shown);
    }

    @Test void everyBundledParticleUsesItsPng() throws Exception {
        for (int i = 0; i < IDS.length; i++) {
            particle(i + 1);
            assertTrue(hit().contains("[world] geometría entity_translucent_emissive(floatnote:dynamic/particle_"));
            assertTrue(Files.readString(LOG).contains("Partícula PNG cargada: builtin:" + IDS[i] + " "), IDS[i]);
        }
    }
}
