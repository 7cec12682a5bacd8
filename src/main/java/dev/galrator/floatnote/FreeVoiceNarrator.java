/*
 * Speaks text through one of two outside engines, running the work on a single daemon worker
 * thread. SYSTEM runs a PowerShell script that uses Windows speech synthesis, and PIPER runs a
 * program that writes a WAV file, which is then played through Java Sound with a software gain.
 * LOCK guards a shared generation counter along with the current process and audio line. Each task
 * captures the counter when it is queued and checks it again before every side effect, so stop()
 * can cancel both queued and running work. Voice discovery runs the same script in list mode and
 * caches the result.
 */
package dev.galrator.floatnote;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

final class FreeVoiceNarrator {
	private static final String ENGINE_URL = "https://github.com/OHF-Voice/piper1-gpl";
	/**
	 * A discovered system voice: its name and culture code, both cleaned and length-capped.
	 */
	record Voice(String name, String language) {
	}

	/**
	 * Catalog entry; files and modelCard are links that model() builds from a single repository
	 * path.
	 */
	record VoiceModel(String id, String name, String language, String files, String modelCard,
			String license, String engine) {
	}

	private static final List<VoiceModel> CATALOG = List.of(model("es_MX-ald-medium",
					"Ald · Español de México", "es-MX", "es/es_MX/ald/medium", "Dataset: Unlicense"),
			model("es_ES-davefx-medium", "DaveFX · Español de España", "es-ES",
					"es/es_ES/davefx/medium", "Dataset: CC0"),
			model("en_US-ljspeech-medium", "LJ Speech · English", "en-US",
					"en/en_US/ljspeech/medium", "Dataset: public domain"));
	private static final Object LOCK = new Object();
	/**
	 * One thread with a bounded queue of three, so at most one narration runs and three wait. A
	 * further execute throws RejectedExecutionException, which speak() reports as a full queue.
	 */
	private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(1, 1, 0L,
			TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(3), task -> {
		Thread t = new Thread(task, "FloatNote-FreeVoice");
		t.setDaemon(true);
		return t;
	});
	/**
	 * Set while discovery runs, so overlapping refresh calls return the cached list instead of
	 * starting a second process.
	 */
	private static final AtomicBoolean REFRESHING = new AtomicBoolean();
	private static volatile List<Voice> windowsVoices = List.of();
	private static volatile String status = "";
	private static volatile boolean speaking;
	// Bumped by stop(); queued or running narrations with an older ticket are abandoned.
	private static long generation;
	/**
	 * Process of the running narration, kept so stop() can kill it.
	 */
	private static Process active;
	private static SourceDataLine line;
	/**
	 * Reads one JSON request from standard input. The list action returns the enabled voices as
	 * compact JSON. Any other action selects the optional voice, clamps rate to -10..10 and volume
	 * to 0..100, and speaks synchronously.
	 */
	private static final String SYSTEM_SCRIPT = """
$ErrorActionPreference='Stop'
[Console]::InputEncoding=[Text.UTF8Encoding]::new($false)
[Console]::OutputEncoding=[Text.UTF8Encoding]::new($false)
Add-Type -AssemblyName System.Speech
$voiceSynth=[System.Speech.Synthesis.SpeechSynthesizer]::new()
try {
  $request=[Console]::In.ReadToEnd() | ConvertFrom-Json
  if ($request.action -eq 'list') {
    $items=@($voiceSynth.GetInstalledVoices() | Where-Object {$_.Enabled} | ForEach-Object {
      [pscustomobject]@{name=$_.VoiceInfo.Name;language=$_.VoiceInfo.Culture.Name}
    })
    ConvertTo-Json -InputObject $items -Compress
  } else {
    if ($request.voice) { $voiceSynth.SelectVoice([string]$request.voice) }
    $voiceSynth.Rate=[Math]::Max(-10,[Math]::Min(10,[int]$request.rate))
    $voiceSynth.Volume=[Math]::Max(0,[Math]::Min(100,[int]$request.volume))
    $voiceSynth.Speak([string]$request.text)
  }
} finally { $voiceSynth.Dispose() }
""";

	static List<VoiceModel> catalog() {
		return CATALOG;
	}

	static List<Voice> windowsVoices() {
		return windowsVoices;
	}

	static String status() {
		return status;
	}

	/**
	 * Queued tasks count too, so a narration that has only just been queued already reports true.
	 */
	static boolean isSpeaking() {
		return speaking || !WORKER.getQueue().isEmpty();
	}

