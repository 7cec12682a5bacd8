/*
 * Adds direct channels through the F8 settings of the launched game and follows them against
 * Twitch, Kick, YouTube and 7TV services run inside this JVM. The config and the services are set
 * up in @BeforeAll before the first Game.run, so the game starts with them in place. Everything
 * the services print lands in SERVED, which the test searches for facts such as the Twitch room id
 * and slices by length to see only what happened after a given point. One test covers adding,
 * saving, connecting, rendering chat cards and emote images, and reconnecting after the Twitch
 * connection drops.
 */
package dev.galrator.floatnote;

import static dev.galrator.floatnote.Game.await;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.*;
import services.Services;
import services.Tls;

// Canales directos (F8 › Conectar canal) contra los sustitutos de Twitch, Kick, YouTube y 7TV en este proceso.
class DirectChannelJobsTest {
    /**
     * Holds every line the services print; served() reads it whole and mark-based substrings read
     * only newer output.
     */
    static final ByteArrayOutputStream SERVED = new ByteArrayOutputStream();
    static Services services;

    @BeforeAll static void start() throws Exception {
        // Cerrar un canal interrumpe su hilo; si estaba leyendo el archivo de hosts de los sustitutos, el nombre
        // queda como desconocido 10 s en la caché de la JVM. El resolvedor del sistema no se interrumpe así.
        java.security.Security.setProperty("networkaddress.cache.negative.ttl", "0");
        // Written before the game first starts, so the mod reads BOTH display mode, 30-second
        // cards and channel names on cards, with automatic performance off.
        Files.writeString(Game.CONFIG.resolve("chats-flotantes-3d.json"),
                "{\"displayMode\":\"BOTH\",\"durationSeconds\":30,\"showChannelName\":true,\"studioRuntime\":{\"autoPerformance\":false}}");
        Tls.trustInThisJvm();
        services = Services.start(new PrintStream(SERVED, true, StandardCharsets.UTF_8));
        // Only the Kick and YouTube channels are registered with the services here, before the
        // game tries to join them.
        services.command("kick canal galo-bits");
        services.command("youtube canal EstelaNube");
    }

    @AfterAll static void stop() { services.close(); System.out.println(SERVED.toString(StandardCharsets.UTF_8)); }

    static String served() { return SERVED.toString(StandardCharsets.UTF_8); }

    /**
     * Splitting on the texture prefix gives one piece more than there are matches, so a frame
     * naming two dynamic textures splits into 3 pieces and counts 2.
     */
    static int images(String frame) { return frame.split("\\(floatnote:dynamic/").length - 1; }

    /**
     * Focuses the name field, types the name and presses the add button, the same three steps a
     * player makes.
     */
    static void add(String name) { Game.run("press Nombre del canal", "type " + name, "press Añadir canal"); }

