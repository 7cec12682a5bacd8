/*
 * Drives the game through the Social Stream guide while the in-process services run with their log
 * captured. It checks connecting from a dock link, how incoming chat becomes world and HUD cards,
 * and how /fn, the chat mode and the history panel send messages back. Assertions read both the
 * game output and the service log, so each step waits for its expected line before moving on.
 */
package dev.galrator.floatnote;

import static dev.galrator.floatnote.Game.await;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.*;
import services.Services;
import services.Tls;

// Social Stream (F8 › Social Stream: guía) con los servicios sustitutos en este proceso: sesión, chat recibido y enviado.
class SocialStreamJobsTest {
    /**
     * Every line the services print is collected here for the whole class; served() returns it as
     * one string and tests compare substrings.
     */
    static final ByteArrayOutputStream SERVED = new ByteArrayOutputStream();
    static Services services;

    @BeforeAll static void start() throws Exception {
        // This starting config shows each message both in the world and on the HUD, which is why
        // later checks expect both [world] and [hud] lines.
        Files.writeString(Game.CONFIG.resolve("chats-flotantes-3d.json"),
                "{\"displayMode\":\"BOTH\",\"durationSeconds\":30,\"mediaDefaultPlacement\":\"HUD\",\"studioRuntime\":{\"autoPerformance\":false}}");
        // baile.gif is the media that the "!gif baile" message shows later.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "gif", Files.createDirectories(ChatMedia.folder()).resolve("baile.gif").toFile());
        Tls.trustInThisJvm();
        services = Services.start(new PrintStream(SERVED, true, StandardCharsets.UTF_8));
    }

    /**
     * The log is printed at the end, so a failing run shows everything the services received.
     */
    @AfterAll static void stop() { services.close(); System.out.println(SERVED.toString(StandardCharsets.UTF_8)); }

    static String served() { return SERVED.toString(StandardCharsets.UTF_8); }

    /**
     * Publishes a raw chat event into session Sala_42, the id used in the dock link below.
     */
    static void publish(String json) { services.command("ssn Sala_42 " + json); }

    @Test void dockLinkChatAndSending() throws Exception {
        // A link without a session parameter must not connect; the page shows a hint with the
        // expected link form instead.
        String page = Game.run("key F8", "press Social Stream: guía", "scroll -10", "press Enlace del Dock",
                "type https://socialstream.ninja/dock.html?x=1", "press Usar Social Stream y conectar", "frame");
        assertTrue(page.contains("Pega el enlace https://socialstream.ninja/dock.html?session=TU_ID"), page);
        Game.run("press ↺", "press Enlace del Dock", "type https://socialstream.ninja/dock.html?session=Sala_42&lang=es", "press Usar Social Stream y conectar");
        await(() -> Game.run("wait 0.5", "frame"), "Conectado al servidor de Social Stream");
        int before = served().length();
        // before marks where the log ended, so the await only matches the join line produced by
        // this reconnect.
        Game.run("key ESCAPE"); // cerrar los ajustes vuelve a conectar
        await(() -> { Game.run("wait 0.5"); return served().substring(before); }, "unido al canal 4");

        publish("{\"type\":\"twitch\",\"chatname\":\"Ana\",\"chatmessage\":\"hola <img src=\\\"https://static-cdn.jtvnw.net/emoticons/v2/25/default/dark/1.0\\\" alt=\\\"Kappa\\\"> que tal\"}");
        publish("{\"type\":\"youtube\",\"chatname\":\"Beto\",\"chatmessage\":\"gracias\",\"hasDonation\":\"$5.00\",\"event\":\"superchat\"}");
        publish("{\"type\":\"youtube\",\"chatname\":\"Caro\",\"chatmessage\":\"ya soy miembro\",\"membership\":\"new_member\"}");
        publish("{\"type\":\"kick\",\"chatname\":\"Dani\",\"chatmessage\":\"buenas\"}");
        Thread.sleep(500); // los cuatro esperan en la cola antes del primer tic
        String cards = await(() -> Game.run("wait 0.5", "frame"), "floatnote:dynamic/");
        for (String seen : new String[] {"[world] [Super Chat] Beto", "[world] [Suscripción] Caro", "[world] Dani", "[hud] Twitch · Ana",
                "[hud] hola Kappa que tal", "[hud] YouTube · Beto · Super Chat", "[hud] YouTube · Caro · Suscripción", "[hud] Kick · Dani"})
            assertTrue(cards.contains(seen), seen + "\n" + cards);
        // El apoyo y la membresía llegaron después de Ana pero su tarjeta sale antes; el emote es una imagen
        assertTrue(cards.indexOf("[Super Chat] Beto") < cards.indexOf("[world] Ana") && cards.indexOf("[Suscripción] Caro") < cards.indexOf("[world] Ana"), cards);
        // The emote tag in Ana's message is drawn as an image texture right after "hola", and its
        // alt text appears in the HUD line.
        assertTrue(cards.contains("[world] hola \n[world] geometría entity_translucent_emissive(floatnote:dynamic/"), cards);
        publish("{\"type\":\"tiktok\",\"chatname\":\"Eva\",\"chatmessage\":\"!gif baile\"}");
        await(() -> Game.run("wait 0.5", "frame"), "[hud] imagen floatnote:dynamic/");

        // The session has no extension yet, so sending to kick fails: the player sees an overlay
        // error and the log records failed.
        String sent = Game.run("chat /fn kick hola kick", "wait 1");
        assertTrue(sent.contains("[overlay] [Chats 3D] No se pudo entregar la solicitud a Social Stream."), sent);
        assertTrue(served().contains("[ssn] sendChat Sala_42 target=kick \"hola kick\"\n[ssn]   sin extensión en la sesión: failed"), served());
        services.command("ssn extension Sala_42 on");
        // An unknown target such as myspace prints the usage line instead of sending.
        sent = Game.run("chat /fn youtube hola yt", "wait 1", "chat /fn myspace hola");
        assertTrue(sent.contains("Solicitud enviada a Social Stream (YouTube). Comprueba el chat de destino."), sent);
        assertTrue(sent.contains("[overlay] [Chats 3D] /fn <kick|youtube|tiktok|facebook|twitch|all> <mensaje>; /fn mode <destino|off>"), sent);
        // While mode is twitch, ordinary chat goes to the stream instead of the server; after mode
        // off, it reaches the server again.
        sent = Game.run("chat /fn mode twitch", "chat hola desde minecraft", "wait 1", "chat /fn mode off", "chat hola servidor");
        assertFalse(sent.contains("[server] hola desde minecraft"), sent);
        assertTrue(sent.contains("[server] hola servidor") && served().contains("[ssn] sendChat Sala_42 target=twitch \"hola desde minecraft\""), sent);
        Game.run("key K", "press Escribir mensaje", "type desde el historial", "press Enviar", "wait 1", "key ESCAPE");
        assertTrue(served().contains("[ssn] sendChat Sala_42 target=(todos) \"desde el historial\"\n[ssn]   enviado a la extensión"), served());

        // The guide's test button renders a sample card marked [PRUEBA] without any event being
        // published.
        String preview = Game.run("key F8", "press Social Stream: guía", "scroll -10", "press Probar pantalla de YouTube", "wait 1", "frame");
        assertTrue(preview.contains("[world] [PRUEBA] Prueba YouTube\n[world] Mensaje de prueba desde Social Stream"), preview);
    }
}
