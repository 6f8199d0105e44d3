/*
 * Exercises each drawing job of the engine on a BoardRule board. Some tests change the board
 * through gestures fed by board.drag. Others build actions with MSActionAppGenerator and run their
 * start, doing and end calls in the same order as the SDK. Every test waits for the drawer with
 * board.idle or waitFor before it checks the page's graphics, the action manager's undo and redo
 * stacks, or pixels of board.screen. The stroke and clear helpers, and the instruments, find and
 * drag helpers, hold the shared wiring. The fields selected and controller carry per-test state
 * set by the selection listener and by instruments().
 */
package com.gartanix.mswbframework;

import static org.junit.Assert.*;

import android.graphics.*;
import android.view.MotionEvent;

import com.gartanix.mswbframework.action.*;
import com.gartanix.mswbframework.bean.MSRoleType;
import com.gartanix.mswbframework.bean.MSUserInfo;
import com.gartanix.mswbframework.generator.MSActionAppGenerator;
import com.gartanix.mswbframework.gesture.*;
import com.gartanix.mswbframework.graphic.*;
import com.gartanix.mswbframework.instrument.MSInstrumentConfig;
import com.gartanix.mswbframework.instrument.MSInstrumentController;
import com.gartanix.mswbframework.instrument.bridge.*;
import com.gartanix.mswbframework.instrument.compass.MSCompassConfig;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentGraphic;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentHitZone;
import com.gartanix.mswbframework.instrument.ruler.MSRulerConfig;
import com.gartanix.mswbframework.ocr.RecognizeResult;
import com.gartanix.mswbframework.page.*;
import com.gartanix.mswhiteboardsdk.fragment.ReadySurfaceView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Each drawing job of the engine, driven as the SDK drives it, on a Robolectric canvas.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ReadySurfaceView.class)
public class EngineJobsTest {
    @Rule
    public BoardRule board = new BoardRule();

    @Test
    public void penStrokeBecomesTraceOnScreen() {
        // The composite trace draws with its small pen, so colour and size are set on that
        // gesture.
        board.select(MSGestureIndexs.GESTURE_COMPOSITE_TRACE);
        MSGestureTrace pen = ((MSGestureCompositeTrace) board.dispatcher
                .getGesture(MSGestureIndexs.GESTURE_COMPOSITE_TRACE)).getSmallPenGesture();
        pen.setSmallPenColor(Color.RED);
        pen.setSmallPenSize(6f);
        // The polyline runs through 50,50, 120,80 and 200,150. Its bound must contain the
        // rectangle 60,60 to 190,140, which lies inside the path.
        board.drag(50, 50, 120, 80, 200, 150);
        assertEquals(1, board.visible().size());
        MSGraphic trace = board.visible().get(0);
        assertTrue(trace instanceof MSGraphicTrace);
        assertTrue(trace.getBound().contains(new RectF(60, 60, 190, 140)));
        assertEquals(1, board.page().getActionManager().getUndoActions().size());
        // 120,80 is a vertex of the stroke, so the pixel there is painted red.
        assertEquals(Color.RED, board.screen.getPixel(120, 80));
    }

    @Test
    public void eachShapeToolDrawsOneGraphic() {
        int[] tools = {MSGestureIndexs.GESTURE_DRAWLINE, MSGestureIndexs.GESTURE_DRAWARROWLINE,
                MSGestureIndexs.GESTURE_DRAWCIRCLE, MSGestureIndexs.GESTURE_DRAWEQUILATERALTRIANGLE,
                MSGestureIndexs.GESTURE_DRAWRECT, MSGestureIndexs.GESTURE_DRAWEQUILATERALHEXAGON,
                MSGestureIndexs.GESTURE_DRAWPENTAGON, MSGestureIndexs.GESTURE_DRAWPARALLELOGRAM,
                MSGestureIndexs.GESTURE_RHOMBUS, MSGestureIndexs.GESTURE_CAPSULERECT};
        // the SDK uses the arrow-line gesture only for arrow types
        ((MSGestureDrawArrowLine) board.dispatcher.getGesture(MSGestureIndexs.GESTURE_DRAWARROWLINE))
                .setLineType(LineType.SOLID_SINGLE);
        // Each pass draws once, undoes and redoes, so pass i always starts with i graphics and
        // ends with i + 1.
        for (int i = 0; i < tools.length; i++) {
            board.select(tools[i]);
            MSGestureTrace tool = (MSGestureTrace) board.dispatcher.getGesture(tools[i]);
            tool.setBigPenColor(Color.GREEN);
            tool.setBigPenSize(4f);
            int ink = board.inkOnScreen();
            // Five columns 80 px wide and rows 150 px apart. For example, i = 7 gives x = 160 and
            // y = 150, a drag from 170,170 to 230,280.
            float x = 80 * (i % 5), y = 150 * (i / 5);
            board.drag(x + 10, y + 20, x + 70, y + 130);
            assertEquals("tool " + tools[i], i + 1, board.visible().size());
            // Comparing against the ink before the drag shows that this tool painted something
            // new.
            assertTrue("tool " + tools[i], board.inkOnScreen() > ink);
            board.page().getActionManager().undoAction();
            board.idle();
            assertEquals("undo of tool " + tools[i], i, board.visible().size());
            board.page().getActionManager().redoAction();
            board.idle();
        }
    }

