/*
 * Decodes local images on a background thread and caches their frames by source string, returning
 * the frame to show for a given age. The first request for a source queues a decode and returns
 * null until the result arrives. A failed decode is cached as an empty list, so that source keeps
 * returning null without being retried. retain drops entries that are not in a given set, and
 * close stops the worker and empties the cache.
 */
package dev.galrator.floatnote;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class TimelineImages implements AutoCloseable {
    private final Map<String, List<MediaImageCodec.Frame>> cache
            = new ConcurrentHashMap<>();
    private final Set<String> loading = ConcurrentHashMap.newKeySet();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Chats3D-TimelineImages");
        thread.setDaemon(true); return thread;
    });
    private volatile boolean closed;

    BufferedImage frame(String source, long age) {
        if (!source.startsWith("local:") || !MediaSource.valid(source)) return null;
        List<MediaImageCodec.Frame> frames = cache.get(source);
        if (frames == null) {
            // New work starts only while fewer than eight sources are loading or cached combined.
            // loading.add lets only one request per source queue a decode.
            if (loading.size() + cache.size() < 8 && loading.add(source)) {
                worker.execute(() -> {
                    try {
                        Path root = ChatMedia.folder().toRealPath();
                        // substring(6) strips the "local:" prefix. The resolved path is rejected
                        // if it is a symbolic link or if its real location lies outside the media
                        // folder.
                        Path path = root.resolve(source.substring(6));
                        if (Files.isSymbolicLink(path) || !path.toRealPath().startsWith(root))
                            throw new IOException();
                        List<MediaImageCodec.Frame> result = MediaImageCodec.decode(path, 256, 60);
                        if (!closed) cache.put(source, result);
                    } catch (Exception ignored) {
                        if (!closed) cache.put(source, List.of()); // remember the failure so it is not decoded again
                    } finally { loading.remove(source); }
                });
                return null;
            }
            return null;
        }
        if (frames.isEmpty()) return null;
        int total = frames.stream().mapToInt(MediaImageCodec.Frame::delay).sum();
        // Frames cycle by their delays. With delays of 100, 100 and 200, an age of 950 leaves 150,
        // which selects the second frame. A total of 0 is treated as 1, so every age then falls
        // through to the first frame.
        long time = Math.floorMod(age, Math.max(1, total));
        for (MediaImageCodec.Frame frame : frames) {
            if (time < frame.delay()) return frame.image();
            time -= frame.delay();
        }
        return frames.get(0).image();
    }

    void retain(Set<String> sources) {
        cache.keySet().removeIf(source -> !sources.contains(source));
    }
    @Override public void close() {
        closed = true; worker.shutdownNow(); cache.clear();
    }
}
