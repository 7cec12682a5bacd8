/*
 * Connects the client to the in-process services started by Services.start and to its own local
 * HTTP bridge on port 8766, then checks the resulting cards, HUD lines and logged requests.
 * Everything those services print goes into SERVED. Tests read it through served(), often from an
 * offset recorded earlier so they see only new output. Service state is steered with
 * services.command, client input goes through Game.run, and Game.await repeats a step until its
 * output contains the expected text.
 */
package dev.galrator.floatnote;

import static dev.galrator.floatnote.Game.await;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.URI;
import java.net.http.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.jupiter.api.*;
import services.Services;
import services.Tls;

// Streamer.bot y el puente HTTP local (F8 › Conexiones avanzadas) con los servicios sustitutos en este proceso.
class StreamerBotJobsTest {
    /**
     * Captures every line the services print, including image fetches and requests, and is dumped
     * to stdout after all tests.
     */
    static final ByteArrayOutputStream SERVED = new ByteArrayOutputStream();
    static Services services;

    @BeforeAll static void start() throws Exception {
        Files.writeString(Game.CONFIG.resolve("chats-flotantes-3d.json"),
                "{\"displayMode\":\"BOTH\",\"durationSeconds\":30,\"studioRuntime\":{\"autoPerformance\":false}}");
        Tls.trustInThisJvm();
        services = Services.start(new PrintStream(SERVED, true, StandardCharsets.UTF_8));
    }

    @AfterAll static void stop() { services.close(); System.out.println(SERVED.toString(StandardCharsets.UTF_8)); }

    /**
     * Returns the whole log so far. Callers take a substring from a saved length to examine only
     * later output.
     */
    static String served() { return SERVED.toString(StandardCharsets.UTF_8); }

    /**
     * Port 8766 is the bridge port kept when the port field is rejected, so requests here reach
     * the bridge with no port setup.
     */
    static HttpResponse<String> post(String body) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8766/"))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test void streamerBotAndLocalBridge() throws Exception {
        // The service expects a different password than the one typed below, so the first
        // connection attempt must fail.
        services.command("sb password otra");
        // Los interruptores se llaman "Desactivado": el primero es "Canales directos activos", que se vuelve a apagar
        Game.run("key F8", "press Conexiones avanzadas", "press Desactivado", "press Desactivado", "press Activado",
                "scroll -2", "press Contraseña de Streamer.bot", "type floatnote",
                "scroll -2", "press Desactivado", "press Desactivado", "press Activado");
        String port = Game.run("scroll -4", "press Puerto HTTP local", "type 0", "frame");
        // Typing 0 after the existing 8766 gives 87660, above the largest TCP port 65535, so the
        // field keeps the last valid port.
        assertTrue(port.contains("[screen] 87660") && port.contains("Puerto inválido. Se conserva el último puerto válido."), port);
        Game.run("press Aplicar conexiones");
        await(() -> Game.run("wait 0.5", "frame"), "Contraseña de Streamer.bot incorrecta");
        services.command("sb password floatnote");
        // Once the password matches, dropping the connection forces a reconnect, which the next
        // two waits observe.
        services.command("sb drop");
        await(() -> Game.run("wait 0.5", "frame"), "Streamer.bot desconectado");
        await(() -> Game.run("wait 0.5", "frame"), "Escuchando Twitch, YouTube y Kick");

        // Log length before ESC, so the wait below matches only a Subscribe request sent after
        // closing settings.
        int reconnect = served().length();
        Game.run("key ESCAPE"); // cerrar los ajustes vuelve a conectar
        await(() -> { Game.run("wait 0.5"); return served().substring(reconnect); }, "→ {\"request\":\"Subscribe\"");
        services.command("sb twitch Ana hola 😀 PepeLaugh");
        services.command("sb kick Dani buenas [emote:37226:KEKW]");
        services.command("sb youtube Caro saludos desde YouTube");
        services.command("sb bits Bea 100 toma bits");
        HttpResponse<String> bridged = post("{\"platform\":\"twitch\",\"user\":\"Puente\",\"text\":\"hola puente <img src=\\\"https://kick.com/logo.png\\\" alt=\\\"logo\\\">\"}");
        assertEquals("200 Mensaje recibido", bridged.statusCode() + " " + bridged.body());
        HttpResponse<String> bad = post("no es json");
        assertEquals("400 JSON inválido: se espera {platform, user, text}", bad.statusCode() + " " + bad.body());
        // await returns the frame output that matched, and the second call replaces it with a
        // frame that also shows the next card.
        String cards = await(() -> Game.run("wait 0.5", "frame"), "[world] hola \n[world] geometría entity_translucent_emissive(floatnote:dynamic/");
        cards = await(() -> Game.run("wait 0.5", "frame"), "[world] buenas \n[world] geometría entity_translucent_emissive(floatnote:dynamic/");
        for (String seen : new String[] {"[world] [APOYO] Bea", "[hud] Twitch · Bea · APOYO", "[hud] Twitch · Ana", "[hud] Kick · Dani",
                "[hud] YouTube · Caro", "[world] Puente\n[world] hola puente logo", "[world]  PepeLaugh"})
            assertTrue(cards.contains(seen), seen + "\n" + cards);
        // The support message is sent after the Twitch one but must be drawn earlier.
        assertTrue(cards.indexOf("[APOYO] Bea") < cards.indexOf("[world] Ana"), cards);
        assertTrue(served().contains("[imagenes] GET cdn.jsdelivr.net /gh/jdecked/twemoji@17.0.2/assets/72x72/1f600.png")
                && served().contains("[imagenes] GET files.kick.com /emotes/37226/fullsize"), served());
        assertFalse(served().contains("/logo.png"), served()); // kick.com no es un host de imágenes permitido

        // Un canal directo activo pausa Streamer.bot y el puente
        int paused = served().length();
        Game.run("key F8", "press 1. Conectar canal", "scroll -2", "press Nombre del canal", "type rio_verde", "press Añadir canal");
        await(() -> { Game.run("wait 0.5"); return served().substring(paused); }, " desconectado");
        // Adding a channel closes the bridge, so the connection itself fails rather than getting
        // an HTTP error.
        assertThrows(IOException.class, () -> post("{\"platform\":\"twitch\",\"user\":\"Puente\",\"text\":\"otra vez\"}"));
    }
}