    @Test
    public void laserShowsTrailWithoutLeavingGraphics() {
        board.select(MSGestureIndexs.GESTURE_LASERTRACE);
        ((MSGestureTrace) board.dispatcher.getGesture(MSGestureIndexs.GESTURE_LASERTRACE)).setBigPenColor(Color.RED);
        // DOWN and MOVE only; the trail is checked while the finger is still down.
        board.dispatcher.onTouchEvent(board.event(MotionEvent.ACTION_DOWN, 100, 100, 0));
        board.dispatcher.onTouchEvent(board.event(MotionEvent.ACTION_MOVE, 160, 120, 0));
        board.idle();
        assertEquals(Color.RED, board.screen.getPixel(160, 120));
        board.dispatcher.onTouchEvent(board.event(MotionEvent.ACTION_UP, 160, 120, 0));
        board.idle();
        assertTrue(board.visible().isEmpty());
        // After UP, the laser leaves no graphic and its red pixel is gone.
        assertFalse("trail left after UP", board.screen.getPixel(160, 120) == Color.RED);
    }

    @Test
    public void insertedPictureAndGridBackgroundShowInPageSnapshot() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
        BoardRule.writeBluePng(file, 80, 60);
        MSPageGridLineDrawable grid = new MSPageGridLineDrawable();
        grid.setColor(Color.WHITE);
        grid.setLineColor(Color.BLACK);
        // A grid background with a white fill and black lines.
        board.page().setBackground(grid);
        MSActionDrawPic pic = (MSActionDrawPic) MSActionAppGenerator.generateAction(board.page(),
                MSActionType.ACTION_DRAWPIC, board.user);
        // The result's text is the file path. Its rectangle 160,120 to 240,180 has its centre at
        // 200,150, the pixel checked below.
        pic.end(new RecognizeResult(file.getAbsolutePath(), 1f, 0L, new ArrayList<>(), new RectF(160, 120, 240, 180)));
        // The picture loads asynchronously, so the test waits for the pixel instead of calling
        // idle.
        board.waitFor(() -> board.screen.getPixel(200, 150) == Color.BLUE);
        assertTrue(board.visible().get(0) instanceof MSGraphicPic);

