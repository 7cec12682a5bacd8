package dev.galrator.floatnote;

/** Refleja una velocidad respecto de una normal y la amortigua una vez agotados los rebotes gratuitos. */
final class BouncePhysics {
    record Velocity(double x, double y, double z) {}

    /**
     * Returns v − 2(v·n)n, which preserves speed only for a unit normal. While previousBounces is
     * below freeBounces the full speed is kept. From then on every reflection is scaled by decay.
     */
    static Velocity reflect(double x, double y, double z, double nx, double ny, double nz,
                            int previousBounces, int freeBounces, double decay) {
        double dot = x * nx + y * ny + z * nz;
        double retained = previousBounces < freeBounces ? 1 : decay;
        return new Velocity((x - 2 * dot * nx) * retained, (y - 2 * dot * ny) * retained,
                (z - 2 * dot * nz) * retained);
    }
}
