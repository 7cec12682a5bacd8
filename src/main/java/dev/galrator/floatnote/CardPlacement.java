/*
 * Finds an offset for a new card whose projected box stays within optional limits and keeps clear
 * of occupied boxes. It tries up to 80 random offsets when asked, then the preferred grid slot,
 * then other slots in order, using the caller's projection to turn each offset into a box; null
 * means nothing fitted.
 */
package dev.galrator.floatnote;

import java.util.List;
import java.util.function.Function;
import java.util.random.RandomGenerator;

final class CardPlacement {
    record Box(double side, double up, double width, double height) {
    }

    record Result(int slot, WindowLayout.Offset offset) {
    }

    static Result place(int preferredSlot, double stepWidth, double stepHeight, double baseY,
            List<Box> occupied, boolean randomPlacement, RandomGenerator random,
            Function<WindowLayout.Offset, Box> project) {
        // Infinite limits make the within check pass for any finite box.
        return place(preferredSlot, stepWidth, stepHeight, baseY, occupied, randomPlacement, random,
                Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, project);
    }

    static Result place(int preferredSlot, double stepWidth, double stepHeight, double baseY,
            List<Box> occupied, boolean randomPlacement, RandomGenerator random,
            double maxSide, double maxUp, Function<WindowLayout.Offset, Box> project) {
        if (randomPlacement) {
            // nextDouble(origin, bound) needs origin below bound, so step sizes and limits must be
            // positive here; the spread is 1.8 steps either side sideways and 2.2 steps either
            // side of baseY vertically, clipped to the limits.
            for (int attempt = 0; attempt < 80; attempt++) {
                WindowLayout.Offset offset = new WindowLayout.Offset(
                        random.nextDouble(-Math.min(stepWidth * 1.8D, maxSide),
                                Math.min(stepWidth * 1.8D, maxSide)),
                        baseY + random.nextDouble(-Math.min(stepHeight * 2.2D, maxUp),
                                Math.min(stepHeight * 2.2D, maxUp)));
                Box candidate = project.apply(offset);
                if (within(candidate, maxSide, maxUp) && free(candidate, occupied)) {
                    return new Result(preferredSlot, offset);
                }
            }
        }
        // The preferred slot is tried before any scan; bounded layouts then scan 96 slots,
        // unbounded ones 4096.
        WindowLayout.Offset first = WindowLayout.at(preferredSlot, stepWidth, stepHeight, baseY);
        Box candidate = project.apply(first);
        if (within(candidate, maxSide, maxUp) && free(candidate, occupied)) {
            return new Result(preferredSlot, first);
        }
        // Fall back to scanning the grid slots for the first free spot.
        for (int slot = 0; slot < (Double.isFinite(maxSide) ? 96 : 4096); slot++) {
            if (slot == preferredSlot) {
                continue;
            }
            WindowLayout.Offset offset = WindowLayout.at(slot, stepWidth, stepHeight, baseY);
            candidate = project.apply(offset);
            if (within(candidate, maxSide, maxUp) && free(candidate, occupied)) {
                return new Result(preferredSlot, offset);
            }
        }
        return null;
    }

    private static boolean within(Box box, double maxSide, double maxUp) {
        return box != null
                && Math.abs(box.side) + box.width / 2.0D <= maxSide
                && Math.abs(box.up) + box.height / 2.0D <= maxUp;
    }

    static boolean free(Box candidate, List<Box> occupied) {
        if (candidate == null || !Double.isFinite(candidate.side) || !Double.isFinite(candidate.up)) {
            return false;
        }
        for (Box box : occupied) {
            // Boxes conflict only when closer than their half-sizes plus a 0.08 gap on both axes:
            // two 1-wide boxes at sides 0 and 1.05 clash because 1.05 < 1.08. An empty list
            // accepts any candidate with a finite centre.
            if (Math.abs(candidate.side - box.side) < (candidate.width + box.width) / 2.0D + 0.08D
                    && Math.abs(candidate.up - box.up) < (candidate.height + box.height) / 2.0D + 0.08D) {
                return false;
            }
        }
        return true;
    }
}
