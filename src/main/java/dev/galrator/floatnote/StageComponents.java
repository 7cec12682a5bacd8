/*
 * Defines configurable overlay components and draws each as a StageView of pixel-positioned
 * rectangles and text labels. validate repairs fields in place using StageTimeline helpers and
 * throws for what it cannot repair; copy makes a separate instance through a JSON round trip.
 * Countdown state is remainingMillis plus startedAt, and remaining, countdown and view all work
 * from a caller-supplied worldNow millisecond value rather than the system clock. views draws only
 * enabled components.
 */
package dev.galrator.floatnote;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Overlay components such as scoreboards, countdowns, calendars, albums and boards. */
final class StageComponents {
    static final int MAX_COMPONENTS = 32;

    static final class Component {
        String id = "";
        String name = "New component";
        String type = "BOARD";
        String timezone = "UTC";
        boolean enabled = true;
        boolean running;
        int width = 320, height = 180;
        int background = 0xE6192034, foreground = 0xFFF0F4FF, accent = 0xFF76CEFF;
        double durationSeconds = 300.0, slideSeconds = 8.0;
        /**
         * remainingMillis is the time left as of startedAt; while running, elapsed time since
         * startedAt is subtracted from it.
         */
        long startedAt, remainingMillis = 300_000L;
        List<Entry> entries = new ArrayList<>();
        List<String> images = new ArrayList<>();

        /**
         * Mutates in place before it may throw, so a rejected component can be left partly
         * cleaned. It throws for blank id or name, unknown type, more than 64 entries or images,
         * null entries, non-ISO calendar dates, and images that media rejects.
         */
        void validate() {
            id = StageTimeline.identifier(id);
            name = StageTimeline.clean(name, 80);
            if (id.isBlank() || name.isBlank())
                throw new IllegalArgumentException("Component needs an ID and a name");
            // Type names are matched exactly, including case.
            if (!List.of("SCOREBOARD", "COUNTDOWN", "CALENDAR", "ALBUM", "BOARD").contains(type))
                throw new IllegalArgumentException("Unknown component type");
            width = Math.max(120, Math.min(800, width));
            height = Math.max(80, Math.min(600, height));
            durationSeconds = StageTimeline.range(durationSeconds, 1.0, 604_800.0, 300.0);
            slideSeconds = StageTimeline.range(slideSeconds, 1.0, 3_600.0, 8.0);
            // 604,800,000 ms is seven days, the same limit as the 604,800-second duration range.
            remainingMillis = Math.max(0L, Math.min(604_800_000L, remainingMillis));
            startedAt = Math.max(0L, startedAt);
            // ZoneId.of throws for an unknown zone, which falls back to UTC instead of failing
            // validation.
            try { ZoneId.of(timezone); } catch (Exception error) { timezone = "UTC"; }
            // Null lists are replaced before the size check so the loops below can iterate them.
            if (entries == null) entries = new ArrayList<>();
            if (images == null) images = new ArrayList<>();
            if (entries.size() > 64 || images.size() > 64)
                throw new IllegalArgumentException("Maximum 64 entries per component");
            for (Entry entry : entries) {
                if (entry == null) throw new IllegalArgumentException("Empty component entry");
                entry.id = StageTimeline.identifier(entry.id);
                entry.label = StageTimeline.clean(entry.label, 160);
                entry.detail = StageTimeline.clean(entry.detail, 256);
                entry.date = StageTimeline.clean(entry.date, 10);
                entry.value = StageTimeline.range(entry.value, -1_000_000_000.0, 1_000_000_000.0, 0.0);
                if (type.equals("CALENDAR")) {
                    try { LocalDate.parse(entry.date); }
                    catch (Exception error) { throw new IllegalArgumentException("Calendar dates use YYYY-MM-DD"); }
                }
            }
            // Stored image names become the form returned by media.
            List<String> safe = new ArrayList<>();
            for (String image : images) {
                String source = StageTimeline.media(image);
                if (source.isBlank()) throw new IllegalArgumentException("Album images must be local filenames");
                safe.add(source);
            }
            images = safe;
        }

        Component copy() {
            // The JSON round trip yields a component that shares no lists or entries with this
            // one.
            return StageTimeline.JSON.fromJson(StageTimeline.JSON.toJson(this), Component.class);
        }
    }

    static final class Entry {
        String id = "", label = "", detail = "", date = "";
        double value;
        int color = 0xFF76CEFF;
    }

    static long remaining(Component component, long worldNow) {
        // Elapsed time counts only while running and is never negative, so a worldNow earlier than
        // startedAt adds no time. Example: 300,000 left, started at 1,000, now 61,000 gives
        // 240,000.
        long elapsed = component.running ? Math.max(0L, worldNow - component.startedAt) : 0L;
        return Math.max(0L, component.remainingMillis - elapsed);
    }

