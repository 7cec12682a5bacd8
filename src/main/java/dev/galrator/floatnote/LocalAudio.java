/*
 * Plays user WAV or MP3 files from the sound folder on daemon threads, decoding them to 16-bit
 * little-endian PCM and streaming that to Java Sound lines. All instances share static state: a
 * counter that caps concurrent playbacks at 12, the set of open lines, a generation number that
 * stop() bumps to end every earlier playback, per-file volumes set by configure, and per-file
 * status text. start checks the file and returns a Playback handle; its thread feeds decode's
 * chunks through a Sink that opens a line on the first chunk, scales the volume and writes.
 */
package dev.galrator.floatnote;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.DoubleSupplier;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

final class LocalAudio {
    private static final AtomicInteger active = new AtomicInteger();
    private static final Set<SourceDataLine> lines = ConcurrentHashMap.newKeySet();
    /**
     * Each playback stores this value when it starts and stops as soon as the current value
     * differs.
     */
    private static volatile long generation;
    /**
     * Replaced as a whole by configure and read without locking, so the volatile write publishes
     * the new map to audio threads.
     */
    private static volatile Map<String, Double> volumes = Map.of();
    private static final Map<String, String> status = new ConcurrentHashMap<>();

    static void configure(Map<String, Double> savedVolumes) {
        // Copies the given map, so later changes by the caller do not reach playback.
        volumes = savedVolumes == null ? Map.of() : new HashMap<>(savedVolumes);
    }

    static String fileName(String requested) {
        String wav = CustomEffects.fileName(requested, ".wav");
        // Tries the .wav check first, then .mp3; an empty result means neither accepted the name.
        return wav.isEmpty() ? CustomEffects.fileName(requested, ".mp3") : wav;
    }

    static String status(String requestedFileName) {
        return status.getOrDefault(requestedFileName, "Sin reproducir");
    }

    static void stop() {
        // The generation is bumped before lines are closed, so threads blocked in write see the
        // mismatch and exit their loops.
        generation++;
        for (SourceDataLine line : lines) {
            line.stop();
            line.flush();
            line.close();
        }
        lines.clear();
    }

    interface Sink {
        /**
         * Receives data valid up to length bytes; returning false ends decoding early. The WAV
         * path reuses one buffer, so the sink must be done with it before returning.
         */
        boolean accept(AudioFormat format, byte[] data, int length) throws Exception;
    }

    static final class Playback {
        volatile boolean cancelled;
        volatile boolean finished;
        volatile SourceDataLine line;

        /**
         * Cancels only this playback and closes its line if one has been opened.
         */
        void stop() {
            cancelled = true;
            SourceDataLine current = line;
            if (current != null) {
                current.stop();
                current.flush();
                current.close();
            }
        }
    }

    static boolean play(String name, double volume) {
        return start(name, volume) != null;
    }

    static Playback start(String name, double volume) {
        return start(name, volume, () -> 1D);
    }

