/*
 * Collects into the caller's output list each graphic from the input list that is still available
 * and allows clear-all, keeping input order.
 */
package com.gartanix.mswbframework.action;

import com.gartanix.mswbframework.graphic.MSGraphic;

import java.util.List;

class AllTypeStrategy  implements ClearStrategy{
    @Override
    public void process(List<MSGraphic> graphics, List<MSGraphic> clearGraphics) {
        for (MSGraphic msGraphic : graphics) {
            if (msGraphic.isAvailable() && msGraphic.isClearAllEnable()) {
                clearGraphics.add(msGraphic);
            }
        }
    }
}
