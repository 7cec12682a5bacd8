package dev.galrator.floatnote;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.JsonParser;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.function.Supplier;
import java.util.stream.Stream;
import javax.sound.sampled.*;
import org.junit.jupiter.api.*;
import services.Services;
import services.Tls;

// Dictado y asistente (F8 › Monedas y voz) con los servicios sustitutos en este proceso: voz a texto, asistente y Social Stream.
class VoiceJobsTest {
    static final ByteArrayOutputStream SERVED = new ByteArrayOutputStream();
    static final String[] PAGE = {"key F8", "press ▶", "press ▶", "press 24. Monedas y voz"};
    static Services services;

    @BeforeAll static void start() throws Exception {
        Files.writeString(Game.CONFIG.resolve("chats-flotantes-3d.json"), "{\"socialStream\":true,\"socialStreamSession\":\"voz\"}");
        Tls.trustInThisJvm();
        services = Services.start(new PrintStream(SERVED, true, StandardCharsets.UTF_8));
        services.command("ssn extension voz on");
        Game.run("tick");
    }

    @AfterAll static void stop() { services.close(); System.out.println(SERVED.toString(StandardCharsets.UTF_8)); }

    static String page(String... steps) { return Game.run(Stream.concat(Stream.of(PAGE), Stream.of(steps)).toArray(String[]::new)); }

    static void studio(String type, String data) { Game.client().expansion.enqueue(type, JsonParser.parseString(data).getAsJsonObject()); Game.run("tick"); }

    static int transcribed() { return SERVED.toString(StandardCharsets.UTF_8).split("\\[voz\\] POST", -1).length - 1; }

    // Repite la comprobación (hasta 20 s) hasta que su salida contiene el texto esperado
    static String await(Supplier<String> probe, String expected) throws InterruptedException {
        String out = probe.get();
        for (int i = 0; i < 40 && !out.contains(expected); i++) { Thread.sleep(500); out = probe.get(); }
        assertTrue(out.contains(expected), out);
        return out;
    }

    static void tools(String... names) {
        for (String name : names) assumeTrue(Stream.of(System.getenv("PATH").split(":")).anyMatch(d -> Files.isExecutable(Path.of(d, name))), name);
    }

