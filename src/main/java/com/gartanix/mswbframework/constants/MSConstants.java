/*
 * Holds one shared, mutable static int, paintFlag, starting at 6.
 */
package com.gartanix.mswbframework.constants;

public class MSConstants {
    public static int paintFlag = 6;
}
