/*
 * Plays validated MP4 and WebM files from one folder by starting FFmpeg child processes: one
 * streams raw RGBA frames, and a second streams 16-bit stereo PCM once the first frame is shown.
 * Commands such as play, pause, resume, next and the JSON action dispatcher run under the object
 * lock; each one cancels the running Session before starting a new one on a daemon thread. Each
 * worker checks active() before it publishes, so a replaced session stops changing the shared
 * state. Readers get the newest frame from an atomic reference without locking. When a file ends,
 * the decoder's finally block advances the playlist or replays the file.
 */
package dev.galrator.floatnote;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.DoubleSupplier;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/** Bounded FFmpeg decoder and player for local catalog videos. */
final class VideoStudio implements AutoCloseable {

    /**
     * AUDIO_RATE is used both as FFmpeg's -ar value and as the AudioFormat sample rate, so the PCM
     * bytes match the line they are written to.
     */
    private static final int MAX_PLAYLIST = 128, AUDIO_RATE = 48_000;
    /**
     * The 256 MiB ceiling is checked both in resolve and in the catalog filter.
     */
    private static final long MAX_FILE = 256L * 1024 * 1024;
    /**
     * Stored absolute and normalized because resolve requires each candidate's parent to equal
     * this exact path.
     */
    private final Path folder;

    /**
     * A frame with a null image and a new revision tells readers to clear the picture; readers can
     * spot any change by comparing revisions.
     */
    record Frame(BufferedImage image, long revision) { }
    private final AtomicReference<Frame> latest = new AtomicReference<>(new Frame(null, 0));
    private final AtomicLong revisions = new AtomicLong();
    private volatile VideoOptions options = new VideoOptions();
    private volatile DoubleSupplier gainSupplier = () -> 1;
    private volatile Session session;
    private volatile String status = "Stopped", error = "", current = "";
    private volatile double position;
    /**
     * The queue holds bare filenames that already passed resolve; a queueIndex of -1 means the
     * current file is not in the queue, so reaching its end does not advance.
     */
    private List<String> queue = new ArrayList<>();
    private int queueIndex = -1;
    private boolean queueLoop;
    /**
     * Incremented by both cancelSession and start, so each new Session gets a larger number than
     * any earlier one.
     */
    private long generation;
    private boolean closed;

    private static final class Session {
        final long generation; final Path file; final VideoOptions options;
        /**
         * offset is the start position in seconds, passed to FFmpeg as -ss. The process and line
         * fields are volatile because worker threads set them while cancelSession reads them from
         * another thread.
         */
        final double offset; final boolean preview; volatile Process video, audio;
        volatile SourceDataLine line; volatile boolean cancelled;
        /**
         * A firstFrameNano of zero means no frame has been read yet; the first frame sets the
         * wall-clock base for pacing.
         */
        volatile long firstFrameNano; volatile String decodeError = "";
        volatile int frameCount;
        Session(long generation, Path file, VideoOptions options, double offset, boolean preview) {
            this.generation = generation; this.file = file; this.options = options;
            this.offset = offset; this.preview = preview;
        }
    }

    VideoStudio(Path mediaFolder) { folder = mediaFolder.toAbsolutePath().normalize(); }

    /**
     * A null argument falls back to default options, and clamp runs before the options are
     * published. Disabling the player also stops any running session.
     */
    synchronized void configure(VideoOptions value) {
        VideoOptions next = value == null ? new VideoOptions() : value.copy();
        next.clamp(); options = next;
        if (!next.enabled) stop();
    }

    /**
     * A null supplier resets the extra gain to a constant 1.
     */
    void gainSupplier(DoubleSupplier supplier) { gainSupplier = supplier == null ? () -> 1 : supplier; }

    /**
     * resolve failures become the error text through fail. queueIndex becomes the file's queue
     * position, or -1 if it is not listed, which decides whether the end of the file advances the
     * playlist.
     */
    synchronized String play(String name) {
        try {
            Path file = resolve(name); if (!options.enabled) return fail("Enable the local video player first");
            if (closed) return fail("Video player is closed");
            queueIndex = queue.indexOf(file.getFileName().toString()); start(file, 0, false); return "Loading";
        } catch (Exception invalid) { return fail(invalid.getMessage()); }
    }

    /**
     * Uses the same checks as play but leaves queueIndex alone; the session publishes one frame
     * and then ends as Paused.
     */
    synchronized String prepare(String name) {
        try {
            Path file = resolve(name); if (!options.enabled) return fail("Enable the local video player first");
            if (closed) return fail("Video player is closed"); start(file, 0, true); return "Preparing preview";
        } catch (Exception invalid) { return fail(invalid.getMessage()); }
    }