	/**
	 * Runs the list script on the common async pool with an 8-second limit. On any failure the
	 * status reports the error and the previously cached list is returned unchanged.
	 */
	static CompletableFuture<List<Voice>> refreshWindowsVoices() {
		if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
			status = "Las voces del sistema requieren Windows";
			return CompletableFuture.completedFuture(List.of());
		}
		if (!REFRESHING.compareAndSet(false, true)) {
			return CompletableFuture.completedFuture(windowsVoices);
		}
		return CompletableFuture.supplyAsync(() -> {
			Process process = null;
			try {
				process = new ProcessBuilder(systemCommand())
						.redirectError(ProcessBuilder.Redirect.DISCARD).start();
				write(process, systemRequest("list", "", new FreeVoiceOptions(), 0));
				if (!process.waitFor(8, TimeUnit.SECONDS))
					throw new IOException("Voice discovery timed out");
				if (process.exitValue() != 0)
					throw new IOException("System voice discovery failed");
				// Reading one byte past the limit lets output of exactly 32768 bytes pass while
				// rejecting anything longer.
				byte[] output = process.getInputStream().readNBytes(32769);
				if (output.length > 32768)
					throw new IOException("Too many voices");
				JsonElement parsed =
						JsonParser.parseString(new String(output, StandardCharsets.UTF_8).strip());
				JsonArray array = parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
				List<Voice> found = new ArrayList<>();
				for (JsonElement item : array)
					if (item.isJsonObject() && found.size() < 128) {
						JsonObject o = item.getAsJsonObject();
						found.add(new Voice(ChatMessage.clean(o.get("name").getAsString(), 180),
								ChatMessage.clean(o.get("language").getAsString(), 30)));
					}
				windowsVoices = List.copyOf(found);
				status = "Voces disponibles: " + found.size();
				return windowsVoices;
			} catch (Exception ex) {
				status = "No se pudieron leer las voces: " + message(ex);
				return windowsVoices;
			} finally {
				if (process != null && process.isAlive())
					process.destroyForcibly();
				REFRESHING.set(false);
			}
		});
	}

	/**
	 * Works on a clamped copy, so the caller's options stay unchanged. Returns false for NATIVE
	 * and for setups that cannot run, and true when the text is queued, blank, silent or dropped
	 * by a full queue.
	 */
	static boolean speak(String text, FreeVoiceOptions settings, double mixerVolume) {
		FreeVoiceOptions options = settings == null ? new FreeVoiceOptions() : settings.copy();
		options.clamp();
		if (options.engine.equals("NATIVE"))
			return false;
		String clean = ChatMessage.clean(text, options.maxCharacters);
		// Gain is the option volume times the mixer volume clamped to 0..1, with a non-finite
		// mixer value treated as 1; for example 0.8 × 0.5 gives 0.4.
		double gain = options.volume * (Double.isFinite(mixerVolume)
				? Math.max(0, Math.min(1, mixerVolume))
				: 1);
		if (clean.isBlank() || gain <= 0)
			return true;
		if (options.engine.equals("SYSTEM")
				&& !System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
			status = "Las voces del sistema requieren Windows";
			return false;
		}
		if (options.engine.equals("PIPER")) {
			String issue = validatePiper(options);
			if (!issue.isBlank()) {
				status = issue;
				return false;
			}
		}
		// A stop() after this point makes the narration stale before it starts.
		long ticket;
		synchronized (LOCK) {
			ticket = generation;
		}
		try {
			WORKER.execute(() -> narrate(clean, options, gain, ticket));
			status = "Narración en cola";
			return true;
		} catch (RejectedExecutionException ex) {
			status = "Cola de voz llena";
			return true;
		}
	}

	/**
	 * Bumping the generation makes every older task exit at its next check. Doing this under LOCK
	 * means a task either sees the new value or has already published its process or line here to
	 * be killed.
	 */
	static void stop() {
		synchronized (LOCK) {
			generation++;
			WORKER.getQueue().clear();
			if (active != null)
				active.destroyForcibly();
			if (line != null) {
				line.stop();
				line.flush();
				line.close();
			}
			active = null;
			line = null;
			speaking = false;
			status = "Narración detenida";
		}
	}

	/**
	 * Returns an empty string when the paths are usable, otherwise the first problem found. The
	 * executable must be named piper or python, optionally followed by a 3, a minor version and
	 * .exe, as in python3.11.exe. The model needs a sibling .onnx.json file and may be at most
	 * 268435456 bytes. A malformed path lands in the catch.
	 */
	static String validatePiper(FreeVoiceOptions options) {
		try {
			if (options.piperExecutable.isBlank() || options.piperModel.isBlank())
				return "Selecciona el ejecutable de Piper y un modelo ONNX";
			Path executable = Path.of(options.piperExecutable).toAbsolutePath();
			Path model = Path.of(options.piperModel).toAbsolutePath();
			String filename = executable.getFileName().toString().toLowerCase(Locale.ROOT);
			if (!filename.matches("piper(?:\\.exe)?")
					&& !filename.matches("python(?:3(?:\\.[0-9]+)?)?(?:\\.exe)?"))
				return "Selecciona piper o python como ejecutable";
			if (!Files.isRegularFile(executable))
				return "No existe el ejecutable de Piper";
			if (!model.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".onnx")
					|| !Files.isRegularFile(model))
				return "No existe el modelo ONNX";
			if (!Files.isRegularFile(Path.of(model + ".json")))
				return "Falta el archivo .onnx.json del modelo";
			return Files.size(model) <= 256L * 1024 * 1024 ? "" : "El modelo supera 256 MB";
		} catch (IOException | RuntimeException ex) {
			return "Ruta de voz no válida";
		}
	}

	/**
	 * The ticket is checked again under LOCK just before each process or line is started, so
	 * stop() cannot miss one. Early returns still run finally, which removes the temp WAV. Shared
	 * state is reset only when the ticket is still current, so a stale task never clears a newer
	 * narration's state.
	 */
	private static void narrate(String text, FreeVoiceOptions options, double gain, long ticket) {
		Process process = null;
		Path audio = null;
		synchronized (LOCK) {
			if (ticket != generation)
				return;
			speaking = true;
		}
		try {
			if (options.engine.equals("SYSTEM")) {
				synchronized (LOCK) {
					if (ticket != generation)
						return;
					process = new ProcessBuilder(systemCommand())
							.redirectError(ProcessBuilder.Redirect.DISCARD)
							.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
					active = process;
				}
				// Closing standard input ends the script's ReadToEnd, after which it speaks and
				// exits.
				write(process, systemRequest("speak", text, options, gain));
				if (!process.waitFor(180, TimeUnit.SECONDS))
					throw new IOException("Voice timeout");
				if (process.exitValue() != 0)
					throw new IOException("La voz seleccionada no está disponible");
			} else {
				audio = Files.createTempFile("floatnote-voice-", ".wav");
				synchronized (LOCK) {
					if (ticket != generation)
						return;
					ProcessBuilder builder = new ProcessBuilder(piperCommand(options, audio));
					builder.environment().put("PYTHONIOENCODING", "utf-8");
					process = builder.redirectError(ProcessBuilder.Redirect.DISCARD)
							.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
					active = process;
				}
				write(process, text + "\n");
				if (!process.waitFor(90, TimeUnit.SECONDS))
					throw new IOException("Piper synthesis timed out");
				// A file of 44 bytes or fewer holds at most a canonical WAV header with no
				// samples.
				if (process.exitValue() != 0 || Files.size(audio) <= 44
						|| Files.size(audio) > 32L * 1024 * 1024)
					throw new IOException("Piper no generó un audio válido");
				play(audio, gain, ticket);
			}
			synchronized (LOCK) {
				if (ticket == generation)
					status = "Narración completada";
			}
		} catch (Exception ex) {
			synchronized (LOCK) {
				if (ticket == generation)
					status = "No se pudo narrar: " + message(ex);
			}
		} finally {
			// Kills a process still running after a timeout or error.
			if (process != null && process.isAlive())
				process.destroyForcibly();
			if (audio != null) {
				try {
					Files.deleteIfExists(audio);
				} catch (IOException ignored) {
				}
			}
			synchronized (LOCK) {
				if (ticket == generation) {
					active = null;
					speaking = false;
				}
			}
		}
	}

	/**
	 * Converts the WAV to 16-bit signed little-endian PCM with the same rate and channels, then
	 * streams it in 4096-byte chunks with the gain applied.
	 */
	private static void play(Path audio, double gain, long ticket) throws Exception {
		try (var input = AudioSystem.getAudioInputStream(audio.toFile())) {
			AudioFormat original = input.getFormat();
			if (original.getSampleRate() < 8000 || original.getSampleRate() > 48000
					|| original.getChannels() < 1 || original.getChannels() > 2)
				throw new IOException("Unsupported voice audio format");
			AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
					original.getSampleRate(), 16, original.getChannels(),
					original.getChannels() * 2, original.getSampleRate(), false);
			try (var pcm = AudioSystem.getAudioInputStream(format, input)) {
				SourceDataLine output = AudioSystem.getSourceDataLine(format);
				try {
					synchronized (LOCK) {
						if (ticket != generation)
							return;
						// Opened and published under LOCK together with the ticket check, so
						// stop() either prevents the open or sees the line.
						output.open(format, 8192);
						line = output;
						output.start();
					}
					byte[] buffer = new byte[4096];
					// Caps playback at 180 seconds of audio; for mono 22050 Hz that is 22050 × 2 ×
					// 180 = 7938000 bytes.
					long total = 0, maxBytes = (long) (format.getFrameRate()
							* format.getFrameSize() * 180);
					int n;
					while ((n = pcm.read(buffer)) >= 0 && total < maxBytes) {
						synchronized (LOCK) {
							if (ticket != generation)
								return;
						}
						// Scale each 16-bit little-endian sample by the gain.
						for (int i = 0; i + 1 < n; i += 2) {
							// For example, bytes 0x10 and 0x80 give -32752, which at gain 0.5
							// becomes -16376 and is written back as 0x08 and 0xC0. Gain never
							// exceeds 1, and a trailing odd byte is left unscaled.
							int sample = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
							int scaled = (int) Math.round(sample * gain);
							buffer[i] = (byte) scaled;
							buffer[i + 1] = (byte) (scaled >> 8);
						}
						output.write(buffer, 0, n);
						total += n;
					}
					output.drain();
				} finally {
					output.stop();
					output.close();
					// Clears line only if it still holds this output, because stop() may already
					// have replaced it with null.
					synchronized (LOCK) {
						if (line == output)
							line = null;
					}
				}
			}
		}
	}

	/**
	 * Falls back to C:\Windows when SystemRoot is unset or blank; the whole script is passed
	 * inline.
	 */
	static List<String> systemCommand() {
		String system = System.getenv("SystemRoot");
		if (system == null || system.isBlank())
			system = "C:\\Windows";
		String executable =
				Path.of(system, "System32", "WindowsPowerShell", "v1.0", "powershell.exe")
						.toString();
		return List.of(executable, "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden",
				"-Command", SYSTEM_SCRIPT);
	}

	static String systemRequest(String action, String text, FreeVoiceOptions options,
			double volume) {
		JsonObject payload = new JsonObject();
		payload.addProperty("action", action);
		payload.addProperty("text", text);
		payload.addProperty("voice", options.systemVoice);
		payload.addProperty("rate", options.rate);
		// Volume becomes a whole percent, so a gain of 0.4 is sent as 40; list requests send 0.
		payload.addProperty("volume", (int) Math.round(Math.max(0, Math.min(1, volume)) * 100));
		return payload.toString();
	}

	/**
	 * A python executable runs the package as a module. Length scale is 2^(-rate/10): rate 10
	 * gives 0.500 and rate -10 gives 2.000.
	 */
	static List<String> piperCommand(FreeVoiceOptions options, Path output) {
		ArrayList<String> command = new ArrayList<>();
		Path executable = Path.of(options.piperExecutable).toAbsolutePath();
		command.add(executable.toString());
		if (executable.getFileName().toString().toLowerCase(Locale.ROOT).startsWith("python"))
			command.addAll(List.of("-m", "piper"));
		command.addAll(List.of("--model",
				Path.of(options.piperModel).toAbsolutePath().toString(), "--output_file",
				output.toAbsolutePath().toString(), "--length_scale",
				String.format(Locale.ROOT, "%.3f", Math.pow(2, -options.rate / 10.0))));
		return List.copyOf(command);
	}

	private static void write(Process process, String text) throws IOException {
		try (OutputStream stream = process.getOutputStream()) {
			stream.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static VoiceModel model(String id, String title, String language, String path,
			String license) {
		return new VoiceModel(id, title, language,
				"https://huggingface.co/rhasspy/piper-voices/tree/main/" + path,
				"https://huggingface.co/rhasspy/piper-voices/blob/main/" + path + "/MODEL_CARD",
				license, ENGINE_URL);
	}

	/**
	 * Uses the class name when the exception has no message.
	 */
	private static String message(Exception ex) {
		return ChatMessage.clean(ex.getMessage() == null ? ex.getClass().getSimpleName()
				: ex.getMessage(), 140);
	}
}
