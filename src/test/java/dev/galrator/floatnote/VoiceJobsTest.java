/*
 * Exercises dictation, phone-audio transcription and the chat assistant from end to end. A config
 * enabling the social stream with session 'voz' is written, the substitute services start in this
 * JVM with their output captured in SERVED, and each test drives the game through run commands and
 * the studio queue. Each test then checks either the screen text or the service log. Replies
 * arrive asynchronously, so checks poll with await. Tests needing audio tools, or PulseAudio for
 * microphone capture, are skipped through assumptions rather than failed.
 */
package dev.galrator.floatnote;

import static dev.galrator.floatnote.Game.*;
import static dev.galrator.floatnote.SoundJobsTest.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.JsonParser;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.Supplier;
import javax.sound.sampled.*;
import org.junit.jupiter.api.*;
import services.*;

// Dictado y asistente (F8 › Monedas y voz) con los servicios sustitutos en este proceso.
class VoiceJobsTest {
    /**
     * Shared by every test and never cleared, so checks either match anywhere in the whole log or
     * compare counts taken before and after a step.
     */
    static final ByteArrayOutputStream SERVED = new ByteArrayOutputStream();
    static Services services;

    @BeforeAll static void start() throws Exception {
        // Written before the services start and before the first tick; the session 'voz' is the
        // one the sendChat assertion matches.
        Files.writeString(CONFIG.resolve("chats-flotantes-3d.json"), "{socialStream:true,socialStreamSession:'voz'}");
        Tls.trustInThisJvm();
        // Autoflush puts each printed service line into SERVED at once, so served() sees it while
        // a test is polling.
        services = Services.start(new PrintStream(SERVED, true, UTF_8));
        run("tick");
    }

    @AfterAll static void stop() { services.close(); }

    static String served() { return SERVED.toString(UTF_8); }

    static String page(String... steps) { return run(f8("24. Monedas y voz", steps)); }

    static String result() { return page("scroll -50", "frame"); }

    // Pulsa "Cargar transcripción" (sube desde el final) y deja la página abierta
    static String draft() {
        String out = run("key F8", "press ▶", "press ▶", "press 24. Monedas y voz", "scroll -50", "screen");
        // Steps up one notch at a time from the end, at most 40 times; if the button never shows,
        // the press below prints a "no hay" line rather than failing here.
        for (int i = 0; i < 40 && !out.contains("Cargar transcripción"); i++) out = run("scroll 1", "screen");
        return run("press Cargar transcripción al borrador", "screen");
    }

    /**
     * Gson's parseString is lenient, which is why payloads can use unquoted keys and single
     * quotes; the tick right after lets checks such as questions() see the result.
     */
    static void studio(String type, String data) { client().expansion.enqueue(type, JsonParser.parseString(data).getAsJsonObject()); run("tick"); }

    static int questions() { return client().expansion.intelligence.snapshot().getAsJsonArray("questions").size(); }

    /**
     * split with limit -1 gives one more piece than there are matches: a log with two "[voz] POST"
     * lines yields 3. Only differences between calls are used.
     */
    static int transcribed() { return served().split("\\[voz\\] POST", -1).length; }

    /**
     * One probe plus up to 40 retries 500 ms apart; the failure message is the last probe's
     * output.
     */
    static void await(Supplier<String> probe, String expected) throws InterruptedException { // 20 s
        String out = probe.get();
        for (int i = 0; i < 40 && !out.contains(expected); i++) { Thread.sleep(500); out = probe.get(); }
        assertTrue(out.contains(expected), out);
    }

    static void tools(String... names) throws Exception { for (String name : names) assumeTrue(sh("which", name) == 0, name); }

    static ProcessBuilder proc(String... command) {
        // Stdin comes from /dev/null and all output, stderr included, is discarded, so no unread
        // pipe can hold up waitFor.
        ProcessBuilder b = new ProcessBuilder(command).redirectInput(new File("/dev/null")).redirectOutput(new File("/dev/null")).redirectErrorStream(true);
        b.environment().putIfAbsent("XDG_RUNTIME_DIR", "/tmp/floatnote-audio"); // el de stubs/audio-setup.sh
        return b;
    }

