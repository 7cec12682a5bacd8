/*
 * Counts chat messages per platform as received, displayed or skipped, and keeps the last skip
 * reason for each. A separate counter covers skips with no recognised platform. Every method is
 * synchronized, so counts and their text lines are read and written one call at a time.
 */
package dev.galrator.floatnote;

import java.util.EnumMap;

final class ConnectionDiagnostics {
    private static final class Counts { long received; long displayed; long skipped; String reason = ""; }
    private final EnumMap<Platform, Counts> byPlatform = new EnumMap<>(Platform.class);
    private long unknown;
    private String unknownReason = "";
    /**
     * Filling the map with every platform up front means later get calls return a Counts for any
     * platform value.
     */
    ConnectionDiagnostics() { for (Platform platform : Platform.values()) byPlatform.put(platform, new Counts()); }
    synchronized void received(Platform platform) { byPlatform.get(platform).received++; }
    synchronized void displayed(Platform platform) { byPlatform.get(platform).displayed++; }
    /**
     * A null platform is counted as unknown; only the most recent reason is kept.
     */
    synchronized void skipped(Platform platform, String reason) { if (platform == null) { unknown++; unknownReason = reason; return; } Counts counts = byPlatform.get(platform); counts.skipped++; counts.reason = reason; }
    /**
     * The reason suffix is omitted while no skip has recorded one.
     */
    synchronized String line(Platform platform) { Counts counts = byPlatform.get(platform); return platform.label + ": " + UiText.tr("recibidos") + " " + counts.received + ", " + UiText.tr("mostrados") + " " + counts.displayed + ", " + UiText.tr("omitidos") + " " + counts.skipped + (counts.reason.isBlank() ? "" : " (" + UiText.tr("último: ") + UiText.tr(counts.reason) + ")"); }
    synchronized String unknownLine() { return UiText.tr("Sin plataforma reconocida: ") + unknown + (unknownReason.isBlank() ? "" : " (" + UiText.tr("último: ") + UiText.tr(unknownReason) + ")"); }
}
