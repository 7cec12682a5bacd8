// Sustituto del servidor de whisper.cpp (y de /v1/audio/transcriptions) para pruebas locales: en
// http://127.0.0.1:8081 recibe el audio por multipart, lo pasa a WAV de 16 kHz mono con ffmpeg y lo transcribe de verdad
// con pocketsphinx (paquetes de Debian ffmpeg, pocketsphinx y pocketsphinx-en-us; solo reconoce inglés). Contesta
// {"text":"…"}; si algo falla, 500 con el motivo.
package services;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SpeechStandIn {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final PrintStream out;
    private final LoopbackServer server;

    SpeechStandIn(PrintStream out) {
        this.out = out;
        server = new LoopbackServer("voz", "127.0.0.1", 8081, false);
        server.http("/inference", this::transcription);
        server.http("/v1/audio/transcriptions", this::transcription);
    }

    void start() throws Exception { server.start(); }

    void close() { server.close(); }

    void command(String rest) { out.println("[voz] no tiene órdenes: envía el audio a http://127.0.0.1:8081/inference"); }

    private LoopbackServer.Response transcription(LoopbackServer.Request request) {
        if (!request.method().equals("POST")) return LoopbackServer.Response.json(405, error("usa POST"));
        Matcher boundary = BOUNDARY.matcher(request.headers().getOrDefault("content-type", ""));
        byte[] audio = boundary.find() ? parts(request.body(), boundary.group(1)).get("file") : null;
        if (audio == null || audio.length == 0) {
            out.println("[voz] POST " + request.path() + " sin el campo file");
            return LoopbackServer.Response.json(400, error("falta el campo multipart 'file'"));
        }
        try {
            String text = transcribe(audio);
            out.println("[voz] POST " + request.path() + " bytes=" + audio.length + " → \"" + text + "\"");
            JsonObject answer = new JsonObject();
            answer.addProperty("text", text);
            return LoopbackServer.Response.json(200, answer.toString());
        } catch (IOException | InterruptedException ex) {
            out.println("[voz] POST " + request.path() + " bytes=" + audio.length + " → error: " + ex.getMessage());
            return LoopbackServer.Response.json(500, error(ex.getMessage()));
        }
    }

    // Archivo subido → WAV 16 kHz mono (ffmpeg) → texto (pocketsphinx, una línea por frase)
    private static String transcribe(byte[] audio) throws IOException, InterruptedException {
        Path input = Files.createTempFile("voz-", ".audio"), wav = Files.createTempFile("voz-", ".wav"),
                log = Files.createTempFile("voz-", ".txt");
        try {
            Files.write(input, audio);
            run(log, "ffmpeg", "-y", "-nostdin", "-loglevel", "error", "-i", input.toString(), "-ac", "1", "-ar", "16000",
                    "-f", "wav", wav.toString());
            // -dither: el silencio digital (ceros) confunde al reconocedor; -remove_noise no: tras un silencio largo (un
            // micrófono abierto antes de hablar) el filtro de ruido estima mal el ruido y borra la voz
            run(log, "pocketsphinx_continuous", "-infile", wav.toString(), "-dither", "yes", "-remove_noise", "no", "-logfn", "/dev/null");
            return String.join(" ", Files.readAllLines(log, StandardCharsets.UTF_8).stream().map(String::strip)
                    .filter(line -> !line.isEmpty()).toList());
        } finally {
            Files.deleteIfExists(input);
            Files.deleteIfExists(wav);
            Files.deleteIfExists(log);
        }
    }

    // Salida y errores del programa van a log; falla si no termina en 60 s o sale con otro código que 0
    private static void run(Path log, String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(List.of(command)).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException(command[0] + " tardó más de 60 s");
        }
        if (process.exitValue() != 0)
            throw new IOException(command[0] + " salió con el código " + process.exitValue() + ": "
                    + Files.readString(log, StandardCharsets.UTF_8).strip());
    }

    // Campos de un cuerpo multipart/form-data por nombre
    private static Map<String, byte[]> parts(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, first, 0);
        while (at >= 0) {
            int start = at + first.length;
            if (start + 1 >= body.length || body[start] == '-' && body[start + 1] == '-') break;
            int end = indexOf(body, next, start);
            if (end < 0) break;
            int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (head >= 0 && head < end) {
                Matcher name = NAME.matcher(new String(body, start, head - start, StandardCharsets.UTF_8));
                if (name.find()) parts.put(name.group(1), Arrays.copyOfRange(body, head + 4, end));
            }
            at = end + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error.toString();
    }
}