    static void countdown(Component component, String operation, long worldNow) {
        if (!component.type.equals("COUNTDOWN"))
            throw new IllegalArgumentException("Choose a countdown component");
        switch (operation) {
            case "start" -> {
                // A start while already running is ignored, so startedAt is not moved and elapsed
                // time is not lost.
                if (!component.running) {
                    component.startedAt = worldNow;
                    component.running = true;
                }
            }
            case "pause" -> {
                // pause folds elapsed time into remainingMillis, so a later start resumes from
                // that amount.
                component.remainingMillis = remaining(component, worldNow);
                component.running = false;
                component.startedAt = worldNow;
            }
            case "reset" -> {
                // Example: 300 seconds resets to 300,000 ms, stopped.
                component.remainingMillis = (long)(component.durationSeconds * 1_000.0);
                component.startedAt = worldNow;
                component.running = false;
            }
            default -> throw new IllegalArgumentException("Unknown countdown action");
        }
    }

    static Component example(String type, String id) {
        Component component = new Component();
        component.id = id;
        // The type name is title-cased, so COUNTDOWN becomes Countdown.
        component.name = type.charAt(0) + type.substring(1).toLowerCase(Locale.ROOT);
        component.type = type;
        if (type.equals("SCOREBOARD")) {
            component.entries.add(entry("blue", "Blue team", 0, 0xFF66BBFF));
            component.entries.add(entry("pink", "Pink team", 0, 0xFFFF80B0));
        }
        if (type.equals("BOARD")) {
            Entry entry = entry("welcome", "Welcome to the stream", 0, component.accent);
            entry.detail = "Edit this board in Studio";
            component.entries.add(entry);
        }
        if (type.equals("CALENDAR")) {
            Entry entry = entry("event", "Next stream", 0, component.accent);
            // Dated today in UTC so it passes the calendar date check and shows as an upcoming
            // entry.
            entry.date = LocalDate.now(ZoneOffset.UTC).toString();
            component.entries.add(entry);
        }
        // validate runs last, so an unknown type throws here.
        component.validate();
        return component;
    }

    private static Entry entry(String id, String label, double value, int color) {
        Entry entry = new Entry();
        entry.id = id; entry.label = label; entry.value = value; entry.color = color;
        return entry;
    }

    static List<StageView> views(Collection<Component> components, long worldNow) {
        List<StageView> out = new ArrayList<>();
        for (Component component : components) if (component.enabled) out.add(view(component, worldNow));
        return List.copyOf(out);
    }

