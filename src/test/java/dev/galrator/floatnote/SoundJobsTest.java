/*
 * Plays sounds, voices and video through the real audio output and records the speakers' monitor
 * to check what was actually heard. files() first generates the audio and media files with
 * espeak-ng and ffmpeg. Steps run through the game harness, chat arrives through the private
 * receiveSocialStream method, and narration is checked by reading back what the piper wrapper was
 * given. The class is skipped when PulseAudio or MP3 encoding is missing.
 */
package dev.galrator.floatnote;

import static dev.galrator.floatnote.Game.*;
import static dev.galrator.floatnote.VoiceJobsTest.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;
import javax.sound.sampled.*;
import org.junit.jupiter.api.*;

// Sonidos, voces y video oídos en los altavoces (stubs/audio-setup.sh); Piper anota los textos.
class SoundJobsTest {
    /**
     * latest.log and the piper wrapper both live in the game's config folder.
     */
    static final Path LOG = CONFIG.resolve("latest.log"), PIPER = CONFIG.resolve("piper");
    static {
        System.setProperty("org.apache.logging.log4j.simplelog.logFile", LOG.toString());
        System.setProperty("org.apache.logging.log4j.simplelog.level", "INFO");
    }

    /**
     * out is the harness output of the steps; peak is the loudest absolute 16-bit sample recorded
     * while they ran.
     */
    record Heard(String out, int peak) { }

    @BeforeAll static void files() throws Exception {
        tools("pactl", "parecord", "espeak-ng", "ffmpeg");
        // Without a running PulseAudio server and a Java output line, the whole class is skipped
        // instead of failing.
        assumeTrue(sh("pactl", "info") == 0 && AudioSystem.isLineSupported(new Line.Info(SourceDataLine.class)), "PulseAudio");
        String s = Files.createDirectories(CustomEffects.soundFolder()) + "/", e = Files.createDirectories(ChatMedia.folder()) + "/";
        assertEquals(0, sh("espeak-ng", "-v", "es", "-w", s + "golpe.wav", "golpe"));
        assumeTrue(sh("ffmpeg", "-i", s + "golpe.wav", "-f", "mp3", s + "golpe.mp3") == 0, "ffmpeg sin MP3");
        // The three ffmpeg exit codes are summed, so any single failure breaks the check. They
        // create a 4-second sine largo.wav, an 8×8 foto.png and an 8-second clip.mp4 with a 660 Hz
        // tone.
        assertEquals(0, sh("ffmpeg", "-f", "lavfi", "-i", "sine=d=4", s + "largo.wav") + sh("ffmpeg", "-f", "lavfi", "-i", "color=s=8x8", "-frames", "1", e + "foto.png")
            + sh("ffmpeg", "-f", "lavfi", "-i", "testsrc", "-f", "lavfi", "-i", "sine=f=660", "-t", "8", e + "clip.mp4"));
        // The wrapper appends its standard input to its own path plus .txt (piper.txt), then hands
        // the same input and arguments to the piper program. This lets spoken() read back every
        // narrated text.
        Files.writeString(PIPER, "#!/bin/sh\ntee -a $0.txt | exec " + Path.of("stubs/piper").toAbsolutePath() + " \"$@\"\n");
        // Together with the empty .onnx file created next, this lets PIPER + ".onnx" be entered as
        // the model path.
        Files.writeString(Path.of(PIPER + ".onnx.json"), "{}");
        assertTrue(PIPER.toFile().setExecutable(true) && Path.of(PIPER + ".onnx").toFile().createNewFile());
        run("tick");
    }

    static String[] f8(String page, String... steps) { // ▶: 8 páginas más
        // The page number decides how many ▶ presses are needed. "16. Galería" gives (16 − 1) / 8
        // = 1 press, "5. Golpes y efectos" gives 0, and "24. Monedas y voz" gives 2.
        int next = (Integer.parseInt(page.split("\\.")[0]) - 1) / 8;
        // Every sequence ends with Guardar y cerrar, so changes made on a page are saved before
        // the next step.
        return Stream.of(Stream.of("key F8"), Collections.nCopies(next, "press ▶").stream(), Stream.of("press " + page), Stream.of(steps), Stream.of("press Guardar y cerrar"))
            .flatMap(x -> x).toArray(String[]::new);
    }