    /**
     * position keeps the time of the last published frame, so resume restarts FFmpeg at that
     * offset.
     */
    synchronized String pause() {
        if (session == null) return status; cancelSession(); status = "Paused"; return status;
    }

    /**
     * Works only from Paused with a known file. The name is resolved again, so a file that has
     * since vanished or grown too large fails instead of playing.
     */
    synchronized String resume() {
        if (!status.equals("Paused") || current.isBlank()) return status;
        try { if (!options.enabled) return fail("Enable the local video player first");
            start(resolve(current), position, false); return "Loading";
        } catch (Exception invalid) { return fail(invalid.getMessage()); }
    }

    /**
     * Publishes an empty frame with a fresh revision so readers clear the display.
     */
    synchronized String stop() {
        cancelSession(); position = 0; status = "Stopped";
        latest.set(new Frame(null, revisions.incrementAndGet())); return status;
    }

    /**
     * Example: with 3 queued files and queueIndex 2, next becomes 3, which is not less than 3. If
     * neither loop flag is set, playback stops as Finished; otherwise it wraps to 0. queueIndex is
     * set after play, so a failed play still moves the index.
     */
    synchronized String next() {
        if (queue.isEmpty()) return fail("The video playlist is empty");
        int next = queueIndex + 1;
        if (next >= queue.size()) { if (!queueLoop && !options.loop) { stop(); status = "Finished"; return status; } next = 0; }
        String result = play(queue.get(next)); queueIndex = next; return result;
    }

    /**
     * Without an explicit flag, the playlist loops according to the options' loop setting.
     */
    synchronized String playlist(List<String> names) { return playlist(names, options.loop); }

    /**
     * Every name must resolve, or the whole list is rejected and the old queue kept; a null list
     * gets the same size message. queueIndex is then relinked to the current file, or -1 if it is
     * absent.
     */
    synchronized String playlist(List<String> names, boolean loop) {
        try {
            if (names == null || names.size() > MAX_PLAYLIST) throw new IOException("Maximum 128 playlist files");
            List<String> valid = new ArrayList<>(); for (String name : names) valid.add(resolve(name).getFileName().toString());
            queue = valid; queueLoop = loop; queueIndex = queue.indexOf(current); return "Playlist saved";
        } catch (Exception invalid) { return fail(invalid.getMessage()); }
    }

