/*
 * Holds two integer constants: viewModel is 1 and _all is 0.
 */
package com.gartanix.mswhiteboardsdk;

public class BR {

  public static final int viewModel = 1;

  public static final int _all = 0;
}