    static int sh(String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        builder.environment().putIfAbsent("XDG_RUNTIME_DIR", "/tmp/floatnote-audio"); // el de stubs/audio-setup.sh
        Process process = builder.start();
        if (!process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly();
        return process.isAlive() ? -1 : process.exitValue();
    }

    // "hello world" de espeak-ng con medio segundo de silencio antes y después (como quien habla al micrófono)
    static Path speech() throws Exception {
        tools("espeak-ng", "ffmpeg", "pocketsphinx_continuous");
        Path raw = Files.createTempFile("voz", ".wav"), wav = Files.createTempFile("voz", ".wav");
        assertEquals(0, sh("espeak-ng", "-v", "en-us", "-w", raw.toString(), "hello world"));
        try (AudioInputStream in = AudioSystem.getAudioInputStream(raw.toFile())) {
            AudioFormat f = in.getFormat();
            byte[] pad = new byte[(int) f.getFrameRate() / 2 * f.getFrameSize()], voice = in.readAllBytes();
            byte[] all = new byte[voice.length + 2 * pad.length];
            System.arraycopy(voice, 0, all, pad.length, voice.length);
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(all), f, all.length / f.getFrameSize()), AudioFileFormat.Type.WAVE, wav.toFile());
        }
        return wav;
    }

    @Test void dictationFromTheMicrophoneIsEditedAndSentThroughSocialStream() throws Exception {
        Path wav = speech();
        tools("paplay", "pactl");
        assumeTrue(sh("pactl", "info") == 0 && AudioSystem.isLineSupported(new Line.Info(TargetDataLine.class)), "PulseAudio");
        String[] url = new String[14];
        Arrays.fill(url, "key BACKSPACE");
        url[0] = "press URL de transcripción"; url[12] = "type 1/inference"; url[13] = "press Guardar y cerrar";
        page("scroll -28", "press Desactivado");
        Game.run(url);
        Game.run("key V", "wait 0.5");
        assertEquals(0, sh("paplay", "--device=virtmic", wav.toString()));
        assertTrue(Game.run("key V", "screen").contains("boton \"24/26  Monedas y voz\""));
        await(() -> Game.run("wait 0.5", "scroll -40", "scroll 2", "press Cargar transcripción al borrador", "screen"), "campo \"hello world\"");
        String sent = Game.run("press Borrador para enviar", "type  again", "press all", "press Enviar borrador", "wait 1", "key ESCAPE");
        assertTrue(sent.contains("[overlay] [Chats 3D] Solicitud enviada a Social Stream (Twitch)."), sent);
        assertTrue(SERVED.toString(StandardCharsets.UTF_8).contains("[ssn] sendChat voz target=twitch \"hello world again\""));
    }

    @Test void phoneAudioIsTranscribedCancelledOrRefused() throws Exception {
        String base64 = Base64.getEncoder().encodeToString(Files.readAllBytes(speech()));
        studio("intelligence.save", "{voiceEnabled:true,speechEndpoint:'http://127.0.0.1:8081/inference'}");
        studio("voice.audio", "{mimeType:'audio/wav',base64:'" + base64 + "'}");
        await(() -> page("scroll -40", "scroll 2", "press Cargar transcripción al borrador", "screen", "key ESCAPE"), "campo \"hello world\"");
        int heard = transcribed();
        studio("voice.audio", "{mimeType:'audio/wav',base64:'" + base64 + "'}");
        assertTrue(page("scroll -40", "press Cancelar dictado", "tick", "press Actualizar resultado", "frame", "key ESCAPE").contains("Dictado cancelado"));
        await(() -> "llegó " + (transcribed() > heard), "llegó true");
        assertTrue(page("scroll -40", "scroll 2", "press Cargar transcripción al borrador", "screen", "key ESCAPE").contains("campo \"\"\n[screen] boton \"all\""));
        studio("intelligence.save", "{speechEndpoint:'http://127.0.0.1:9/inference'}");
        studio("voice.audio", "{mimeType:'audio/wav',base64:'" + base64 + "'}");
        await(() -> page("scroll -40", "frame", "key ESCAPE"), "No se pudo conectar con http://127.0.0.1:9/inference");
    }

    @Test void assistantSummarisesGroupsAndTranslatesTheChat() throws Exception {
        for (String[] m : new String[][] {{"ana", "¿A qué hora empieza el directo?"}, {"luis", "a que hora empieza el directo??"}, {"eva", "hola amigos"}, {"leo", "¿Qué juego es?"}})
            services.command("ssn voz {\"type\":\"twitch\",\"chatname\":\"" + m[0] + "\",\"chatmessage\":\"" + m[1] + "\"}");
        await(() -> { Game.run("tick"); return "historial " + Game.client().history().size(); }, "historial 4");
        page("scroll -18", "press Desactivado", "scroll -6", "press Modelo del asistente", "type llama3", "press Resumir mensajes recientes", "key ESCAPE");
        await(() -> page("scroll -40", "press Actualizar resultado", "frame", "key ESCAPE"), "Resumen: 4 mensajes de 4 usuarios.");
        String groups = page("scroll -24", "press Agrupar preguntas", "scroll -40", "frame", "key ESCAPE");
        assertTrue(groups.contains("2 grupos de preguntas") && groups.contains("2× ¿A qué hora empieza el directo? — ana, luis"), groups);
        studio("intelligence.dismiss", "{text:'¿A qué hora empieza el directo?'}");
        assertTrue(page("scroll -24", "press Agrupar preguntas", "scroll -40", "frame", "key ESCAPE").contains("1× ¿Qué juego es? — leo"));
        studio("intelligence.restore", "{}");
        assertTrue(page("scroll -24", "press Agrupar preguntas", "scroll -40", "frame", "key ESCAPE").contains("2 grupos de preguntas"));
        studio("intelligence.translate", "{text:'hola amigos'}");
        await(() -> page("scroll -40", "press Actualizar resultado", "frame", "key ESCAPE"), "[English] hello friends");
        studio("intelligence.save", "{endpoint:'http://127.0.0.1:11434/api/nada'}");
        page("scroll -24", "press Resumir mensajes recientes", "key ESCAPE");
        await(() -> page("scroll -40", "frame", "key ESCAPE"), "El asistente respondió con el código HTTP 404");
    }
}
