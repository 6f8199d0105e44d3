/*
 * Integer ids for data-binding properties, numbered from zero: _all and viewModel.
 */
package com.gartanix.whiteboardlocal;

public class BR {
  public static final int _all = 0;

  public static final int viewModel = 1;
}
