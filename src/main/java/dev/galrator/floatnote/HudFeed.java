/*
 * Keeps recent chat messages in arrival order with their birth times, for display on the HUD. add
 * caps the queue, prune drops expired entries from the front, and active combines the two into an
 * immutable snapshot.
 */
package dev.galrator.floatnote;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

final class HudFeed {
    record Entry(ChatMessage message, long born) {}

    private final ArrayDeque<Entry> entries = new ArrayDeque<>();

    void add(ChatMessage message, long now, int maxMessages) {
        if (message == null) return;
        entries.addLast(new Entry(message, now));
        while (entries.size() > Math.max(1, maxMessages)) entries.removeFirst();
    }

    void prune(long now, int durationSeconds) {
        // Zero or negative seconds count as one, so an entry lives at least 1000 ms.
        long lifetime = Math.max(1, durationSeconds) * 1000L;
        // Pruning stops at the first unexpired entry, which relies on entries being added with
        // non-decreasing times.
        while (!entries.isEmpty() && now - entries.peekFirst().born() >= lifetime) {
            entries.removeFirst();
        }
    }

    List<Entry> active(long now, int durationSeconds, int maxMessages) {
        prune(now, durationSeconds);
        List<Entry> copy = new ArrayList<>(entries);
        // Keeps only the newest maxMessages entries, in case the cap is now smaller than the one
        // used when they were added.
        int start = Math.max(0, copy.size() - Math.max(1, maxMessages));
        return List.copyOf(copy.subList(start, copy.size()));
    }

    void clear() {
        entries.clear();
    }
}
