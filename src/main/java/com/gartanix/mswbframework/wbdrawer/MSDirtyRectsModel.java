/*
 * Remembers the last four batches of dirty rectangles as a sliding window and merges them into a
 * shorter covering list. getCurrentDirtyRects stores the merged new batch in the first empty slot.
 * Once all four are full, it shifts every slot one step older and drops the oldest. It then
 * returns the merge of every filled slot. combileSingleRects does all the merging,
 * getAllDirtyRects reads the window without changing it, and clearDirtyRects empties every slot.
 */
package com.gartanix.mswbframework.wbdrawer;

import android.graphics.RectF;

import com.gartanix.mswbframework.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;

class MSDirtyRectsModel {
    /**
     * Oldest batch; slots fill from first to fourth, so a non-null slot means every earlier slot
     * is non-null too.
     */
    protected List<RectF> firstDirtyRects = null;
    protected List<RectF> secondDirtyRects = null;
    protected List<RectF> thirdDirtyRects = null;
    protected List<RectF> fourthDirtyRects = null;

    public void clearDirtyRects() {
        firstDirtyRects = null;
        secondDirtyRects = null;
        thirdDirtyRects = null;
        fourthDirtyRects = null;
    }

    /**
     * Collects the filled slots, oldest first, and merges them without touching the window.
     */
    public List<RectF> getAllDirtyRects() {
        List<RectF> dirtyRects = new ArrayList<>();
        if (firstDirtyRects != null) {
            dirtyRects.addAll(firstDirtyRects);
        }
        if (secondDirtyRects != null) {
            dirtyRects.addAll(secondDirtyRects);
        }
        if (thirdDirtyRects != null) {
            dirtyRects.addAll(thirdDirtyRects);
        }
        if (fourthDirtyRects != null) {
            dirtyRects.addAll(fourthDirtyRects);
        }

        return combileSingleRects(dirtyRects);
    }

    /**
     * Merges greedily in one pass. Each input rect is checked against the rects kept so far. At
     * the first kept rect it crosses whose union has less area than the two areas added together,
     * that kept rect is replaced by the union. Otherwise the input is kept as it is. A union is
     * not checked again against rects kept earlier, so the output can still hold overlapping
     * rects, and its order differs from the input order.
     */
    public List<RectF> combileSingleRects(List<RectF> rectFList) {
        List<RectF> newRectFList = new ArrayList<>();
        List<Float> newRectFAreaList = new ArrayList<>();
        for (RectF mRect : rectFList) {
            // Area of the incoming rect, used in the merge test below.
            float mRectArea = mRect.width() * mRect.height();
            RectF crossRect = new RectF(mRect);

            for (int i = 0; i < newRectFList.size(); i++) {
                RectF nRect = newRectFList.get(i);

                float nRectArea;
                if (newRectFAreaList.size() <= i) {
                    nRectArea = nRect.width() * nRect.height();
                    newRectFAreaList.add(nRectArea);
                } else {
                    nRectArea = newRectFAreaList.get(i);
                }

                if (MathUtils.isRectCross(mRect, nRect)) {
                    RectF newRect = new RectF(mRect);
                    newRect.union(nRect);

                    // Example: (0,0,10,10) and (5,0,15,10) union to (0,0,15,10), area 150 <
                    // 100+100, so they merge; (0,0,10,10) and (9,9,20,20) union to area 400, which
                    // is more than 100+121, so if they cross both stay separate.
                    float newRectArea = newRect.width() * newRect.height();
                    //面积相加小于2个矩形相加的面积，合并
                    if (newRectArea < mRectArea + nRectArea) {
                        crossRect = newRect;
                        // The kept rect is taken out, and its union is appended after the loop;
                        // break stops the scan at the first merge.
                        newRectFList.remove(i);
                        newRectFAreaList.remove(i);
                        newRectFAreaList.add(newRectArea);
                        break;
                    }
                }
            }

            // Appends the unchanged input or the merged union.
            newRectFList.add(crossRect);
        }

        return newRectFList;
    }

    public List<RectF> getCurrentDirtyRects(List<RectF> newDirtyRects) {
        // First batch: the merged batch is both stored and returned, as the same list object.
        if (firstDirtyRects == null) {
            List<RectF> currentDirtyRects;

            firstDirtyRects = combileSingleRects(newDirtyRects);

            currentDirtyRects = firstDirtyRects;
            return currentDirtyRects;
        }

        if (secondDirtyRects == null) {
            secondDirtyRects = combileSingleRects(newDirtyRects);

            List<RectF> currentDirtyRects;
            // Each slot keeps its own per-batch merge, and the filled slots are merged again only
            // for the return value.
            List<RectF> allDirtyRects = new ArrayList<>(firstDirtyRects);
            allDirtyRects.addAll(secondDirtyRects);
            currentDirtyRects = combileSingleRects(allDirtyRects);

            return currentDirtyRects;
        }

        if (thirdDirtyRects == null) {
            thirdDirtyRects = combileSingleRects(newDirtyRects);

            List<RectF> currentDirtyRects;
            List<RectF> allDirtyRects = new ArrayList<>(firstDirtyRects);
            allDirtyRects.addAll(secondDirtyRects);
            allDirtyRects.addAll(thirdDirtyRects);
            currentDirtyRects = combileSingleRects(allDirtyRects);

            return currentDirtyRects;
        }

        if (fourthDirtyRects == null) {
            fourthDirtyRects = combileSingleRects(newDirtyRects);

            List<RectF> currentDirtyRects;
            List<RectF> allDirtyRects = new ArrayList<>(firstDirtyRects);
            allDirtyRects.addAll(secondDirtyRects);
            allDirtyRects.addAll(thirdDirtyRects);
            allDirtyRects.addAll(fourthDirtyRects);

            currentDirtyRects = combileSingleRects(allDirtyRects);

            return currentDirtyRects;
        }

        {
            // Window full: every slot moves one step older and the oldest is dropped, so with
            // batches A, B, C, D stored, a new batch E leaves B, C, D, E.
            firstDirtyRects = secondDirtyRects;
            secondDirtyRects = thirdDirtyRects;
            thirdDirtyRects = fourthDirtyRects;
            fourthDirtyRects = combileSingleRects(newDirtyRects);
        }

        List<RectF> currentDirtyRects;
        List<RectF> allDirtyRects = new ArrayList<>(firstDirtyRects);
        allDirtyRects.addAll(secondDirtyRects);
        allDirtyRects.addAll(thirdDirtyRects);
        allDirtyRects.addAll(fourthDirtyRects);

        currentDirtyRects = combileSingleRects(allDirtyRects);

        return currentDirtyRects;
    }

    /**
     * Wraps one rect as a single-element batch and records it like any other batch.
     */
    public List<RectF> getCurrentDirtyRectsByRect(RectF rect) {
        List<RectF> rects = new ArrayList<>();
        rects.add(rect);
        return getCurrentDirtyRects(rects);
    }
}
