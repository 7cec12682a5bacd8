/*
 * Animates a falling card's pitch around a fixed yaw. Each tick adds a slowly decaying spin until
 * land is called; after that the pitch eases toward -π/2 and snaps there. The previous pitch is
 * kept so orientation(partialTick) can interpolate between ticks.
 */
package dev.galrator.floatnote;

final class FallingCardMotion {
    private final double yaw;
    private double pitch;
    private double previousPitch;
    private double angularSpeed;
    private boolean grounded;

    FallingCardMotion(double yaw, double pitch, double horizontalSpeed) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.previousPitch = pitch;
        // A horizontal speed of -0.5 gives -0.145 per tick, and a speed of zero spins forward.
        this.angularSpeed = Math.copySign(0.045 + Math.min(0.14, Math.abs(horizontalSpeed) * 0.2),
                horizontalSpeed == 0.0 ? 1.0 : horizontalSpeed);
    }

    void tick() {
        previousPitch = pitch;
        if (grounded) {
            // Ease the card flat onto the ground
            pitch += (-Math.PI / 2.0 - pitch) * 0.32;
            // The snap makes the easing end exactly flat.
            if (Math.abs(pitch + Math.PI / 2.0) < 0.002) pitch = -Math.PI / 2.0;
            return;
        }
        pitch += angularSpeed;
        angularSpeed *= 0.997;
    }

    void land() { grounded = true; }
    boolean grounded() { return grounded; }
    CardOrientation orientation() { return new CardOrientation(yaw, pitch); }
    CardOrientation orientation(double partialTick) {
        double t = Math.max(0.0, Math.min(1.0, partialTick));
        return new CardOrientation(yaw, previousPitch + (pitch - previousPitch) * t);
    }
}
