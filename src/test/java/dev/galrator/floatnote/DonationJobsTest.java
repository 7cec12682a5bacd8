/*
 * Sends donations through a Social Stream session and a YouTube Super Chat and reads how the HUD
 * formats their amounts under two regional settings. The config written in @BeforeAll turns on the
 * session named in every ssn command, the YouTube direct channel and EUR with the es-ES locale.
 * After the first round the test changes the regional format in F8, waits for the reconnect that
 * saving causes and sends the same donations again.
 */
package dev.galrator.floatnote;

import static dev.galrator.floatnote.Game.await;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.jupiter.api.*;
import services.Services;
import services.Tls;

// Donaciones reales (Social Stream y Super Chat del canal directo de YouTube) con el formato de moneda de la página 24.
class DonationJobsTest {
    /**
     * Collects all service output; the test waits on it to know the game is listening before any
     * donation is sent.
     */
    static final ByteArrayOutputStream SERVED = new ByteArrayOutputStream();
    static Services services;

    @BeforeAll static void start() throws Exception {
        // The session name must match the one used by donate(), or the game would not receive the
        // Social Stream messages.
        Files.writeString(Game.CONFIG.resolve("chats-flotantes-3d.json"), "{\"displayMode\":\"HUD\",\"durationSeconds\":30,\"socialStream\":true,"
                + "\"socialStreamSession\":\"Sala_42\",\"quickChannelMode\":true,\"directChannels\":[{\"platform\":\"YOUTUBE\",\"name\":\"EstelaNube\"}],"
                + "\"currency\":{\"currency\":\"EUR\",\"locale\":\"es-ES\"},\"studioRuntime\":{\"autoPerformance\":false}}");
        Tls.trustInThisJvm();
        services = Services.start(new PrintStream(SERVED, true, StandardCharsets.UTF_8));
        services.command("youtube canal EstelaNube");
    }

    @AfterAll static void stop() { services.close(); System.out.println(SERVED.toString(StandardCharsets.UTF_8)); }

    /**
     * Sends one donation per platform with a different amount string each, then a Super Chat; text
     * is pasted into the JSON as it stands, so it must hold no quotes.
     */
    static void donate(String text) {
        services.command("ssn Sala_42 {\"type\":\"twitch\",\"chatname\":\"Ana\",\"hasDonation\":\"$25.50\",\"chatmessage\":\"" + text + "\"}");
        services.command("ssn Sala_42 {\"type\":\"kick\",\"chatname\":\"Beto\",\"hasDonation\":\"€ 3,50\",\"chatmessage\":\"para ti\"}");
        services.command("ssn Sala_42 {\"type\":\"facebook\",\"chatname\":\"Caro\",\"hasDonation\":\"£10\"}");
        services.command("ssn Sala_42 {\"type\":\"tiktok\",\"chatname\":\"Dani\",\"hasDonation\":\"mucho, top 1\",\"chatmessage\":\"toma\"}"); // "top" no es una moneda
        services.command("youtube superchat EstelaNube Eva $5.00 " + text);
    }

    @Test void donationsFollowCurrencySettings() throws Exception {
        // Waits for both the session join and the YouTube live chat request, so no donation is
        // sent before the game listens.
        await(() -> Game.run("wait 0.5") + SERVED.toString(StandardCharsets.UTF_8), "unido al canal 4", "GET /live_chat");
        donate("gracias");
        // El formato regional separa el importe del símbolo con un espacio duro
        await(() -> Game.run("wait 0.5", "frame"), "[hud] 25,50\u00a0€ EUR gracias", "[hud] 3,50\u00a0€ EUR para ti", "[hud] 10,00\u00a0GBP", "[hud] mucho, top 1 toma", "[hud] 5,00\u00a0€ EUR gracias");
        Game.run("key F8", "press ▶", "press ▶", "press 24. Monedas y voz", "press EUR", "press Formato regional");
        // Five backspaces clear the five characters of "es-ES" before "en-US" is typed.
        for (int i = 0; i < 5; i++) Game.run("key BACKSPACE");
        // Later waits look only at output after this point, so they see the reconnect caused by
        // saving.
        int mark = SERVED.size();
        Game.run("type en-US", "press Activado", "press Guardar y cerrar"); // cerrar los ajustes vuelve a conectar
        await(() -> Game.run("wait 0.5") + SERVED.toString(StandardCharsets.UTF_8).substring(mark), "unido al canal 4", "GET /live_chat");
        donate("otra vez"); // "$" sin país toma la moneda predeterminada
        // Under en-US the symbol goes before the amount with a dot decimal, and the bare "$"
        // amounts now come out as ARS.
        await(() -> Game.run("wait 0.5", "frame"), "[hud] ARS25.50 otra vez", "[hud] €3.50 para ti", "[hud] £10.00", "[hud] mucho, top 1 toma", "[hud] ARS5.00 otra vez");
    }
}