    static String page(String page, String... steps) { return run(f8(page, steps)); }

    static ModConfig c() { return client().config; }

    /**
     * A missing file reads as "", so spoken() is empty until the first narration.
     */
    static String read(Path file) { try { return Files.readString(file); } catch (java.io.IOException none) { return ""; } }

    static String spoken() { return read(Path.of(PIPER + ".txt")); }

    static void say(String user, String text) throws Exception { // como de Social Stream
        // receiveSocialStream is private, so it is reached by reflection; the message then goes
        // down the same path as incoming stream chat.
        var receive = FloatNoteClient.class.getDeclaredMethod("receiveSocialStream", ChatMessage.class);
        receive.setAccessible(true);
        receive.invoke(client(), new ChatMessage(Platform.TWITCH, user, text, false));
    }

    // Salida y pico (0..32767) de lo que sonó mientras tanto
    static Heard heard(String... lines) throws Exception {
        Path raw = Files.createTempFile("oido", ".raw");
        // Records raw samples from the speakers monitor at 8 kHz mono into a temp file. The 400 ms
        // pause lets the recorder start before the steps play anything.
        Process rec = proc("parecord", "-d", "speakers.monitor", "--raw", "--rate=8000", "--channels=1").redirectOutput(raw.toFile()).start();
        Thread.sleep(400);
        String out = run(lines);
        // The recorder is stopped and waited for, so the file is complete before it is read.
        rec.destroy(); rec.waitFor();
        int peak = 0;
        // Samples are read little-endian, and peak keeps the largest absolute value. Silence stays
        // low, so the thresholds of 1000 and 100 below separate sound from quiet.
        for (ShortBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(raw)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer(); pcm.hasRemaining(); ) peak = Math.max(peak, Math.abs(pcm.get()));
        return new Heard(out, peak);
    }

    static Heard hit() throws Exception { // golpe al del centro de dos mensajes
        // Toggles the emergency pause on and back off before spawning the two messages.
        run("key F12", "key F12");
        say("ana", "uno"); say("ana", "dos");
        return heard("wait 0.5", "click 320 180", "wait 1.5");
    }

    @Test void customSoundsPlayOnAHitAndInTheGallery() throws Exception {
        // With no custom sound, the hit is logged as the built-in amethyst sound.
        assertTrue(hit().out.contains("[sound] minecraft:block.amethyst_block.hit"));
        for (String label : List.of("Ninguno", "golpe.mp3")) { // → golpe.mp3, → golpe.wav
            // Each press moves the hit sound to the next option, so the two passes test golpe.mp3
            // and then golpe.wav. Each must be audible and must replace the built-in sound.
            page("5. Golpes y efectos", "scroll -200", "scroll 3", "press " + label);
            Heard custom = hit();
            for (int i = 0; i < 2 && custom.peak <= 1000; i++) custom = hit(); // el monitor nulo a veces pierde el sonido
            assertTrue(!custom.out.contains("amethyst") && custom.peak > 1000, custom.out + "\npico " + custom.peak);
        }
        // Sets golpe.wav as the audio of the gallery item foto.
        page("16. Galería", "scroll -12", "press ♪ Sin sonido", "scroll -1", "press golpe.wav");
        int full = 0, tenth = 0;
        // Retries up to three times until full is audible and tenth × 10 is within a fifth of
        // full. For example, full = 20000 needs tenth between 1601 and 2399.
        for (int i = 0; i < 3 && (full <= 1000 || Math.abs(tenth * 10 - full) >= full / 5); i++) { // al 100 % y al 10 %
            // Volume is reset to 1 before each try, so the first measurement is always taken at
            // full volume.
            c().mediaOptions.get("foto").volume = 1;
            full = heard(f8("16. Galería", "scroll -12", "press Escuchar audio", "wait 1.5")).peak;
            tenth = heard(f8("16. Galería", "scroll -12", "press Volumen 100%", "press Volumen 0%", "press Escuchar audio", "wait 1.5")).peak;
        }
        assertTrue(c().mediaOptions.get("foto").wav.equals("golpe.wav") && full > 1000 && Math.abs(tenth * 10 - full) < full / 5, full + " / " + tenth);
    }

