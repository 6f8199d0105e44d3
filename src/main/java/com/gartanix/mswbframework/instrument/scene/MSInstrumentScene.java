/*
 * Keeps instrument graphics in a list sorted by ascending z-index, so draw paints them back to
 * front and hitTest checks them front to back. One counter, nextZIndex, is shared by add and
 * bringToFront, which each assign the next higher value and then re-sort. addRestored keeps the
 * graphic's stored z-index and raises the counter to at least that value, so later additions land
 * above restored ones. snapshot collects each graphic's state in draw order.
 */
package com.gartanix.mswbframework.instrument.scene;

import android.graphics.Canvas;

import com.gartanix.mswbframework.instrument.graphic.MSInstrumentGraphic;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentHitResult;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MSInstrumentScene {

    private final List<MSInstrumentGraphic> instruments = new ArrayList<>();
    /**
     * Highest z-index handed out or restored so far; it starts at 0 and clear resets it, so the
     * first added graphic gets 1.
     */
    private int nextZIndex;

    public void add(MSInstrumentGraphic instrument) {
        if (instrument == null || instruments.contains(instrument)) {
            return;
        }
        instrument.setZIndex(++nextZIndex);
        instruments.add(instrument);
        sort();
    }

    public void addRestored(MSInstrumentGraphic instrument) {
        if (instrument == null || instruments.contains(instrument)) {
            return;
        }
        // Example: restoring graphics with z-index 3 and 7 leaves the counter at 7, so the next
        // add assigns 8.
        nextZIndex = Math.max(nextZIndex, instrument.getZIndex());
        instruments.add(instrument);
        sort();
    }

    public void remove(MSInstrumentGraphic instrument) {
        instruments.remove(instrument);
    }

    public void bringToFront(MSInstrumentGraphic instrument) {
        if (instrument == null || !instruments.contains(instrument)) {
            return;
        }
        instrument.setZIndex(++nextZIndex);
        sort();
    }

    public MSInstrumentHitResult hitTest(float wx, float wy) {
        // Walks from the end of the list, the highest z-index, so the topmost graphic wins where
        // several overlap.
        for (int i = instruments.size() - 1; i >= 0; i--) {
            MSInstrumentHitResult result = instruments.get(i).hitTest(wx, wy);
            if (result.isHit()) {
                return result;
            }
        }
        return MSInstrumentHitResult.NONE;
    }

    public void draw(Canvas canvas) {
        for (MSInstrumentGraphic instrument : instruments) {
            instrument.draw(canvas);
        }
    }

    public List<MSInstrumentGraphic> getInstruments() {
        return Collections.unmodifiableList(instruments);
    }

    public void clear() {
        instruments.clear();
        nextZIndex = 0;
    }

    public MSInstrumentSceneSnapshot snapshot() {
        List<MSInstrumentState> states = new ArrayList<>(instruments.size());
        for (MSInstrumentGraphic instrument : instruments) {
            states.add(instrument.snapshot());
        }
        return new MSInstrumentSceneSnapshot(states);
    }

    private void sort() {
        // Collections.sort is stable, so graphics with equal z-indices, which addRestored can
        // produce, keep their insertion order.
        Collections.sort(instruments, Comparator.comparingInt(MSInstrumentGraphic::getZIndex));
    }
}