    /**
     * Runs without the lock. It lists up to 256 valid names of regular files within the size
     * limit, sorted case-insensitively; files whose size cannot be read are skipped.
     */
    List<String> catalog() {
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(p -> validName(p.getFileName().toString()))
                    .filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))
                    .filter(p -> { try { return Files.size(p) <= MAX_FILE; } catch (IOException bad) { return false; } })
                    .map(p -> p.getFileName().toString()).sorted(String.CASE_INSENSITIVE_ORDER).limit(256).toList();
        } catch (IOException bad) { error = "Cannot read the video folder"; return List.of(); }
    }

    /**
     * Lock-free read, safe to call from a render thread at any rate.
     */
    Frame frame() { return latest.get(); }

    /**
     * bufferBytes assumes three frames plus a 64 KiB pipe buffer, computed in long to avoid int
     * overflow. At 640×360 that is 640·360·4·3 + 65,536 = 2,830,336.
     */
    synchronized JsonObject snapshot() {
        JsonObject out = new JsonObject(); out.add("options", StageTimeline.JSON.toJsonTree(options));
        out.add("files", StageTimeline.JSON.toJsonTree(catalog())); out.add("playlist", StageTimeline.JSON.toJsonTree(queue));
        out.addProperty("loop", queueLoop); out.addProperty("status", status); out.addProperty("error", error);
        out.addProperty("current", current); out.addProperty("positionSeconds", position);
        out.addProperty("revision", latest.get().revision()); out.addProperty("decoder", options.ffmpegExecutable);
        out.addProperty("folder", folder.toString()); out.addProperty("width", options.maxWidth);
        out.addProperty("height", options.maxHeight); out.addProperty("fps", options.fps);
        out.addProperty("bufferBytes", (long) options.maxWidth * options.maxHeight * 4L * 3 + 65_536);
        return out;
    }

    /**
     * Any exception thrown while dispatching, such as a missing name or files field, becomes the
     * same generic error. A missing loop key means false.
     */
    synchronized String action(String action, JsonObject input) {
        JsonObject data = input == null ? new JsonObject() : input;
        try { return switch (action) {
            case "video.scan" -> "Videos: " + catalog().size();
            case "video.play" -> play(data.get("name").getAsString());
            case "video.prepare" -> prepare(data.get("name").getAsString());
            case "video.pause" -> pause(); case "video.resume" -> resume(); case "video.stop" -> stop(); case "video.next" -> next();
            case "video.playlist" -> playlist(Arrays.asList(StageTimeline.JSON.fromJson(data.get("files"), String[].class)),
                    data.has("loop") && data.get("loop").getAsBoolean());
            default -> fail("Unknown video action"); };
        } catch (Exception invalid) { return fail("Invalid video action"); }
    }

    /**
     * A null message is replaced by a generic one; the stored text goes through
     * StageTimeline.clean with a limit of 240.
     */
    private String fail(String message) { error = StageTimeline.clean(message == null ? "Video operation failed" : message, 240); return "Error: " + error; }

    /**
     * Order matters: the name rule runs before any filesystem access. Symlinks are not followed,
     * the parent must be the folder itself, and the size must be between 1 byte and MAX_FILE.
     */
    private Path resolve(String name) throws IOException {
        if (!validName(name)) throw new IOException("Choose a local MP4 or WebM filename");
        Path file = folder.resolve(name).normalize();
        if (!file.getParent().equals(folder) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Video file not found");
        if (Files.size(file) > MAX_FILE) throw new IOException("Video exceeds the 256 MB limit");
        if (Files.size(file) == 0) throw new IOException("Video file is empty"); return file;
    }

    /**
     * Matching is case-insensitive on the extension, so clip.MP4 passes, while a/b.mp4, ../x.webm
     * and names with leading spaces fail.
     */
    static boolean validName(String name) {
        return name != null && !name.isBlank() && name.length() <= 160 && name.equals(name.trim()) && !name.contains("..")
                && !name.contains("/") && !name.contains("\\") && !name.contains(":") && name.codePoints().noneMatch(Character::isISOControl)
                && name.toLowerCase(Locale.ROOT).matches(".+\\.(mp4|webm)");
    }

    /**
     * The decoder path is checked before cancelling, so a bad executable setting leaves the
     * running session untouched. The blank frame is published before the thread starts, so no
     * frame from the old file remains.
     */
    private void start(Path file, double offset, boolean preview) throws IOException {
        executable(options.ffmpegExecutable); cancelSession(); position = Math.max(0, offset); current = file.getFileName().toString();
        error = ""; status = preview ? "Preparing preview" : "Loading";
        Session next = new Session(++generation, file, options.copy(), position, preview); session = next;
        latest.set(new Frame(null, revisions.incrementAndGet())); daemon("Chats3D-Video", () -> decode(next));
    }

    /**
     * Accepts only ffmpeg, ffmpeg.exe or ffmpeg-*.exe as the final name and returns the trimmed
     * text. Relative or bare names are not checked for existence here.
     */
    static String executable(String executable) throws IOException {
        if (executable == null || executable.isBlank() || executable.codePoints().anyMatch(Character::isISOControl)) throw new IOException("Choose the FFmpeg executable");
        String value = executable.trim(); Path path; try { path = Path.of(value); } catch (Exception bad) { throw new IOException("Invalid FFmpeg path"); }
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!name.equals("ffmpeg") && !name.equals("ffmpeg.exe") && !(name.startsWith("ffmpeg-") && name.endsWith(".exe")))
            throw new IOException("The decoder must be an FFmpeg executable");
        if (path.isAbsolute() && !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) throw new IOException("FFmpeg executable not found");
        return value;
    }

    /**
     * -re reads input at its native rate, and the offset is printed with a root-locale dot, as in
     * 12.500. The audio map 0:a:0? is optional, so a silent file yields no PCM instead of an
     * error. The video filter scales to fit and pads to exactly maxWidth by maxHeight, so every
     * frame is width·height·4 bytes.
     */
    static List<String> command(VideoOptions options, Path file, double offset, boolean audio) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(executable(options.ffmpegExecutable), "-hide_banner", "-loglevel", "error",
                "-nostdin", "-max_alloc", String.valueOf(64 * 1024 * 1024), "-threads", "2", "-filter_threads", "1"));
        cmd.addAll(List.of("-protocol_whitelist", "file,pipe", "-re"));
        if (offset > 0) cmd.addAll(List.of("-ss", String.format(Locale.ROOT, "%.3f", offset)));
        cmd.addAll(List.of("-i", file.toAbsolutePath().toString()));
        if (audio) cmd.addAll(List.of("-map", "0:a:0?", "-vn", "-sn", "-dn", "-ac", "2", "-ar", Integer.toString(AUDIO_RATE),
                "-f", "s16le", "-acodec", "pcm_s16le", "pipe:1"));
        else { String filter = "fps=" + options.fps + ",scale=" + options.maxWidth + ":" + options.maxHeight
                    + ":force_original_aspect_ratio=decrease,pad=" + options.maxWidth + ":" + options.maxHeight + ":(ow-iw)/2:(oh-ih)/2:color=black,setsar=1";
                cmd.addAll(List.of("-map", "0:v:0", "-an", "-sn", "-dn", "-vf", filter, "-f", "rawvideo", "-pix_fmt", "rgba", "-threads", "1", "pipe:1")); }
        return List.copyOf(cmd);
    }

    /**
     * A session is live only while it is uncancelled, still the current one, and the player is
     * open.
     */
    private boolean active(Session s) { return !s.cancelled && session == s && !closed; }

    private void decode(Session s) {
        boolean end = false;
        // The process is stored before the active check so a concurrent cancelSession can kill it.
        // If the start itself throws, s.video stays null and the catch reports FFmpeg as
        // unavailable.
        try { Process process = new ProcessBuilder(command(s.options, s.file, s.offset, false)).start(); s.video = process;
            if (!active(s)) { process.destroyForcibly(); return; } drainErrors(process, s);
            int width = s.options.maxWidth, height = s.options.maxHeight;
            // multiplyExact turns an oversized frame into an exception that the catch reports as
            // an error.
            byte[] rgba = new byte[Math.multiplyExact(Math.multiplyExact(width, height), 4)];
            try (InputStream input = new BufferedInputStream(process.getInputStream(), Math.min(rgba.length, 65_536))) {
                // A count of zero is a clean end at a frame boundary; any other short count means
                // a truncated frame.
                while (active(s)) { int count = readFrame(input, rgba); if (count == 0) { end = true; break; }
                    if (count != rgba.length) throw new IOException("Incomplete video frame");
                    // pace frames against the wall-clock time of the first frame
                    if (s.firstFrameNano == 0) s.firstFrameNano = System.nanoTime();
                    // Example: at 30 fps, frame 45 is due 1.5 s after the first. Sleeps last at
                    // most 20 ms, so a cancellation is noticed quickly.
                    long due = s.firstFrameNano + (long) (s.frameCount * (1_000_000_000.0 / s.options.fps));
                    while (active(s) && System.nanoTime() < due) TimeUnit.NANOSECONDS.sleep(Math.min(20_000_000, due - System.nanoTime()));
                    if (!active(s)) break; BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                    int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                    // Reorders the RGBA bytes into packed ARGB ints.
                    for (int p = 0, i = 0; p < pixels.length; p++, i += 4)
                        pixels[p] = ((rgba[i + 3] & 0xff) << 24) | ((rgba[i] & 0xff) << 16) | ((rgba[i + 1] & 0xff) << 8) | (rgba[i + 2] & 0xff);
                    // The check is repeated under the lock so a session cancelled during
                    // conversion cannot publish. position uses the count before the increment:
                    // with offset 10 and frame 60 at 30 fps it is 12.0.
                    synchronized (this) { if (!active(s)) break; latest.set(new Frame(image, revisions.incrementAndGet()));
                        position = s.offset + (double) s.frameCount / s.options.fps; s.frameCount++; status = s.preview ? "Paused" : "Playing"; }
                    // A preview cancels itself after its single frame.
                    if (s.preview) { s.cancelled = true; process.destroyForcibly(); break; }
                    // Audio starts once, after the first frame, so sound does not run ahead of a
                    // slow video start.
                    if (s.frameCount == 1 && s.options.audio) daemon("Chats3D-VideoAudio", () -> audio(s)); }
            } if (end && active(s)) { if (!process.waitFor(3, TimeUnit.SECONDS)) process.destroyForcibly();
                if (s.frameCount == 0 || process.isAlive() || process.exitValue() != 0)
                    throw new IOException(s.decodeError.isBlank() ? "FFmpeg could not decode this video" : s.decodeError); }
        } catch (Exception invalid) { synchronized (this) { if (active(s)) { error = s.video == null ? "FFmpeg unavailable. Choose its executable in Video settings."
                    : StageTimeline.clean(invalid.getMessage(), 240); status = "Error"; } }
        } finally { closeProcess(s.video); closeProcess(s.audio); closeLine(s.line); synchronized (this) { if (session == s) { session = null;
            // A completed preview shows Paused at its offset; a natural end becomes Finished.
            if (s.preview && s.frameCount > 0) { status = "Paused"; position = s.offset; } else if (end && !s.cancelled && !status.equals("Error")) { status = "Finished";
            // next and play run here on the decoder thread, under the lock, and start the
            // following session.
            if (!queue.isEmpty() && queueIndex >= 0) next(); else if (options.loop && !closed) play(current); } } } }
    }

    private void audio(Session s) {
        Process process = null; SourceDataLine line = null;
        try { process = new ProcessBuilder(command(s.options, s.file, s.offset, true)).start(); s.audio = process;
            if (!active(s)) { process.destroyForcibly(); return; } drainErrors(process, s);
            AudioFormat format = new AudioFormat(AUDIO_RATE, 16, 2, true, false); byte[] buffer = new byte[8_192];
            try (InputStream input = process.getInputStream()) { int count;
                while (active(s) && (count = input.readNBytes(buffer, 0, buffer.length)) > 0) { count -= count % 4; if (count == 0) continue;
                    // The line opens lazily, so a file without audio never opens one.
                    if (line == null) { line = AudioSystem.getSourceDataLine(format); s.line = line; line.open(format, 32_768); line.start(); }
                    // Gain is recomputed for every 8 KiB chunk, so volume changes take effect
                    // within about 43 ms at 48 kHz stereo 16-bit.
                    double gain = StageTimeline.range(options.volume, 0, 1, 0) * StageTimeline.range(gainSupplier.getAsDouble(), 0, 1, 1);
                    // write may accept fewer bytes than offered, so the loop continues from the
                    // returned offset until the chunk is done or the session ends.
                    scaleAudio(buffer, count, gain); for (int offset = 0, written; offset < count && active(s); offset += Math.max(0, written)) {
                        written = line.write(buffer, offset, count - offset); if (written <= 0) break; } } if (line != null && active(s)) line.drain(); }
        } catch (Exception invalid) { if (active(s) && !s.decodeError.contains("does not contain any stream"))
                error = "Video audio unavailable: " + StageTimeline.clean(invalid.getMessage(), 120); }
        finally { closeProcess(process); closeLine(line); }
    }

    /**
     * Reads stderr to its end so FFmpeg cannot block on a full pipe, but keeps only the first 8
     * KiB as text for error messages.
     */
    private void drainErrors(Process process, Session s) {
        daemon("Chats3D-VideoLog", () -> { try (InputStream stream = process.getErrorStream()) {
            byte[] buffer = new byte[1_024]; int total = 0, count; StringBuilder text = new StringBuilder();
            while ((count = stream.read(buffer)) != -1) { if (total < 8_192) { int use = Math.min(count, 8_192 - total);
                    text.append(new String(buffer, 0, use, StandardCharsets.UTF_8)); total += use; } }
            if (!text.isEmpty()) s.decodeError = StageTimeline.clean(text.toString(), 240);
        } catch (IOException ignored) { } });
    }

    /**
     * Returns fewer bytes than requested only when the stream ends; a zero-length read just loops.
     */
    static int readFrame(InputStream input, byte[] bytes) throws IOException {
        int total = 0; while (total < bytes.length) { int n = input.read(bytes, total, bytes.length - total);
            if (n < 0) break; if (n == 0) continue; total += n; } return total;
    }

    /**
     * Reads signed little-endian 16-bit samples. Example: 1000 scaled by 0.5 gives 500, stored low
     * byte first.
     */
    static void scaleAudio(byte[] pcm, int length, double gain) {
        for (int i = 0; i + 1 < length; i += 2) { int value = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            int scaled = (int) Math.round(value * gain); pcm[i] = (byte) scaled; pcm[i + 1] = (byte) (scaled >> 8); }
    }

    /**
     * Clearing session and setting cancelled makes active() false for old workers before their
     * processes and line are closed.
     */
    private synchronized void cancelSession() {
        Session old = session; session = null; generation++; if (old != null) { old.cancelled = true;
            closeProcess(old.video); closeProcess(old.audio); closeLine(old.line); }
    }

    /**
     * Closing the pipes unblocks any worker still reading from them.
     */
    private static void closeProcess(Process process) {
        if (process == null) return; if (process.isAlive()) process.destroyForcibly();
        try { process.getInputStream().close(); } catch (IOException ignored) { }
        try { process.getOutputStream().close(); } catch (IOException ignored) { }
    }

    private static void closeLine(SourceDataLine line) { if (line != null) try { line.stop(); line.flush(); line.close(); } catch (Exception ignored) { } }
    private static void daemon(String name, Runnable task) { Thread thread = new Thread(task, name); thread.setDaemon(true); thread.start(); }
    /**
     * Sets closed first, so active() is false for every worker before stop cancels the session.
     */
    @Override public synchronized void close() { closed = true; stop(); }
}