    @Test void mixerGainsDuckingAndAudioLimit() throws Exception {
        // Sets three mixer sliders to 0.8, 0.6 and 0.4, then two more lower down. The tick lets
        // the saved values reach StudioAudio before the gains are read.
        page("18. Control y narración", "slide 1.00 0.8", "slide 1.00 0.6", "slide 1.00 0.4", "scroll -4", "slide 0.35 0.5", "slide 4 0");
        run("tick");
        // Gains for the four channels in percent; narration stays at 100.
        assertEquals("[80, 60, 40, 100]", "" + Stream.of("MEDIA", "ALERT", "DONATION", "NARRATION").map(k -> Math.round(StudioAudio.gain(k) * 100)).toList());
        c().customSpawnSoundFile = "largo.wav";
        run("key F12", "key F12");
        say("ana", "uno"); say("beto", "dos"); say("caro", "tres");
        // The 4-second largo.wav is the spawn sound for three messages at once, yet the
        // diagnostics page reports a single sound playing against a limit of one.
        assertTrue(page("13. Diagnóstico y accesibilidad", "wait 1", "scroll -5", "frame").contains("Audio: 1 / 1"));
        c().customSpawnSoundFile = "";
        // Clears the spawn sound and raises the audio limit back to 4 before narration is tested.
        c().studioRuntime.maxAudio = 4;
        studio("voice.save", "{engine:'PIPER',piperExecutable:'" + PIPER + "',piperModel:'" + PIPER + ".onnx'}");
        studio("voice.test", "{}"); // mientras narra: avisos 0,6 × 0,5
        await(() -> run("tick") + "avisos " + Math.round(StudioAudio.gain("ALERT") * 100) + " voz " + StudioAudio.gain("NARRATION"), "avisos 30 voz 1.0");
    }

    @Test void voicesReadTestChatAndHistory() throws Exception {
        studio("voice.save", "{engine:'NATIVE',piperExecutable:'',piperModel:''}");
        // The engine buttons cycle on from NATIVE; the test phrase must be audible and must also
        // reach the piper wrapper.
        assertTrue(heard(f8("24. Monedas y voz", "scroll -10", "press NATIVE", "press SYSTEM", "press Ejecutable Piper", "type " + PIPER,
            "press Modelo Piper", "type " + PIPER + ".onnx", "scroll -2", "press Probar voz", "wait 3")).peak > 1000 && spoken().endsWith("Hola, esta es una prueba de voz.\n"));
        // before marks the end of the test phrase, so the final check sees only narration from the
        // steps below.
        int before = spoken().length();
        page("18. Control y narración", "scroll -30", "press Narración: OFF", "press Narración: IMPORTANT", "scroll -2", "slide 5 0", "slide 240 0");
        run("key F12", "key F12"); // todos, 1 s entre lecturas, 30 caracteres
        // ana is read. beto comes right after ana and is dropped by the 1 s gap. caro is cut to 30
        // characters including the name: "caro: " (6) plus 24 characters of the message.
        say("ana", "hola a todos"); say("beto", "demasiado pronto");
        run("wait 1.2");
        say("caro", "un mensaje bastante largo para la voz");
        run("wait 1.2");
        page("18. Control y narración", "scroll -30", "press Narración: ALL", "press Narración: OFF", "press Activado"); // importantes, sin nombre
        // In important-only mode without names, dani's plain message is skipped, and the mention
        // of @Jugador is read with no name.
        say("dani", "normal"); say("eva", "@Jugador mira esto");
        page("13. Diagnóstico y accesibilidad", "scroll -300", "press Desactivado", "press Desactivado", "press Activado"); // el 2.º interruptor
        // The history is cleared so gala's message is the only row; clicking it in the history
        // screen reads it aloud, prefixed with the platform name.
        run("key K", "press Borrar historial", "key ESCAPE");
        say("gala", "léeme en voz alta");
        run("tick", "key K", "click 320 125", "key ESCAPE");
        await(() -> run("wait 0.5") + spoken(), "gala: léeme");
        assertEquals("ana: hola a todos\ncaro: un mensaje bastante larg\n@Jugador mira esto\nTwitch, gala: léeme en voz alta\n", spoken().substring(before));
        studio("voice.save", "{engine:'SYSTEM'}"); // solo Windows: la prueba pasa al narrador de Minecraft
        String test = page("24. Monedas y voz", "scroll -10", "press Buscar voces", "scroll -2", "press Probar voz");
        await(() -> run("wait 0.4") + client().expansion.snapshot().get("voice"), "requieren Windows\"");
        assertTrue(test.contains("[narrator] Hola, esta es una prueba de voz."), test);
        // Waits for the narrator to go quiet, so no speech is still running when the test ends.
        await(() -> run("wait 0.5") + FreeVoiceNarrator.isSpeaking(), "false");
    }

