/*
 * Contract for choosing which graphics a clear-all removes: read the first list and append the
 * chosen graphics to the second.
 */
package com.gartanix.mswbframework.action;

import com.gartanix.mswbframework.graphic.MSGraphic;

import java.util.List;

interface ClearStrategy {
    void process(List<MSGraphic> graphics, List<MSGraphic> clearGraphics);
}
