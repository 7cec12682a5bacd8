/*
 * Paces demo messages: while active, due returns true at most once per interval, and deactivation
 * or reset makes the next active call fire at once.
 */
package dev.galrator.floatnote;

final class DemoTicker {
    private long nextAt;

    boolean due(boolean active, long nowMillis, double intervalSeconds) {
        if (!active) {
            nextAt = 0;
            return false;
        }
        if (nextAt != 0 && nowMillis < nextAt) return false;
        postpone(nowMillis, intervalSeconds);
        return true;
    }

    void postpone(long nowMillis, double intervalSeconds) {
        // Intervals under 250 ms are raised, so 0.1 seconds still waits 250 ms.
        nextAt = nowMillis + Math.max(250L, (long) (intervalSeconds * 1000));
    }

    void reset() { nextAt = 0; }
}
