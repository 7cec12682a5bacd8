/*
 * Maps local offsets to world points: at adds the forward and right vectors, scaled by their
 * offsets, to the origin, and adds up straight to y.
 */
package dev.galrator.floatnote;

/** Origin point plus forward and right direction vectors. */
record StageAnchor(double x, double y, double z,
                   double forwardX, double forwardY, double forwardZ,
                   double rightX, double rightY, double rightZ) {
    record Point(double x, double y, double z) {}

    Point at(double right, double up, double forward) {
        return new Point(
            x + forwardX * forward + rightX * right,
            y + forwardY * forward + rightY * right + up,
            z + forwardZ * forward + rightZ * right);
    }
}
