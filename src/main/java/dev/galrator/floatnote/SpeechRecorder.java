/*
 * Records push-to-talk microphone audio on a background daemon thread and hands it back as WAV
 * bytes, or hands back an error message. start launches a capture, finish asks it to stop and
 * deliver what it has, and close cancels it so nothing is delivered. Each attempt is a Capture
 * object whose volatile flags are written by the caller's thread and polled by the recording
 * thread. current points at the active capture and is cleared by close or by the recording thread
 * when it ends. Microphone lines are closed on short-lived daemon threads so callers of finish and
 * close do not wait on the close.
 */
package dev.galrator.floatnote;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

final class SpeechRecorder implements AutoCloseable {
    interface LineFactory { TargetDataLine create(AudioFormat format) throws Exception; }

    /**
     * One recording attempt. The recording thread sets line once the factory returns it, and
     * finish or close set the flags from other threads; volatile makes those writes visible to the
     * read loop.
     */
    private static final class Capture {
        final long id;
        final long started = System.currentTimeMillis();
        volatile TargetDataLine line;
        volatile boolean finishRequested;
        volatile boolean cancelled;

        Capture(long id) {
            this.id = id;
        }
    }

    private final LineFactory factory;
    private volatile Capture current;
    /**
     * Counter for capture ids, changed only inside synchronized start.
     */
    private long sequence;

    SpeechRecorder() {
        this(AudioSystem::getTargetDataLine);
    }

    /**
     * The factory supplies the capture line; the no-argument constructor uses
     * AudioSystem::getTargetDataLine.
     */
    SpeechRecorder(LineFactory factory) {
        this.factory = factory;
    }

    boolean recording() {
        // current is read once into a local so the null check and both flag checks refer to the
        // same capture.
        Capture capture = current;
        return capture != null && !capture.finishRequested && !capture.cancelled;
    }

    long seconds() {
        // Whole seconds since the capture began, truncated, so 2.9 s gives 2; 0 whenever no
        // capture is actively recording.
        Capture capture = current;
        return capture == null || capture.finishRequested || capture.cancelled ? 0
                : Math.max(0, (System.currentTimeMillis() - capture.started) / 1000);
    }

    synchronized void start(int maximumSeconds,
                            Consumer<byte[]> completed,
                            Consumer<String> failed) {
        // A capture that is still recording is left alone, so repeated presses do not start a
        // second thread.
        if (recording()) return;
        Capture previous = current;
        // A previous capture that is not finishing is marked cancelled, so its thread delivers
        // nothing, and its line is closed.
        if (previous != null && !previous.finishRequested) {
            previous.cancelled = true;
            closeAsync(previous);
        }
        Capture capture = new Capture(++sequence);
        // current is set before the thread starts, so recording() is already true when start
        // returns.
        current = capture;

        Thread thread = new Thread(
            () -> record(capture, maximumSeconds, completed, failed),
            "floatnote-push-to-talk");
        thread.setDaemon(true);
        thread.start();
    }

    private void record(Capture capture,
                        int maximumSeconds,
                        Consumer<byte[]> completed,
                        Consumer<String> failed) {
        // 16 kHz, 16-bit, mono, signed little-endian PCM is 2 bytes per frame and 32,000 bytes per
        // second, which the byte limit and frame count below rely on.
        AudioFormat format = new AudioFormat(16_000f, 16, 1, true, false);
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        TargetDataLine line = null;
        Exception failure = null;
        try {
            line = factory.create(format);
            capture.line = line;
            // closeAsync finds no line if it ran before line was published, so these checks catch
            // a stop requested during create or open and let finally close the line.
            if (capture.cancelled || capture.finishRequested) return;
            line.open(format, 4_096);
            if (capture.cancelled || capture.finishRequested) return;
            line.start();
            byte[] buffer = new byte[2_048];
            // The requested length is clamped to 3–60 seconds; 10 gives 320,000 bytes and 100
            // gives 1,920,000.
            int maximum = 32_000 * Math.max(3, Math.min(60, maximumSeconds));
            while (!capture.finishRequested && !capture.cancelled
                    && audio.size() < maximum) {
                // Each read is capped at the bytes still allowed, so the buffer never exceeds
                // maximum.
                int read = line.read(buffer, 0,
                                     Math.min(buffer.length,
                                              maximum - audio.size()));
                if (read <= 0) break;
                audio.write(buffer, 0, read);
            }
        } catch (Exception error) {
            failure = error;
        } finally {
            // Closing here also covers the early returns and the case where the byte limit ended
            // the loop.
            if (line != null) closeLine(line);
            boolean deliver;
            // Synchronized with start, finish and close so the cancel check and the clearing of
            // current agree; current is cleared only if it still holds this capture, so a newer
            // capture is kept.
            synchronized (this) {
                deliver = !capture.cancelled;
                if (current == capture) current = null;
            }
            if (deliver) {
                // 1,600 bytes is 800 samples, 50 ms at this format; enough audio is delivered even
                // if an exception ended the recording. Callbacks run on the recording thread.
                if (audio.size() > 1_600) {
                    try {
                        byte[] pcm = audio.toByteArray();
                        ByteArrayOutputStream wav = new ByteArrayOutputStream();
                        try (AudioInputStream stream = new AudioInputStream(
                                new ByteArrayInputStream(pcm),
                                format, pcm.length / 2)) {
                            AudioSystem.write(stream, AudioFileFormat.Type.WAVE, wav);
                        }
                        completed.accept(wav.toByteArray());
                    } catch (Exception error) {
                        failed.accept("No se pudo preparar el audio grabado");
                    }
                } else if (failure != null && !capture.finishRequested) {
                    failed.accept("No se pudo grabar el micrófono: "
                        + failure.getClass().getSimpleName());
                } else {
                    failed.accept("La grabación es demasiado corta");
                }
            }
        }
    }

    synchronized void finish() {
        // current stays set until the recording thread's finally clears it, but recording() is
        // already false, so start can begin a new capture.
        Capture capture = current;
        if (capture == null) return;
        capture.finishRequested = true;
        closeAsync(capture);
    }

    @Override
    public synchronized void close() {
        // current is cleared at once and both flags are set, so the read loop exits and the
        // recording thread delivers nothing.
        Capture capture = current;
        current = null;
        if (capture != null) {
            capture.cancelled = true;
            capture.finishRequested = true;
            closeAsync(capture);
        }
    }

    private static void closeAsync(Capture capture) {
        Thread closer = new Thread(() -> {
            // If the recording thread has not yet published a line, nothing is closed here; its
            // flag checks and finally close it later.
            TargetDataLine line = capture.line;
            if (line != null) closeLine(line);
        }, "floatnote-microphone-close");
        closer.setDaemon(true);
        closer.start();
    }

    private static void closeLine(TargetDataLine line) {
        // Exceptions from close are discarded at both call sites.
        try { line.close(); } catch (Exception ignored) {}
    }
}