    static Playback start(String name, double volume, DoubleSupplier dynamicGain) {
        if (fileName(name).isEmpty() || !Double.isFinite(volume) || volume <= 0) return null;
        Path file = CustomEffects.soundFolder().resolve(name);
        try {
            // NOFOLLOW_LINKS means a symbolic link does not count as a regular file and is
            // rejected.
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || !FileLimits.accepts(Files.size(file))) return null;
        } catch (IOException e) {
            return null;
        }
        // Incrementing before the check reserves a slot atomically; the thirteenth concurrent call
        // undoes its increment and gets null.
        if (active.incrementAndGet() > 12) {
            active.decrementAndGet();
            return null;
        }
        Playback playback = new Playback();
        long session = generation;
        // Requested volume times the saved per-file volume, kept between 0 and 1; for example 0.8
        // × 0.5 = 0.4, and 2.0 × 1 becomes 1.
        double channelVolume = Math.max(0, Math.min(1, volume
                * volumes.getOrDefault(name, 1D)));
        status.put(name, "Cargando");
        Thread thread = new Thread(() -> {
            // A one-element array lets the lambda store the line that is opened later.
            SourceDataLine[] outputLine = new SourceDataLine[1];
            try {
                decode(file, (format, data, length) -> {
                    if (session != generation || playback.cancelled) return false;
                    // The line is opened on the first chunk because only then is the audio format
                    // known.
                    if (outputLine[0] == null) {
                        SourceDataLine audioOutput = AudioSystem.getSourceDataLine(format);
                        outputLine[0] = audioOutput;
                        playback.line = audioOutput;
                        audioOutput.open(format, 32768);
                        lines.add(audioOutput);
                        // Checked again after the line is added, because a stop() between open and
                        // add would have cleared the set without closing this line; returning
                        // false lets the finally block close it.
                        if (session != generation || playback.cancelled) return false;
                        audioOutput.start();
                        status.put(name, "Reproduciendo");
                    }
                    // The gain supplier is read again for each chunk, so volume can change during
                    // playback.
                    scale(data, length, channelVolume * Math.max(0, Math.min(1, dynamicGain.getAsDouble())));
                    int written = 0;
                    while (written < length && session == generation && !playback.cancelled) {
                        int result = outputLine[0].write(data, written, length - written);
                        // A write that returns 0 or less ends playback.
                        if (result <= 0) return false;
                        written += result;
                    }
                    return session == generation && !playback.cancelled;
                });
                // The line is drained only on a natural end, so buffered audio finishes playing
                // but a stopped playback ends at once.
                if (outputLine[0] != null && session == generation && !playback.cancelled) outputLine[0].drain();
                status.put(name, session == generation && !playback.cancelled ? "Listo" : "Detenido");
            } catch (Exception e) {
                status.put(name, session == generation && !playback.cancelled ? "No se pudo reproducir el audio" : "Detenido");
                if (session == generation && !playback.cancelled) FloatNoteClient.LOGGER.warn("No se pudo reproducir el audio: {}", name, e);
            } finally {
                if (outputLine[0] != null) {
                    lines.remove(outputLine[0]);
                    outputLine[0].stop();
                    outputLine[0].close();
                }
                playback.finished = true;
                // The slot is released on every exit path, including failures.
                active.decrementAndGet();
                // The status map is kept small by clearing all entries once it holds more than
                // 256.
                if (status.size() > 256) status.clear();
            }
        }, "Chats3D-Audio");
        thread.setDaemon(true);
        thread.start();
        return playback;
    }

    /**
     * Chooses the decoder by file extension: JLayer reads .mp3 frame by frame, and Java Sound
     * reads anything else and converts it.
     */
    static void decode(Path file, Sink sink) throws Exception {
        if (!FileLimits.accepts(Files.size(file)))
            throw new IOException("El archivo supera el límite configurado");
        if (file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".mp3")) {
            try (InputStream input = withoutId3(Files.newInputStream(file))) {
                Bitstream bits = new Bitstream(input);
                Decoder decoder = new Decoder();
                int frames = 0;
                try {
                    Header header;
                    while ((header = bits.readFrame()) != null) {
                        SampleBuffer samples = (SampleBuffer) decoder.decodeFrame(header, bits);
                        // The format is built again for each frame from that frame's sample rate
                        // and channel count.
                        AudioFormat format = new AudioFormat(samples.getSampleFrequency(), 16, samples.getChannelCount(), true, false);
                        short[] values = samples.getBuffer();
                        byte[] pcm = new byte[samples.getBufferLength() * 2];
                        for (int i=0; i<samples.getBufferLength(); i++) {
                            // Little-endian order, low byte first; for example 0x1234 is stored as
                            // 0x34, 0x12.
                            pcm[i*2] = (byte)values[i];
                            pcm[i*2+1] = (byte)(values[i] >> 8);
                        }
                        bits.closeFrame();
                        frames++;
                        if (!sink.accept(format, pcm, pcm.length)) return;
                    }
                } finally {
                    bits.close();
                }
                // Reached only after the stream is read to its end, so a stream with no frames is
                // treated as an error.
                if (frames == 0) throw new IOException("MP3 sin fotogramas de audio");
            }
            return;
        }
        try (AudioInputStream source = AudioSystem.getAudioInputStream(file.toFile())) {
            AudioFormat input = source.getFormat();
            // Only mono or stereo at 8 to 192 kHz is accepted.
            if (input.getChannels() < 1 || input.getChannels() > 2
                    || input.getSampleRate() < 8000 || input.getSampleRate() > 192000)
                throw new IOException("Formato WAV no compatible");
            AudioFormat format = new AudioFormat(input.getSampleRate(), 16, input.getChannels(), true, false);
            try (AudioInputStream pcm = AudioSystem.getAudioInputStream(format, source)) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = pcm.read(buffer)) != -1) {
                    if (read > 0 && !sink.accept(format, buffer, read)) return;
                }
            }
        }
    }

    /**
     * Reads up to 10 bytes; if they start an ID3 tag, the tag body is skipped, otherwise the bytes
     * are pushed back. On failure the stream is closed before the error is rethrown.
     */
    static InputStream withoutId3(InputStream raw) throws IOException {
        PushbackInputStream input = new PushbackInputStream(new BufferedInputStream(raw), 10);
        try {
            byte[] header = input.readNBytes(10);
            // A file shorter than 10 bytes is not a tag, and its bytes are pushed back unchanged.
            if (header.length == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
                // ID3v2 tag size is a synchsafe integer (7 bits per byte)
                long size = 0;
                for (int i=6; i<10; i++) {
                    if ((header[i] & 0x80) != 0) throw new IOException("Etiqueta ID3 inválida");
                    // Each byte adds 7 bits; for example 00 00 02 01 gives (2 << 7) | 1 = 257
                    // bytes to skip after the 10-byte header.
                    size = (size << 7) | header[i];
                }
                if (size > FileLimits.bytes())
                    throw new IOException("Etiqueta ID3 demasiado grande");
                input.skipNBytes(size);
            } else input.unread(header);
            return input;
        } catch (IOException e) {
            input.close();
            throw e;
        }
    }

    /**
     * Scales 16-bit little-endian samples in place, and a trailing odd byte is left as it is. For
     * example bytes 0x10, 0x27 are 10000; at volume 0.5 that becomes 5000, stored as 0x88, 0x13.
     */
    static void scale(byte[] pcm, int length, double volume) {
        for (int i=0; i+1<length; i += 2) {
            // The low byte is masked to avoid sign extension, while the high byte keeps the sign.
            int sample = (short)(pcm[i] & 255 | pcm[i+1] << 8);
            sample = (int)Math.round(sample * volume);
            pcm[i] = (byte)sample;
            pcm[i+1] = (byte)(sample >> 8);
        }
    }

}
