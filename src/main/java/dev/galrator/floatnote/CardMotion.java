/*
 * Computes a card's animated pose (opacity, scale, x/y offset) at any millisecond. The card eases
 * in from an edge pose, holds the idle pose, then eases toward the exit edge pose before its
 * deadline unless pinned. dismiss freezes the current pose and blends from it to the exit edge
 * pose, optionally overlaying a hit effect; sample and finished both read the shared dismissal and
 * pin state.
 */
package dev.galrator.floatnote;

final class CardMotion {
    record Pose(double opacity, double scale, double x, double y) {
        static final Pose IDLE = new Pose(1.0D, 1.0D, 0.0D, 0.0D);
        static final Pose HIDDEN = new Pose(0.0D, 1.0D, 0.0D, 0.0D);

        Pose blend(Pose other, double amount) {
            return new Pose(lerp(opacity, other.opacity, amount), lerp(scale, other.scale, amount),
                    lerp(x, other.x, amount), lerp(y, other.y, amount));
        }

        private static double lerp(double from, double to, double amount) {
            return from + (to - from) * amount;
        }
    }

    private final long born;
    private final long until;
    private final ChatAnimation entry;
    private final ChatAnimation exit;
    private final long entryMillis;
    private final long exitMillis;
    private long dismissedAt = -1L;
    private boolean pinned;
    private Pose dismissedFrom;
    private HitAnimation hitAnimation = HitAnimation.NONE;
    private long hitMillis;

    CardMotion(long born, long lifetimeMillis, ChatAnimation entry, ChatAnimation exit, long entryMillis,
            long exitMillis) {
        this.born = born;
        // Lifetime is at least 1 ms and each animation is capped at half of it, so entry and exit
        // never overlap: a 1000 ms lifetime turns an 800 ms entry into 500 ms, and a NONE
        // animation gets 0.
        long lifetime = Math.max(1L, lifetimeMillis);
        until = born + lifetime;
        this.entry = entry;
        this.exit = exit;
        this.entryMillis = entry == ChatAnimation.NONE ? 0L : Math.max(0L, Math.min(entryMillis, lifetime / 2L));
        this.exitMillis = exit == ChatAnimation.NONE ? 0L : Math.max(0L, Math.min(exitMillis, lifetime / 2L));
    }

    boolean dismissed() {
        return dismissedAt >= 0L;
    }

    boolean pinned() {
        return pinned;
    }

    void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    /**
     * A pinned card that has not been dismissed never finishes.
     */
    boolean finished(long now) {
        return pinned && !dismissed() ? false : now >= end();
    }

    /**
     * An unpinned card never outlives its deadline: with until 5000, dismissal at 4900 and a 300
     * ms exit, the end is 5000.
     */
    private long end() {
        return dismissed()
                ? pinned ? dismissedAt + Math.max(exitMillis, hitMillis)
                        : Math.min(until, dismissedAt + Math.max(exitMillis, hitMillis)) : until;
    }

    void dismiss(long now) {
        dismiss(now, HitAnimation.NONE, 0L);
    }

    void dismiss(long now, HitAnimation animation, long durationMillis) {
        if (dismissed() || finished(now)) {
            return;
        }
        // The pose is sampled before dismissedAt is set, so it comes from the pre-dismissal path;
        // with no exit and no hit animation the end equals now and the card finishes at this
        // instant.
        dismissedFrom = sample(now);
        dismissedAt = now;
        hitAnimation = animation == null ? HitAnimation.NONE : animation;
        hitMillis = hitAnimation == HitAnimation.NONE ? 0L : Math.max(1L, durationMillis);
    }

    Pose sample(long now) {
        if (now < born || finished(now)) {
            return Pose.HIDDEN;
        }
        if (dismissed()) {
            double progress = fraction(now - dismissedAt, end() - dismissedAt);
            Pose base = dismissedFrom.blend(edge(exit, false), smooth(progress));
            if (hitAnimation == HitAnimation.NONE) {
                return base;
            }
            double t = fraction(now - dismissedAt, hitMillis);
            // The envelope goes from 0 to 1 and back to 0 over the hit; PUNCH shrinks scale by up
            // to 23%, SHAKE swings x through three sine cycles of up to 0.09, and BOUNCE grows
            // scale by up to 18% and lifts y by up to 0.12.
            double envelope = Math.sin(Math.PI * t);
            return switch (hitAnimation) {
                case PUNCH ->
                    new Pose(base.opacity, base.scale * (1.0D - 0.23D * envelope), base.x, base.y);
                case SHAKE ->
                    new Pose(base.opacity, base.scale, base.x + 0.09D * envelope * Math.sin(6.0D * Math.PI * t),
                            base.y);
                case BOUNCE ->
                    new Pose(base.opacity, base.scale * (1.0D + 0.18D * envelope), base.x,
                            base.y + 0.12D * envelope);
                case NONE -> base;
            };
        }
        if (entryMillis > 0L && now < born + entryMillis) {
            double t = fraction(now - born, entryMillis);
            // Cubic ease-out: at t = 0.5 the blend is already 0.875 of the way to idle.
            double eased = 1.0D - Math.pow(1.0D - t, 3.0D);
            Pose p = edge(entry, true).blend(Pose.IDLE, eased);
            if (entry == ChatAnimation.BOUNCE) {
                // Scale runs from 0.35 at t = 0 to 1 at t = 1, overshooting to about 1.02 at t =
                // 0.8; x and y are reset to 0.
                double back = 1.0D + 2.2D * Math.pow(t - 1.0D, 3.0D) + 1.2D * Math.pow(t - 1.0D, 2.0D);
                p = new Pose(p.opacity, 0.35D + 0.65D * back, 0.0D, 0.0D);
            }
            return p;
        }
        // Pinned cards skip the natural exit and stay idle.
        if (!pinned && exitMillis > 0L && now >= until - exitMillis) {
            double t = fraction(now - (until - exitMillis), exitMillis);
            Pose p = Pose.IDLE.blend(edge(exit, false), smooth(t));
            if (exit == ChatAnimation.BOUNCE) {
                p = new Pose(p.opacity, p.scale + 0.15D * Math.sin(Math.PI * t), 0.0D, 0.0D);
            }
            return p;
        }
        return Pose.IDLE;
    }

    private static double fraction(long elapsed, long duration) {
        // A zero or negative duration yields 1, so the animation jumps to its end.
        return duration <= 0L ? 1.0D : Math.max(0.0D, Math.min(1.0D, (double) elapsed / duration));
    }

    private static double smooth(double t) {
        // Smoothstep easing: 0 and 1 map to themselves, 0.25 maps to 0.15625.
        return t * t * (3.0D - 2.0D * t);
    }

    private static Pose edge(ChatAnimation type, boolean entering) {
        return switch (type) {
            case NONE -> Pose.HIDDEN;
            case FADE -> new Pose(0.0D, 1.0D, 0.0D, 0.0D);
            case ZOOM -> new Pose(0.0D, 0.65D, 0.0D, 0.0D);
            case BOUNCE -> new Pose(0.0D, 0.35D, 0.0D, 0.0D);
            // Slides mirror between entry and exit, so SLIDE_UP enters from y -0.65 and leaves
            // toward +0.65.
            case SLIDE_UP -> new Pose(0.0D, 1.0D, 0.0D, entering ? -0.65D : 0.65D);
            case SLIDE_LEFT -> new Pose(0.0D, 1.0D, entering ? 0.4D : -0.4D, 0.0D);
            case SLIDE_RIGHT -> new Pose(0.0D, 1.0D, entering ? -0.4D : 0.4D, 0.0D);
        };
    }
}
