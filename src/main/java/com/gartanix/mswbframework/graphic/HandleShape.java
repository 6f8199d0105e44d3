/*
 * Package-private enum naming the two handle shapes, circle and square.
 */
package com.gartanix.mswbframework.graphic;

enum HandleShape {
    CIRCLE,

    SQUARE
}