    static StageView view(Component component, long worldNow) {
        List<StageView.Rect> rects = new ArrayList<>();
        List<StageView.Label> labels = new ArrayList<>();
        // Every view gets a full background, a 4-pixel accent strip on the left, a thin divider at
        // y 29 and the name at the top; later layout assumes about 6 pixels per character at scale
        // 1.
        rects.add(new StageView.Rect(0, 0, component.width, component.height, component.background));
        rects.add(new StageView.Rect(0, 0, 4, component.height, component.accent));
        rects.add(new StageView.Rect(12, 29, component.width - 24, 1, 0x4076CEFF));
        labels.add(new StageView.Label(component.name, 12, 11, component.foreground, 1));
        String image = "";
        switch (component.type) {
            case "SCOREBOARD" -> {
                List<Entry> ranked = component.entries.stream()
                    .sorted(Comparator.comparingDouble((Entry entry) -> entry.value).reversed()).toList();
                double maximum = ranked.stream().mapToDouble(entry -> Math.abs(entry.value)).max().orElse(1);
                maximum = Math.max(1, maximum);
                float y = 40;
                for (Entry entry : ranked) {
                    // Rows are 30 pixels apart and stop when the next one would reach the bottom
                    // 8-pixel margin.
                    if (y + 26 > component.height - 8) break;
                    rects.add(new StageView.Rect(12, y + 15,
                        (float)((component.width - 24) * Math.abs(entry.value) / maximum), 5, entry.color));
                    labels.add(new StageView.Label(entry.label, 12, y, component.foreground, 1));
                    // Whole numbers print without decimals, so 12.0 shows 12 and 3.14 shows 3.1.
                    String value = entry.value == (long) entry.value
                        ? Long.toString((long) entry.value)
                        : String.format(Locale.ROOT, "%.1f", entry.value);
                    // Right-aligned from the 6-pixel character estimate, but never left of x 12.
                    labels.add(new StageView.Label(value,
                        Math.max(12, component.width - 16 - value.length() * 6),
                        y, entry.color, 1));
                    y += 30;
                }
            }
            case "COUNTDOWN" -> {
                long left = remaining(component, worldNow);
                // Rounds up to whole seconds, so 1 ms left shows 00:01 and 00:00 appears only at
                // zero. 61,500 ms gives 62 seconds, shown as 01:02; an hour or more adds an hours
                // field.
                long seconds = (left + 999) / 1_000;
                String clock = seconds >= 3_600
                    ? String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3_600, seconds / 60 % 60, seconds % 60)
                    : String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
                // Scale fits the clock to the inner width, capped at 4: width 320 and 05:00 gives
                // 296/30, about 9.9, so 4. The same estimate centres it.
                float font = Math.min(4f, (float)(component.width - 24) / Math.max(1, clock.length() * 6));
                labels.add(new StageView.Label(clock,
                    Math.max(12, (component.width - clock.length() * 6 * font) / 2f),
                    (component.height - 20) / 2f, component.foreground, font));
                // Capped at 1 when more time is left than the current duration, for example after
                // the duration is lowered.
                double ratio = Math.min(1.0, left / (component.durationSeconds * 1_000.0));
                rects.add(new StageView.Rect(12, component.height - 17, component.width - 24, 5, 0x50667788));
                rects.add(new StageView.Rect(12, component.height - 17,
                    (float)((component.width - 24) * ratio), 5, component.accent));
            }
            case "CALENDAR" -> {
                // Relies on a validated component, since ZoneId.of and LocalDate.parse throw on
                // bad zones or dates.
                ZoneId zone = ZoneId.of(component.timezone);
                LocalDate today = Instant
                    .ofEpochMilli(Math.max(0L, worldNow)).atZone(zone).toLocalDate();
                labels.add(new StageView.Label(today.format(
                    DateTimeFormatter.ISO_LOCAL_DATE), 12, 38, component.accent, 1));
                float y = 57;
                // Only entries dated today or later are shown; sorting the YYYY-MM-DD strings
                // orders them by date.
                for (Entry entry : component.entries.stream()
                        .filter(item -> !LocalDate.parse(item.date).isBefore(today))
                        .sorted(Comparator.comparing(item -> item.date)).toList()) {
                    if (y + 22 > component.height - 8) break;
                    labels.add(new StageView.Label(entry.date + "  " + entry.label,
                        12, y, component.foreground, 1));
                    y += 24;
                }
            }
            case "ALBUM" -> {
                if (!component.images.isEmpty()) {
                    // Elapsed time over slide length, wrapped by image count: 8-second slides, 20
                    // s elapsed and 3 images give 2, shown as 3 / 3. validate keeps slideSeconds
                    // at least 1, so the divisor is not zero.
                    int index = (int)(Math.max(0L, worldNow - component.startedAt)
                        / (long)(component.slideSeconds * 1_000.0) % component.images.size());
                    image = "local:" + component.images.get(index);
                    labels.add(new StageView.Label((index + 1) + " / " + component.images.size(),
                        12, component.height - 17, component.accent, 1));
                } else {
                    labels.add(new StageView.Label("Choose local images", 12, 43, component.foreground, 1));
                }
            }
            case "BOARD" -> {
                float y = 40;
                for (Entry entry : component.entries) {
                    if (y + 10 > component.height - 8) break;
                    labels.add(new StageView.Label(entry.label, 12, y, entry.color, 1));
                    y += 14;
                    // Wrap width is the inner width at 6 pixels per character, at least 8; width
                    // 320 gives 49.
                    for (String line : wrap(entry.detail, Math.max(8, (component.width - 24) / 6))) {
                        if (y + 10 > component.height - 8) break;
                        labels.add(new StageView.Label(line, 12, y, component.foreground, 1));
                        y += 12;
                    }
                    // Extra gap between entries.
                    y += 8;
                }
            }
        }
        return new StageView("component:" + component.id, component.name,
            component.width, component.height, List.copyOf(rects), List.copyOf(labels), image);
    }

    /**
     * Breaks text into lines of at most columns characters, preferring a newline, then the last
     * space past half the width, else a hard cut; the rest is stripped of leading whitespace and
     * output stops at 32 lines. hello world at 8 columns gives hello and world.
     */
    private static List<String> wrap(String value, int columns) {
        if (value.isBlank()) return List.of();
        List<String> lines = new ArrayList<>();
        String remaining = value;
        while (!remaining.isBlank() && lines.size() < 32) {
            int end = Math.min(columns, remaining.length());
            int newline = remaining.indexOf('\n');
            if (newline >= 0 && newline < end) end = newline;
            else if (end < remaining.length()) {
                int space = remaining.lastIndexOf(' ', end);
                if (space > columns / 2) end = space;
            }
            // A value that starts with a newline gives end 0, so that character is dropped to keep
            // the loop moving.
            if (end == 0) { remaining = remaining.substring(1); continue; }
            lines.add(remaining.substring(0, end));
            remaining = remaining.substring(end).stripLeading();
        }
        return lines;
    }
}
