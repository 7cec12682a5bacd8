/*
 * Orients a flat card toward a direction and intersects rays with it; its plane passes through the
 * origin, so coordinates are relative to the card centre.
 */
package dev.galrator.floatnote;

record CardOrientation(double yaw, double pitch) {
    static CardOrientation toward(double x, double y, double z) {
        // The normal points along (x, y, z): toward(0, 0, 1) gives yaw and pitch 0 and normal (0,
        // 0, 1).
        return new CardOrientation(Math.atan2(x, z), -Math.atan2(y, Math.hypot(x, z)));
    }

    double normalX() {
        return Math.sin(yaw) * Math.cos(pitch);
    }

    double normalY() {
        return -Math.sin(pitch);
    }

    double normalZ() {
        return Math.cos(yaw) * Math.cos(pitch);
    }

    /**
     * Returns the ray parameter t, or infinity for near-parallel rays, hits closer than t = 0.1,
     * or points outside the width by height rectangle once yaw and pitch are undone.
     */
    double hitDistance(double ox, double oy, double oz, double dx, double dy, double dz, double width, double height) {
        double denominator = dx * normalX() + dy * normalY() + dz * normalZ();
        if (Math.abs(denominator) < 0.0001D) {
            return Double.POSITIVE_INFINITY;
        }
        double t = -(ox * normalX() + oy * normalY() + oz * normalZ()) / denominator;
        if (t < 0.1D) {
            return Double.POSITIVE_INFINITY;
        }
        double hx = ox + t * dx;
        double hy = oy + t * dy;
        double hz = oz + t * dz;
        double localX = Math.cos(yaw) * hx - Math.sin(yaw) * hz;
        double afterYawZ = Math.sin(yaw) * hx + Math.cos(yaw) * hz;
        double localY = Math.cos(pitch) * hy + Math.sin(pitch) * afterYawZ;
        return Math.abs(localX) <= width / 2.0D && Math.abs(localY) <= height / 2.0D
                ? t : Double.POSITIVE_INFINITY;
    }
}
