/*
 * Declares an empty class with no fields or methods.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

public class MSActionCompatibilityDrawer {}
