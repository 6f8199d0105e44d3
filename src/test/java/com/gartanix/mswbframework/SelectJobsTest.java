package com.gartanix.mswbframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionCopy;
import com.gartanix.mswbframework.action.MSActionDelete;
import com.gartanix.mswbframework.action.MSActionSelect;
import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.generator.MSActionAppGenerator;
import com.gartanix.mswbframework.gesture.MSGestureIndexs;
import com.gartanix.mswbframework.gesture.MSGestureSelect;
import com.gartanix.mswbframework.gesture.MSGestureSelectListener;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicSelected;
import com.gartanix.mswbframework.graphic.MSGraphicTrace;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectJobsTest {
    @Rule
    public BoardRule board = new BoardRule();
    private MSActionSelect selected;

    private long strokes() {
        return board.visible().stream().filter(g -> g instanceof MSGraphicTrace).count();
    }

    private MSGraphicSelected box() {
        return (MSGraphicSelected) selected.getSelectUI();
    }

    @Test
    public void selectMoveScaleRotateCopyDelete() {
        board.select(MSGestureIndexs.GESTURE_COMPOSITE_TRACE);
        board.drag(120, 150, 220, 150);
        MSGraphic stroke = board.visible().get(0);

        board.select(MSGestureIndexs.GESTURE_SELECT);
        MSGestureSelect select = (MSGestureSelect) board.dispatcher.getGesture(MSGestureIndexs.GESTURE_SELECT);
        select.setSelectedListener(new MSGestureSelectListener() {
            public void onShow(MSAction action, MSGestureSelect gesture) { }
            public void onSelected(MSAction action, MSGestureSelect gesture) { selected = (MSActionSelect) action; }
            public void onMove(MSAction action, MSGestureSelect gesture) { }
            public void onUnSelect(MSAction action, MSGestureSelect gesture) { }
            public void onHide(MSAction action, MSGestureSelect gesture) { }
            public void onAction(MSAction action, MSGestureSelect gesture) { }
            public void onGraphicClick(MSAction action, MSAction clickAction) { }
        });
        // a lasso line through the stroke selects it
        board.drag(170, 80, 170, 230);
        assertNotNull(selected);
        assertEquals(1, selected.getSelectedGraphics().size());

        RectF before = new RectF(stroke.getBound());
        board.drag(before.centerX(), before.centerY(), before.centerX() + 60, before.centerY() + 50);
        RectF moved = new RectF(stroke.getBound());
        assertEquals(before.left + 60, moved.left, 3);
        assertEquals(before.top + 50, moved.top, 3);

        PointF corner = box().getCornerPoint(4);
        board.drag(corner.x, corner.y, corner.x + 60, corner.y + 60);
        assertTrue(stroke.getBound().width() > moved.width() + 20);

        RectF scaled = new RectF(stroke.getBound());
        PointF top = box().getCornerPoint(1), centre = box().getCornerPoint(8);
        PointF handle = null;
        for (float dy = 0; dy < 150 && handle == null; dy += 2) {
            if (box().checkTransformState(new PointF(top.x, top.y - dy)) == 16) {
                handle = new PointF(top.x, top.y - dy);
            }
        }
        assertNotNull("rotation handle", handle);
        float r = centre.y - handle.y;
        board.drag(handle.x, handle.y, centre.x + r * 0.7f, centre.y - r * 0.7f, centre.x + r, centre.y);
        RectF rotated = stroke.getBound();
        assertTrue(rotated.height() > scaled.height() * 2 && rotated.width() < scaled.width() / 2);

        // copy and delete as the SDK's selection toolbar runs them
        MSActionCopy copy = (MSActionCopy) MSActionAppGenerator.generateAction(board.page(), MSActionType.ACTION_COPY, board.user);
        copy.setCopyList(selected.getSelectedGraphics());
        Matrix shift = new Matrix();
        shift.postTranslate(50, 50);
        for (MSGraphic g : copy.getCopiedGraphics()) {
            g.transform(shift);
            g.transformEnd();
        }
        copy.setOffsetRatioX(50f / BoardRule.W);
        copy.setOffsetRatioY(50f / BoardRule.H);
        copy.start(null);
        copy.end(null);
        board.idle();
        assertEquals(2, strokes());

        MSActionDelete delete = (MSActionDelete) MSActionAppGenerator.generateAction(board.page(), MSActionType.ACTION_DELETE, board.user);
        List<MSGraphic> doomed = new ArrayList<>(selected.getSelectedGraphics());
        delete.setSelectedGraphics(doomed);
        delete.start(null);
        delete.doing(null);
        delete.end(null);
        select.unSelectedAll();
        board.idle();
        assertFalse(stroke.isAvailable());
        assertEquals(1, strokes());
    }
}
