package com.gartanix.mswbframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import com.gartanix.mswbframework.gesture.MSGestureCompositeTrace;
import com.gartanix.mswbframework.gesture.MSGestureIndexs;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.utils.penthresholder.PenThresHolderData;
import com.gartanix.mswbframework.utils.penthresholder.PenThresSetting;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EraseJobsTest {
    @Rule
    public BoardRule board = new BoardRule();

    private MSGraphic drawLine() {
        board.select(MSGestureIndexs.GESTURE_COMPOSITE_TRACE);
        ((MSGestureCompositeTrace) board.dispatcher.getGesture(MSGestureIndexs.GESTURE_COMPOSITE_TRACE))
                .getSmallPenGesture().setSmallPenSize(6f);
        board.drag(40, 150, 360, 150);
        return board.visible().get(0);
    }

    @Test
    public void segmentErasureSplitsTraceAndUndoRestoresIt() {
        GlobalDataManager.getInstance().setCoarseRectEraseEnabled(false);
        MSGraphic line = drawLine();
        board.select(MSGestureIndexs.GESTURE_RECTERASURE);
        board.drag(200, 60, 200, 240);

        List<MSGraphic> pieces = board.visible();
        assertFalse(line.isAvailable());
        assertEquals(2, pieces.size());
        RectF left = pieces.get(0).getBound(), right = pieces.get(1).getBound();
        if (left.left > right.left) {
            RectF t = left;
            left = right;
            right = t;
        }
        assertTrue(left.left < 60 && left.right < 200);
        assertTrue(right.left > 200 && right.right > 340);

        board.page().getActionManager().undoAction();
        board.idle();
        assertEquals(1, board.visible().size());
        assertTrue(line.isAvailable());
    }

    @Test
    public void coarseErasureRemovesWholeTrace() {
        GlobalDataManager.getInstance().setCoarseRectEraseEnabled(true);
        MSGraphic line = drawLine();
        board.select(MSGestureIndexs.GESTURE_RECTERASURE);
        board.drag(200, 60, 200, 240);
        assertFalse(line.isAvailable());
        assertTrue(board.visible().isEmpty());
    }

    @Test
    public void palmOnPenSwitchesToBackHandErasure() {
        GlobalDataManager.getInstance().setCoarseRectEraseEnabled(true);
        PenThresHolderData thresholds = PenThresSetting.get().getThresHolderData();
        thresholds.setErasureOpen(0, true);
        thresholds.setPenThreasHolder(0, 7);
        thresholds.setPenThreasHolder(1, 20);
        thresholds.setRectErasureThreasHolder(0, 30);
        try {
            MSGraphic line = drawLine();
            // a palm-sized contact on the pen tool erases instead of writing
            board.palm(60f, 200, 60, 200, 240);
            assertFalse(line.isAvailable());
            assertTrue(board.visible().isEmpty());
        } finally {
            thresholds.setErasureOpen(0, false);
        }
    }
}
