/*
 * Keeps an in-memory, append-only log of received chat messages that are not simulated, numbered
 * with consecutive ids starting at 1. Every method holds the instance lock. Readers get immutable
 * copies through snapshot, recent and since, and look up single entries by id through find.
 * clear() empties the log and increments revision, which counts clears.
 */
package dev.galrator.floatnote;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

final class ChatHistory {
    record Entry(
            long id,
            long receivedAt,
            Platform platform,
            String channel,
            String user,
            String text,
            boolean simulated,
            MessagePriority priority,
            List<ChatPart> parts,
            ChatEventKind eventKind
    ) {
        /**
         * The compact constructor runs for every delegating constructor, so no entry ever holds a
         * null eventKind.
         */
        Entry {
            if (eventKind == null) eventKind = ChatEventKind.NONE;
        }

        Entry(long id, long receivedAt, Platform platform, String channel, String user, String text,
              boolean simulated, MessagePriority priority, List<ChatPart> parts) {
            this(id, receivedAt, platform, channel, user, text, simulated, priority, parts, ChatEventKind.NONE);
        }

        Entry(long receivedAt, Platform platform, String channel, String user, String text,
              boolean simulated, MessagePriority priority, List<ChatPart> parts) {
            // Constructors without an id use 0, which find() never matches because it rejects ids
            // of 0 or below.
            this(0L, receivedAt, platform, channel, user, text, simulated, priority, parts);
        }

        Entry(long receivedAt, Platform platform, String channel, String user, String text,
              boolean simulated, MessagePriority priority, List<ChatPart> parts, ChatEventKind eventKind) {
            this(0L, receivedAt, platform, channel, user, text, simulated, priority, parts, eventKind);
        }

        ChatMessage message() {
            return new ChatMessage(platform, user, text, false, parts, channel, priority, eventKind);
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private long revision;
    private long nextId = 1L;

    synchronized void add(ChatMessage message, long receivedAt) {
        // Simulated messages are dropped, which is why stored entries always carry simulated as
        // false.
        if (message.simulated()) return;
        entries.add(new Entry(nextId++, receivedAt, message.platform(), message.channel(), message.user(),
                message.text(), false, message.priority(), message.parts(), message.eventKind()));
    }

    synchronized Optional<Entry> find(long id) {
        if (id <= 0L || entries.isEmpty()) return Optional.empty();
        // Ids are consecutive, so the offset from the first entry gives the list index
        long index = id - entries.get(0).id();
        // Example: if the first entry has id 5, id 7 maps to index 2, while ids below 5 or past
        // the end give an empty result.
        if (index < 0L || index >= entries.size()) return Optional.empty();
        Entry entry = entries.get((int) index);
        // The id is compared again before returning, so a lookup never hands back an entry with a
        // different id.
        return entry.id() == id ? Optional.of(entry) : Optional.empty();
    }

    synchronized void clear() {
        entries.clear();
        // nextId is not reset, so ids keep increasing and stay unique across clears.
        revision++;
    }

    synchronized long revision() { return revision; }

    synchronized int size() { return entries.size(); }

    synchronized List<Entry> snapshot() { return List.copyOf(entries); }

    synchronized List<Entry> recent(int limit) {
        // A limit below 1 is treated as 1. With 10 entries and a limit of 3, this returns indices
        // 7 to 9, and a limit larger than the size returns everything.
        return List.copyOf(entries.subList(Math.max(0, entries.size() - Math.max(1, limit)), entries.size()));
    }

    synchronized List<Entry> since(int index) {
        // The index is clamped into 0..size, so a negative index returns all entries and an index
        // past the end returns an empty list.
        return List.copyOf(entries.subList(Math.max(0, Math.min(index, entries.size())), entries.size()));
    }
}