    @Test void videoPlaysPausesResumesStopsAndFails() throws Exception {
        String v = "22. Estudio interactivo", end = "scroll -200";
        // Playing clip.mp4 puts a studio_ texture on the HUD, and its 660 Hz track is heard.
        Heard play = heard(f8(v, end, "scroll 1", "press Archivo de video", "type clip.mp4", "press Reproducir video", "wait 2", "frame"));
        assertTrue(play.out.contains("[hud] imagen floatnote:dynamic/studio_") && play.peak > 1000);
        page(v, end, "scroll 1", "press Pausar video");
        // Pausing gives a Paused status and near silence (peak under 100). Continuar brings the
        // sound back, and Detener removes the texture.
        assertTrue(page(v, end, "frame").contains("Paused") && heard("wait 1").peak < 100);
        page(v, end, "scroll 1", "press Continuar video");
        assertTrue(heard("wait 1.5").peak > 1000);
        assertFalse(page(v, end, "scroll 1", "press Detener video", "wait 0.5", "frame").contains("studio_"));
        studio("video.play", "{name:'clip.mp4'}");
        LocalAudio.play("largo.wav", 1);
        // F12 silences both the video and the separate largo.wav sound and removes the video
        // texture. The second F12 inside the same check releases the pause for the steps that
        // follow.
        assertTrue(run("wait 0.5", "key F12").contains("Pausa de emergencia activada (F12).") && heard("wait 1").peak < 100 && !run("frame", "key F12").contains("studio_"));
        // Una lista con el mismo archivo dos veces llega al final con «siguiente»
        Files.copy(ChatMedia.folder().resolve("clip.mp4"), ChatMedia.folder().resolve("otro.mp4"), StandardCopyOption.REPLACE_EXISTING);
        // The playlist has clip.mp4 twice with otro.mp4 between; three next calls step past every
        // entry and end with Finished.
        studio("video.playlist", "{files:['clip.mp4','otro.mp4','clip.mp4']}"); studio("video.play", "{name:'clip.mp4'}");
        for (int i = 0; i < 3; i++) studio("video.next", "{}");
        assertEquals("Finished", client().expansion.status());
        // A missing file and an ffmpeg path that does not exist each leave their own error status.
        studio("video.play", "{name:'nada.mp4'}");
        assertEquals("Error: Video file not found", client().expansion.status());
        studio("video.save", "{ffmpegExecutable:'/no/ffmpeg'}");
        studio("video.play", "{name:'clip.mp4'}");
        assertEquals("Error: FFmpeg executable not found", client().expansion.status());
    }
}
