/*
 * Selects which way the compass geometry is mirrored.
 */
package com.gartanix.mswbframework.instrument.compass;

public enum MSCompassNeedleSide {
    LEFT,
    RIGHT
}