    @Test void addConnectReceiveAndReconnect() throws Exception {
        Game.run("key F8", "scroll -2");
        // The leading @ is accepted and dropped: the saved JSON later holds the name without it.
        add("@rio_verde");
        // Pressing the platform button moves to the next platform and its label shows the current
        // one, so the cycle runs Twitch, Kick, YouTube, TikTok, Facebook and back to Twitch.
        Game.run("press Plataforma: Twitch");
        add("galo_bits");
        Game.run("press Plataforma: Kick");
        add("EstelaNube");
        // With TikTok selected the screen shows the hint about connecting it another way and has
        // no add button, so the launcher reports the press as missing.
        String tiktok = Game.run("press Plataforma: YouTube", "frame", "press Añadir canal");
        assertTrue(tiktok.contains("TikTok se conecta con Social Stream Ninja. El nombre por sí solo no") && tiktok.contains("[screen] no hay \"Añadir canal\""), tiktok);
        // Two more presses pass Facebook and wrap to Twitch, where one valid channel is added and
        // "mal nombre!" is refused with the hint about spaces and links.
        Game.run("press Plataforma: TikTok", "press Plataforma: Facebook");
        add("otro_canal");
        add("mal nombre!");
        // The frame is taken before the fourth channel is removed, so it still counts 4; the saved
        // file afterwards holds only three.
        String list = Game.run("scroll -3", "frame", "scroll -9", "press Quitar Twitch @otro_canal");
        assertTrue(list.contains("Escribe el @usuario del canal, sin espacios ni enlace.") && list.contains("Canales guardados: 4 (activos)"), list);
        // Any "no hay" would mean some pressed label was not on screen, so every step reached its
        // button.
        assertFalse(list.contains("no hay"), list);
        // Whitespace is removed so the check does not depend on indentation; the entries keep the
        // order they were added in.
        String saved = Files.readString(Game.CONFIG.resolve("chats-flotantes-3d.json")).replaceAll("\\s", "");
        assertTrue(saved.contains("\"directChannels\":[{\"platform\":\"TWITCH\",\"name\":\"rio_verde\"},{\"platform\":\"KICK\",\"name\":\"galo_bits\"},{\"platform\":\"YOUTUBE\",\"name\":\"EstelaNube\"}]"), saved);

        // El sustituto de Twitch da la sala al entrar; su emote de 7TV se carga al volver a conectar
        Matcher room = Pattern.compile("en #rio_verde \\(room-id (\\d+)\\)").matcher(await(() -> { Game.run("wait 0.5"); return served(); }, "en #rio_verde"));
        assertTrue(room.find());
        services.command("imagenes 7tv " + room.group(1) + " RioBaila");
        String closing = Game.run("key ESCAPE", "key F8", "frame", "press ▶", "press Diagnóstico y accesibilidad");
        // Right after leaving the settings the status counts three channels with one to three
        // still connecting.
        assertTrue(Pattern.compile("3 canales directos; [1-3] conectando\\. (Preparando|Conectando)").matcher(closing).find(), closing);
        // The diagnostics page is reopened, scrolled and framed again on each await retry until
        // all three channels report connected.
        await(() -> Game.run("press ▸ 13. Diagnóstico y accesibilidad", "scroll -12", "frame"), "Canal directo: rio_verde: Conectado a Twitch",
                "Canal directo: galo_bits: Conectado a Kick", "Canal directo: EstelaNube: Conectado a YouTube");
        // Output before this point is ignored, so the joins found below are the reconnects caused
        // by closing the settings, not the first joins.
        int mark = served().length();
        Game.run("key ESCAPE"); // cerrar los ajustes vuelve a conectar: se espera a que los tres estén dentro
        // One sign of a fresh connection per service: the Twitch join, the Kick chatroom
        // subscription and the YouTube live chat request.
        await(() -> { Game.run("wait 0.5"); return served().substring(mark); }, "en #rio_verde", "\"channel\":\"chatrooms.1002.v2\"", "GET /live_chat");
        // The channel's 7TV set is requested after the reconnect, since it was registered only
        // after the first join.
        assertTrue(served().contains("[imagenes] GET 7tv.io /v3/users/twitch/" + room.group(1)), served());

        services.command("twitch rio_verde Ana hola Kappa RioBaila PepeLaugh");
        services.command("twitch mod rio_verde Modo calma por favor");
        services.command("twitch bits rio_verde Bea 100 Cheer100 toma bits");
        services.command("kick galo-bits Dani buenas [emote:37226:KEKW]");
        services.command("kick mod galo-bits Mario silencio");
        services.command("youtube EstelaNube Caro hola :saludo:");
        services.command("youtube superchat EstelaNube Beto $5.00 gracias");
        // Waits for the ordinary YouTube message, sent among the last, then checks every other
        // card in the same frame.
        String cards = await(() -> Game.run("wait 0.5", "frame"), "[world] [EstelaNube] Caro");
        for (String seen : new String[] {"[Bits] [rio_verde] Bea", "[hud] YouTube · Beto · Super Chat · EstelaNube", "[MOD] [rio_verde] Modo", "[MOD] [galo_bits] Mario",
                "[world] [rio_verde] Ana", "[world] [galo_bits] Dani", "[hud] Twitch · Bea · Bits · rio_verde", "[hud] $5.00 MXN gracias"})
            assertTrue(cards.contains(seen), seen + "\n" + cards);
        // The bits card appears earlier in the frame output than the ordinary Twitch message,
        // although it was sent after it.
        assertTrue(cards.indexOf("[Bits] [rio_verde] Bea") < cards.indexOf("[world] [rio_verde] Ana"), cards);
        // Kappa, RioBaila (7TV del canal), PepeLaugh (7TV global), el emote de Kick y el emoji de YouTube como imágenes
        for (int i = 0; i < 30 && images(cards) < 5; i++) cards = Game.run("wait 0.5", "frame");
        assertEquals(5, images(cards), cards);
        // Four hosts cover five images because both 7TV emotes come from the same path.
        for (String image : new String[] {"static-cdn.jtvnw.net /emoticons/v2/25/", "cdn.7tv.app /emote/", "files.kick.com /emotes/37226/fullsize", "yt3.ggpht.com /emoji/saludo"})
            assertTrue(served().contains("[imagenes] GET " + image), image);

        services.command("twitch drop"); // los ajustes quedan abiertos: vuelve a conectar solo
        Game.run("key F8");
        // While the settings are open the status first shows the closed Twitch connection and the
        // retry, then all three channels with none connecting.
        await(() -> Game.run("wait 0.5", "frame"), "0 conectando. Twitch cerró la conexión. Reconectando");
        await(() -> Game.run("wait 0.5", "frame"), "3 canales directos; 0 conectando. Conectado a Twitch");
    }
}
