/*
 * Finishes or abandons an arc being drawn; by default the two-angle end() ignores the
 * counter-clockwise sweep.
 */
package com.gartanix.mswbframework.instrument.bridge;

public interface MSConstrainedArcSession {

    void end(float clockwiseSweepDegrees);

    default void end(float clockwiseSweepDegrees, float counterClockwiseSweepDegrees) {
        end(clockwiseSweepDegrees);
    }

    void cancel();
}
