/*
 * Keeps one MSDirtyRectsModel per user id so each user's recent dirty rects are tracked on their
 * own. The get and update methods create a model on first use, feed it a new batch and return or
 * discard the merged recent history. getUserDirtyRects only reads, and the clear methods empty one
 * user's model or drop every model. Of these methods only updateUserDirtyRects is synchronized.
 */
package com.gartanix.mswbframework.wbdrawer;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MSDirtyRectsManager {

    private final Map<String, MSDirtyRectsModel> userDirtyRects = new HashMap<>();

    private MSDirtyRectsModel getOrCreateUserRects(String userId) {
        return userDirtyRects.computeIfAbsent(userId, k -> new MSDirtyRectsModel());
    }

    /**
     * Records the new batch in the user's history and returns the merge of up to the last four
     * batches, this one included.
     */
    public List<RectF> getCurrentDirtyRects(List<RectF> newDirtyRects, String userId) {
        MSDirtyRectsModel dirtyRectsModel = userDirtyRects.computeIfAbsent(userId, k -> new MSDirtyRectsModel());
        return dirtyRectsModel.getCurrentDirtyRects(newDirtyRects);
    }

    /**
     * Records a single rect as a one-element batch, then returns the same merged history.
     */
    public List<RectF> getCurrentDirtyRectsByRect(String userId,RectF rect){
        MSDirtyRectsModel dirtyRectsModel = userDirtyRects.computeIfAbsent(userId, k -> new MSDirtyRectsModel());
        return dirtyRectsModel.getCurrentDirtyRectsByRect(rect);
    }

    public synchronized void updateUserDirtyRects(String userId, List<RectF> newRects) {
        MSDirtyRectsModel rectsModel = getOrCreateUserRects(userId);
        // The merged result is discarded; only the history update matters here.
        rectsModel.getCurrentDirtyRects(newRects);
    }

    public List<RectF> getUserDirtyRects(String userId) {
        MSDirtyRectsModel rectsModel = userDirtyRects.get(userId);
        // An unknown user gets a new empty list, not null, and no model is created.
        return rectsModel != null ? rectsModel.getAllDirtyRects() : new ArrayList<>();
    }

    public void clearUserDirtyRects(String userId) {
        MSDirtyRectsModel rectsModel = userDirtyRects.get(userId);
        if (rectsModel != null) {
            rectsModel.clearDirtyRects();
        }
    }

    public void clearAllDirtyRects() {
        // Each model is emptied before the map is cleared, so a caller still holding a model also
        // sees it emptied.
        userDirtyRects.values().forEach(MSDirtyRectsModel::clearDirtyRects);
        userDirtyRects.clear();
    }
}
