/*
 * Appends to clearGraphics each available, clear-all-enabled graphic whose owner mzNumber equals
 * the current user's, and skips graphics with no user info.
 */
package com.gartanix.mswbframework.action;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;

import java.util.List;

class SelfTypeStrategy implements ClearStrategy {
    @Override
    public void process(List<MSGraphic> graphics, List<MSGraphic> clearGraphics) {
        String selfMzNumber = GlobalDataManager.getInstance().getCurrentUserInfo().getMzNumber();
        for (MSGraphic msGraphic : graphics) {
            // Skipping here keeps the getMzNumber call below from running on null user info.
            if (msGraphic.getUserInfo()==null)
                continue;
            if (msGraphic.isAvailable() && msGraphic.isClearAllEnable()) {
                if (msGraphic.getUserInfo().getMzNumber().equals(selfMzNumber)) {
                    clearGraphics.add(msGraphic);
                }
            }
        }
    }
}
