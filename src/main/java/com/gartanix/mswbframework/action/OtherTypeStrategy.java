/*
 * Appends to clearGraphics each graphic that is available, has clear-all enabled, has user info
 * and belongs to a user whose mzNumber differs from the current user's; the input list is only
 * read.
 */
package com.gartanix.mswbframework.action;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;

import java.util.List;

class OtherTypeStrategy implements ClearStrategy {
    @Override
    public void process(List<MSGraphic> graphics, List<MSGraphic> clearGraphics) {
        // GlobalDataManager must already hold current user info before this runs.
        String selfMzNumber = GlobalDataManager.getInstance().getCurrentUserInfo().getMzNumber();
        for (MSGraphic msGraphic : graphics) {
            if (msGraphic.isAvailable() && msGraphic.isClearAllEnable() && msGraphic.getUserInfo() != null) {
                if (!msGraphic.getUserInfo().getMzNumber().equals(selfMzNumber)) {
                    clearGraphics.add(msGraphic);
                }
            }
        }
    }
}