        Bitmap snapshot = Bitmap.createBitmap(BoardRule.W, BoardRule.H, Bitmap.Config.ARGB_8888);
        // the SDK's exporters take snapshots off the main thread
        Thread export = new Thread(() -> board.page().snapShotToBitmap(new Canvas(snapshot)));
        export.start();
        // Polls through waitFor instead of join(), so the main looper keeps running while the
        // snapshot thread works.
        board.waitFor(() -> !export.isAlive());
        assertEquals(Color.BLUE, snapshot.getPixel(200, 150));
        // The test expects 60,60 to fall between grid lines and 120,60 on one.
        assertEquals(Color.WHITE, snapshot.getPixel(60, 60));
        assertEquals(Color.BLACK, snapshot.getPixel(120, 60));
    }

    @Test
    public void segmentErasureSplitsTraceAndUndoRestoresIt() {
        // With coarse erasure off, the rectangle eraser cuts the stroke instead of removing it.
        GlobalDataManager.getInstance().setCoarseRectEraseEnabled(false);
        MSGraphic line = stroke(150);
        board.select(MSGestureIndexs.GESTURE_RECTERASURE);
        // A vertical drag at x = 200 crosses the horizontal line drawn from 40 to 360 at y = 150.
        board.drag(200, 60, 200, 240);

        List<MSGraphic> pieces = board.visible();
        assertFalse(line.isAvailable());
        assertEquals(2, pieces.size());
        RectF left = pieces.get(0).getBound(), right = pieces.get(1).getBound();
        // The pieces come back in no guaranteed order, so they are sorted by their left edge.
        if (left.left > right.left) {
            RectF t = left;
            left = right;
            right = t;
        }
        assertTrue(left.left < 60 && left.right < 200);
        assertTrue(right.left > 200 && right.right > 340);

        // One undo removes both pieces and brings the whole line back.
        board.page().getActionManager().undoAction();
        board.idle();
        assertEquals(1, board.visible().size());
        assertTrue(line.isAvailable());
    }

    @Test
    public void coarseErasureRemovesWholeTrace() {
        GlobalDataManager.getInstance().setCoarseRectEraseEnabled(true);
        MSGraphic line = stroke(150);
        board.select(MSGestureIndexs.GESTURE_RECTERASURE);
        board.drag(200, 60, 200, 240);
        assertFalse(line.isAvailable());
        assertTrue(board.visible().isEmpty());
    }

    @Test
    public void palmOnPenSwitchesToBackHandErasure() {
        GlobalDataManager.getInstance().setCoarseRectEraseEnabled(true);
        MSGraphic line = stroke(150);
        // with the default thresholds a palm-sized contact on the pen tool erases instead of writing
        board.palm(70f, 200, 60, 200, 240);
        // Coarse erasure is on, so the palm removes the whole line rather than a cut.
        assertFalse(line.isAvailable());
        assertTrue(board.visible().isEmpty());

        // a palm found only on MOVE turns the plain pen's touch into erasure from there on
        line = stroke(150);
        board.select(MSGestureIndexs.GESTURE_DRAWTRACE);
        // DOWN arrives with touchMajor 0, so it starts as writing. Every MOVE then carries 70,
        // from y = 64 to y = 240 in 4 px steps.
        board.dispatcher.onTouchEvent(board.event(MotionEvent.ACTION_DOWN, 200, 60, 0));
        for (int y = 64; y <= 240; y += 4) {
            board.dispatcher.onTouchEvent(board.event(MotionEvent.ACTION_MOVE, 200, y, 70));
        }
        board.idle();
        board.dispatcher.onTouchEvent(board.event(MotionEvent.ACTION_UP, 200, 240, 70));
        board.idle();
        assertFalse(line.isAvailable());
        assertTrue(board.visible().isEmpty());
    }

    /** A 6 px pen stroke across the board at height y. */
    private MSGraphic stroke(float y) {
        // Selects the pen and sets a width of 6 before every stroke, since a test may have
        // switched tools in between.
        board.select(MSGestureIndexs.GESTURE_COMPOSITE_TRACE);
        ((MSGestureCompositeTrace) board.dispatcher.getGesture(MSGestureIndexs.GESTURE_COMPOSITE_TRACE))
                .getSmallPenGesture().setSmallPenSize(6f);
        board.drag(40, y, 360, y);
        List<MSGraphic> all = board.page().getGraphicManager().getGraphics();
        // Returns the last graphic in the list, the one just drawn, whether it is available or
        // not.
        return all.get(all.size() - 1);
    }

    @Test
    public void undoRedoStacksAndNewActionDropsRedo() {
        MSGraphic a = stroke(60);
        MSGraphic b = stroke(120);
        MSActionManager actions = board.page().getActionManager();
        assertTrue(actions.undoAction().isSuccess());
        board.idle();
        assertTrue(a.isAvailable());
        assertFalse(b.isAvailable());
        assertEquals(1, actions.getRedoActions().size());
        assertTrue(actions.redoAction().isSuccess());
        board.idle();
        assertTrue(b.isAvailable());
        // The redo stack is empty after the redo, so another redo reports failure.
        assertFalse(actions.redoAction().isSuccess());

        actions.undoAction();
        board.idle();
        // Drawing after an undo empties the redo stack, which leaves a and the new stroke on the
        // undo stack.
        stroke(180);
        assertTrue(actions.getRedoActions().isEmpty());
        assertEquals(2, actions.getUndoActions().size());
        assertEquals(2, board.visible().size());
    }

    /**
     * Runs a clear with the user from GlobalDataManager, which is still u1 even after the
     * dispatcher switches to u2.
     */
    private void clear(MSClearAllEnum type) {
        // as the SDK's view model runs a clear: start, doing and end at once
        MSActionClearAll clear = (MSActionClearAll) MSActionAppGenerator.generateAction(board.page(),
                MSActionType.ACTION_CLEARALL, GlobalDataManager.getInstance().getCurrentUserInfo());
        clear.setActionClearAllType(type);
        clear.start(null);
        clear.doing(null);
        clear.end(null);
        board.idle();
    }

    @Test
    public void clearSelfOtherAndAll() {
        MSGraphic mine = stroke(60);
        // updateUserInfo makes the dispatcher stamp the graphics it draws next with u2.
        board.dispatcher.setUserInfo(new MSUserInfo("u2", MSRoleType.Participant, false, "other"));
        board.dispatcher.updateUserInfo();
        MSGraphic theirs = stroke(120);
        assertEquals("u2", theirs.getUserInfo().getMzNumber());

        // Passing SELF_TYPE's code through fromCode must give back SELF_TYPE; only u1's stroke
        // goes.
        clear(MSClearAllEnum.fromCode(MSClearAllEnum.SELF_TYPE.getCode()));
        assertFalse(mine.isAvailable());
        assertTrue(theirs.isAvailable());
        // Undoing the clear restores mine before the next clear runs.
        board.page().getActionManager().undoAction();
        board.idle();
        assertTrue(mine.isAvailable());

        clear(MSClearAllEnum.OTHER_TYPE);
        assertTrue(mine.isAvailable());
        assertFalse(theirs.isAvailable());

        clear(MSClearAllEnum.ALL_TYPE);
        assertTrue(board.visible().isEmpty());
        // After clearing everything, the screen shows only the empty page's background again.
        assertEquals(board.blank, board.inkOnScreen());
    }

    @Test
    public void pagesAddSelectAndRemove() {
        MSGraphic first = stroke(60);
        MSPage page0 = board.page();
        // generatePage appends the new page at index 1 without selecting it.
        MSPage page1 = board.pageManager.generatePage();
        assertTrue(board.pageManager.selectPage(1));
        board.idle();
        assertEquals(board.blank, board.inkOnScreen());
        stroke(120);
        // Each page keeps its own graphics; the stroke on page 1 does not appear on page 0.
        assertEquals(1, page1.getGraphicManager().getGraphics().size());
        assertEquals(1, page0.getGraphicManager().getGraphics().size());

        // removing the active last page selects the one before it
        MSPageRemovalResult removed = board.pageManager.removePage(1);
        board.idle();
        assertTrue(removed.isSuccess());
        assertEquals(page1.getId(), removed.getRemovedPageId());
        assertSame(page0, board.page());
        assertTrue(first.isAvailable());
        assertTrue(board.inkOnScreen() > board.blank);
        // Only one page is left, so index 1 no longer exists and removal fails.
        assertFalse(board.pageManager.removePage(1).isSuccess());

        // removing the only page leaves a fresh empty one
        removed = board.pageManager.removePage(0);
        board.idle();
        assertEquals(1, board.pageManager.getPageCount());
        assertNotEquals(page0.getId(), board.page().getId());
        // The removal result names the page created to replace the last one.
        assertEquals(removed.getAddedPageId(), board.page().getId());
        assertEquals(board.blank, board.inkOnScreen());
    }

    /**
     * Set by the selection listener's onSelected; box() reads the selection UI from it.
     */
    private MSActionSelect selected;

    private long strokes() {
        // Counts only the strokes among the available graphics.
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
        // Dragging from the stroke's centre by 60,50 moves it by the same amount, within 3 px.
        board.drag(before.centerX(), before.centerY(), before.centerX() + 60, before.centerY() + 50);
        RectF moved = new RectF(stroke.getBound());
        assertEquals(before.left + 60, moved.left, 3);
        assertEquals(before.top + 50, moved.top, 3);

        PointF corner = box().getCornerPoint(4);
        // Dragging corner point 4 outward by 60,60 scales the stroke; its width must grow by more
        // than 20 px.
        board.drag(corner.x, corner.y, corner.x + 60, corner.y + 60);
        assertTrue(stroke.getBound().width() > moved.width() + 20);

        RectF scaled = new RectF(stroke.getBound());
        PointF top = box().getCornerPoint(1), centre = box().getCornerPoint(8);
        PointF handle = null;
        // Searches upward from corner point 1 in 2 px steps, up to 150 px, for the spot where
        // checkTransformState returns 16, the state this test uses as the rotation handle.
        for (float dy = 0; dy < 150 && handle == null; dy += 2) {
            if (box().checkTransformState(new PointF(top.x, top.y - dy)) == 16) {
                handle = new PointF(top.x, top.y - dy);
            }
        }
        assertNotNull("rotation handle", handle);
        // r is the handle's height above centre point 8. The drag goes from the top, through 45
        // degrees (0.7 is about cos 45), to r right of centre, a quarter turn that makes the
        // horizontal stroke vertical.
        float r = centre.y - handle.y;
        board.drag(handle.x, handle.y, centre.x + r * 0.7f, centre.y - r * 0.7f, centre.x + r, centre.y);
        RectF rotated = stroke.getBound();
        assertTrue(rotated.height() > scaled.height() * 2 && rotated.width() < scaled.width() / 2);

        // copy and delete as the SDK's selection toolbar runs them
        MSActionCopy copy = (MSActionCopy) MSActionAppGenerator.generateAction(board.page(), MSActionType.ACTION_COPY, board.user);
        copy.setCopyList(selected.getSelectedGraphics());
        Matrix shift = new Matrix();
        shift.postTranslate(50, 50);
        // The copies are shifted by 50,50 and committed before the action runs. The offset ratios
        // are 50/400 = 0.125 and 50/300 ≈ 0.167.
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
        // The delete action gets its own copy of the selection list.
        List<MSGraphic> doomed = new ArrayList<>(selected.getSelectedGraphics());
        delete.setSelectedGraphics(doomed);
        delete.start(null);
        delete.doing(null);
        delete.end(null);
        select.unSelectedAll();
        board.idle();
        assertFalse(stroke.isAvailable());
        // The original is deleted and the copy remains, leaving one stroke.
        assertEquals(1, strokes());
    }

    private MSInstrumentController controller;

    private void instruments() {
        // wired as the SDK's fragment wires its instrument layer
        MSLineStyleProfile style = new MSLineStyleProfile(5, Color.RED, 4f, 2f, 255);
        MSPageLineBridge bridge = new MSPageLineBridge(() -> board.page(), new MSLineStyleProvider() {
            public MSUserInfo getUserInfo() { return board.user; }
            public MSLineStyleProfile getSmallPenStyle() { return style; }
            public MSLineStyleProfile getBigPenStyle() { return style; }
        });
        // Touch slop and minimum draw length are both 8 px.
        controller = new MSInstrumentController(new MSInstrumentConfig().setTouchSlopPx(8).setMinimumDrawLengthPx(8), bridge);
        controller.onViewportChanged(BoardRule.W * 2, BoardRule.H * 2);
    }

    private PointF find(MSInstrumentGraphic instrument, MSInstrumentHitZone zone) {
        RectF b = instrument.getOverlayBounds();
        // Scans the overlay bounds in 2 px steps and returns the first point in the zone, or null
        // if there is none.
        for (float y = b.top; y <= b.bottom; y += 2) {
            for (float x = b.left; x <= b.right; x += 2) {
                if (instrument.hitTest(x, y).getZone() == zone) {
                    return new PointF(x, y);
                }
            }
        }
        return null;
    }

    private void drag(PointF from, float dx, float dy) {
        controller.onTouchEvent(board.event(MotionEvent.ACTION_DOWN, from.x, from.y, 0));
        // Twenty evenly spaced MOVEs, with an idle before UP as in palm.
        for (int i = 1; i <= 20; i++) {
            controller.onTouchEvent(board.event(MotionEvent.ACTION_MOVE, from.x + dx * i / 20, from.y + dy * i / 20, 0));
        }
        board.idle();
        controller.onTouchEvent(board.event(MotionEvent.ACTION_UP, from.x + dx, from.y + dy, 0));
        board.idle();
    }

    @Test
    public void drawingAlongRulerEdgeMakesStraightLine() {
        instruments();
        MSInstrumentGraphic ruler = controller.addStraightRuler(MSRulerConfig.createDefault(RuntimeEnvironment.getApplication()));
        PointF edge = find(ruler, MSInstrumentHitZone.DRAW_EDGE_TOP);
        assertNotNull(edge);
        // The drag runs 120 px along the edge and 15 px away from it. The result must be over 100
        // px wide and under 15 px tall, so it follows the edge rather than the finger.
        drag(edge, 120, 15);
        assertEquals(1, board.visible().size());
        RectF line = board.visible().get(0).getBound();
        assertTrue(line.width() > 100 && line.height() < 15);
    }

    @Test
    public void compassDrawsArcOnPage() {
        instruments();
        MSInstrumentGraphic compass = controller.addCompass(MSCompassConfig.createDefault(RuntimeEnvironment.getApplication()));
        PointF pen = find(compass, MSInstrumentHitZone.COMPASS_DRAW);
        assertNotNull(pen);
        // Dragging the compass pen by -80,80 draws one arc whose bound is more than 20 px wide.
        drag(pen, -80, 80);
        assertEquals(1, board.visible().size());
        MSGraphic arc = board.visible().get(0);
        assertTrue(arc.getBound().width() > 20);
    }
}
