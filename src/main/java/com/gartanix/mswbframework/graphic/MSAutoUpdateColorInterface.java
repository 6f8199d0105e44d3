/*
 * Lets a graphic's colour be set and read back as an int.
 */
package com.gartanix.mswbframework.graphic;

public interface MSAutoUpdateColorInterface {

    void setGraphicColor(int color);

    int getGraphicColor();
}