    static int sh(String... command) throws Exception {
        Process p = proc(command).start();
        // -1 when the process has not ended within 30 s.
        return p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS) ? p.exitValue() : -1;
    }

    static Path speech() throws Exception { // "hello world" entre 0,5 s de silencio
        tools("espeak-ng", "ffmpeg", "pocketsphinx_continuous");
        Path raw = Files.createTempFile("voz", ".wav"), wav = Path.of(raw + ".wav");
        // The two exit codes are added and compared with 0; adelay puts 500 ms of silence before
        // the speech and apad adds 0.5 s after it.
        assertEquals(0, sh("espeak-ng", "-v", "en-us", "-w", raw.toString(), "hello world") + sh("ffmpeg", "-i", raw.toString(), "-af", "adelay=500,apad=pad_dur=0.5", wav.toString()));
        return wav;
    }

    @Test void dictationFromTheMicrophoneIsEditedAndSent() throws Exception {
        Path wav = speech();
        tools("paplay", "pactl");
        assumeTrue(sh("pactl", "info") == 0 && AudioSystem.isLineSupported(new Line.Info(TargetDataLine.class)), "PulseAudio");
        studio("intelligence.save", "{speechEndpoint:'http://127.0.0.1:8081/inference'}");
        page("scroll -28", "press Desactivado"); // Activar dictado
        run("key V", "wait 0.5");
        assertEquals(0, sh("paplay", "--device=virtmic", wav.toString()));
        assertTrue(run("key V", "screen", "key ESCAPE").contains("boton \"24/26  Monedas y voz\"")); // se abre sola
        // Each probe opens the draft and leaves with ESCAPE, so the next probe starts with no
        // screen open; only the end of the text is matched.
        await(() -> draft() + run("key ESCAPE"), " world\""); // pocketsphinx oye a veces "the ah world"
        draft();
        // "type  again" keeps the second space, so " again" is appended and the sent text ends in
        // "world again".
        run("press Borrador para enviar", "type  again", "press all", "press Enviar borrador", "wait 1", "key ESCAPE");
        assertTrue(served().matches("(?s).*\\[ssn\\] sendChat voz target=twitch \"[a-z ]*world again\".*"));
    }

    @Test void phoneAudioIsTranscribedCancelledOrRefused() throws Exception {
        String audio = "{mimeType:'audio/wav',base64:'" + Base64.getEncoder().encodeToString(Files.readAllBytes(speech())) + "'}";
        studio("intelligence.save", "{voiceEnabled:true,speechEndpoint:'http://127.0.0.1:8081/inference'}");
        studio("voice.audio", audio);
        await(() -> draft() + run("key ESCAPE"), "campo \"hello world\"");
        // Number of transcription requests logged so far, used to detect the next one.
        int heard = transcribed();
        studio("voice.audio", audio);
        page("scroll -50", "press Cancelar dictado");
        // Waits for the second POST to be logged, then requires the draft field to be still empty.
        await(() -> "" + (transcribed() > heard), "true"); // la transcripción tardía no llega al borrador
        assertTrue((draft() + run("key ESCAPE")).contains("campo \"\"\n[screen] boton \"all\""));
        // Port 9 is used so that the expected result is the connection error naming that address.
        studio("intelligence.save", "{speechEndpoint:'http://127.0.0.1:9/inference'}");
        studio("voice.audio", audio);
        await(VoiceJobsTest::result, "No se pudo conectar con http://127.0.0.1:9/inference");
    }

    @Test void assistantSummarisesGroupsAndTranslates() throws Exception {
        // ana and luis ask the same question in different spelling, so grouping is expected to
        // give 2× for it and 1× for leo's; the summary counts all 4 messages from 4 users.
        say("ana", "¿A qué hora empieza el directo?"); say("luis", "a que hora empieza el directo??"); say("eva", "hola amigos"); say("leo", "¿Qué juego es?");
        page("scroll -18", "press Desactivado", "scroll -6", "press Modelo del asistente", "type llama3", "press Resumir");
        await(VoiceJobsTest::result, "Resumen: 4 mensajes de 4 usuarios.");
        assertTrue(page("scroll -24", "press Agrupar", "tick", "scroll -50", "press Actualizar", "frame")
            .contains("2× ¿A qué hora empieza el directo? — ana, luis\n[screen] 1× ¿Qué juego es? — leo"));
        studio("intelligence.dismiss", "{text:'¿A qué hora empieza el directo?'}");
        // Dismissing one question leaves 1 of the 2 groups; restore brings the count back to 2.
        assertEquals(1, questions());
        studio("intelligence.restore", "{}");
        assertEquals(2, questions());
        studio("intelligence.translate", "{text:'hola amigos'}");
        await(VoiceJobsTest::result, "[English] hello friends");
        studio("intelligence.save", "{endpoint:'http://127.0.0.1:11434/api/nada'}");
        page("scroll -24", "press Resumir");
        await(VoiceJobsTest::result, "El asistente respondió con el código HTTP 404");
    }
}
