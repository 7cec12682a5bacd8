/*
 * Computes the starting offset and velocity of each particle in a burst for five shapes. The
 * three-argument sample spreads index evenly around a circle, jitters it by up to 0.18 of a slot
 * and draws a speed in [0.24, 0.41). Each shape builds offsets and velocities from those values,
 * and the four-argument form scales all six parts.
 */
package dev.galrator.floatnote;

import java.util.Locale;
import java.util.random.RandomGenerator;

/** Pure burst geometry for the particle dispersion patterns. */
enum ParticleDispersion {
  BURST("Explosión"), SPHERE("Esfera"), RING("Anillo"), FOUNTAIN("Fuente"), SPIRAL("Espiral");

  final String label;
  ParticleDispersion(String label) { this.label = label; }
  static ParticleDispersion parse(String value) {
    // Trimmed and upper-cased, so ring or Ring gives RING; null and unknown names give BURST.
    try { return value == null ? BURST : ParticleDispersion.valueOf(value.trim().toUpperCase(Locale.ROOT)); }
    catch (IllegalArgumentException unsupported) { return BURST; }
  }
  ParticleDispersion next() { return values()[(ordinal() + 1) % values().length]; }

  record Sample(double x, double y, double z, double vx, double vy, double vz) {}

  /** Scales offsets and velocities by the clamped factor; non-finite factors fall back to 2.5. */
  Sample sample(int index, int count, RandomGenerator random, double radiusScale) {
    Sample base = sample(index, count, random);
    // Clamped to [0, 5]: 7 gives 5, -1 gives 0, and NaN gives 2.5.
    double scale = Double.isFinite(radiusScale) ? Math.max(0.0, Math.min(5.0, radiusScale)) : 2.5;
    return new Sample(base.x * scale, base.y * scale, base.z * scale,
        base.vx * scale, base.vy * scale, base.vz * scale);
  }

  Sample sample(int index, int count, RandomGenerator random) {
    double fraction = index + random.nextDouble(-0.18, 0.18);
    // A count below 1 acts as 1; index 2 of 8 lands near a quarter turn.
    double angle = Math.PI * 2.0 * fraction / Math.max(1, count);
    double speed = 0.16 + random.nextDouble(0.08, 0.25);
    return switch (this) {
      case SPHERE -> {
        // ring is the horizontal share of a unit vector, so each velocity has length exactly
        // speed.
        double y = random.nextDouble(-0.85, 0.85), ring = Math.sqrt(1.0 - y * y);
        yield new Sample(0.0, 0.0, 0.0,
            Math.cos(angle) * ring * speed, y * speed, Math.sin(angle) * ring * speed);
      }
      case RING -> new Sample(Math.cos(angle) * 0.06, 0.0, Math.sin(angle) * 0.06,
            Math.cos(angle) * speed, random.nextDouble(0.01, 0.06), Math.sin(angle) * speed);
      case FOUNTAIN -> new Sample(random.nextDouble(-0.04, 0.04), 0.0, random.nextDouble(-0.04, 0.04),
            Math.cos(angle) * speed * 0.35, random.nextDouble(0.30, 0.48), Math.sin(angle) * speed * 0.35);
      case SPIRAL -> {
        // The coil winds 2.5 turns over a full set, and ascent grows linearly; index 5 of 10 gives
        // 0.075.
        double coil = angle * 2.5, ascent = (double) index / Math.max(1, count) * 0.15;
        yield new Sample(Math.cos(coil) * 0.08, ascent, Math.sin(coil) * 0.08,
            Math.cos(coil + 0.7) * speed, 0.08 + ascent, Math.sin(coil + 0.7) * speed);
      }
      case BURST -> {
        double x = random.nextDouble(-0.08, 0.08), y = random.nextDouble(-0.08, 0.08),
            z = random.nextDouble(-0.08, 0.08);
        yield new Sample(x, y, z, random.nextDouble(-0.28, 0.28),
            random.nextDouble(0.05, 0.38), random.nextDouble(-0.28, 0.28));
      }
    };
  }
}
