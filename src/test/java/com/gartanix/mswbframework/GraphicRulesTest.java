/*
 * Checks how graphics and page backgrounds behave on a board driven by BoardRule. Some tests pick
 * a gesture index and drag on the board, then assert on the graphics the page holds afterwards.
 * Others build graphics directly, draw them onto a Bitmap-backed Canvas and read pixels, which is
 * why Robolectric's native graphics mode is used. GlobalDataManager is a shared singleton: the
 * text test restores the remote origin drawer size in a finally block so later tests do not see
 * it.
 */
package com.gartanix.mswbframework;

import static org.junit.Assert.*;

import android.graphics.*;
import android.util.Size;

import com.gartanix.mswbframework.bg.DefaultBgColors;
import com.gartanix.mswbframework.bg.DotDrawable;
import com.gartanix.mswbframework.gesture.MSGestureIndexs;
import com.gartanix.mswbframework.gesture.MSGestureTrace;
import com.gartanix.mswbframework.graphic.*;
import com.gartanix.mswhiteboardsdk.fragment.ReadySurfaceView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Rules of the graphics and backgrounds, on plain input: shapes drawn, resized, copied and loaded
 * as the engine does it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ReadySurfaceView.class)
public class GraphicRulesTest {
    /**
     * A new board for each test, driven by gesture index and start and end points; BoardRule.W and
     * BoardRule.H size the frames the drawing tests create.
     */
    @Rule
    public BoardRule board = new BoardRule();

    /**
     * A capsule from (100,100) to (300,200) is crossed by a vertical select stroke at x=200 from
     * y=60 to y=240. That stroke is a straight line through the shape, not a closed loop around
     * it, and it must still select the capsule.
     */
    @Test
    public void lassoLineAcrossCapsuleSelectsIt() {
        board.select(MSGestureIndexs.GESTURE_CAPSULERECT);
        board.drag(100, 100, 300, 200);
        // Nothing else has been drawn in this test, so the first visible graphic is the capsule
        // just made.
        MSGraphic capsule = board.visible().get(0);
        assertTrue(capsule instanceof MSGraphicCapsuleRect);

        board.select(MSGestureIndexs.GESTURE_SELECT);
        board.drag(200, 60, 200, 240);
        assertTrue(capsule.isSelected());
    }

    /**
     * A zero-length drag at the circle's centre acts as a tap with the select tool, and selecting
     * the circle must make its name label unavailable.
     */
    @Test
    public void tapSelectingShapeHidesItsNameLabel() {
        board.select(MSGestureIndexs.GESTURE_DRAWCIRCLE);
        board.drag(150, 100, 250, 200);
        MSGraphic circle = board.visible().get(0);
        MSGraphicNameLabel label = new MSGraphicNameLabel();
        // The label is tied to the circle only by its parent graphic id and by being in the page's
        // name-label layer list; the circle holds no reference to it.
        label.setParentGraphicId(circle.getId());
        label.setAvailable(true);
        board.page().getGraphicManager().getNameLabelLayerGraphics().add(label);

        board.select(MSGestureIndexs.GESTURE_SELECT);
        board.drag(200, 150, 200, 150);
        assertTrue(circle.isSelected());
        assertFalse(label.isAvailable());
    }

    /**
     * A ring 24 px across, from x=188 to x=212 at y=150, is drawn with a 4 px pen, and a single
     * rect-eraser tap at its centre must erase the whole graphic.
     */
    @Test
    public void eraserCoveringHollowCircleErasesIt() {
        // Coarse rect erase is switched on in the shared singleton before the eraser is used.
        GlobalDataManager.getInstance().setCoarseRectEraseEnabled(true);
        board.select(MSGestureIndexs.GESTURE_DRAWCIRCLE);
        ((MSGestureTrace) board.dispatcher.getGesture(MSGestureIndexs.GESTURE_DRAWCIRCLE)).setBigPenSize(4f);
        board.drag(188, 150, 212, 150);
        MSGraphic circle = board.visible().get(0);

        board.select(MSGestureIndexs.GESTURE_RECTERASURE);
        board.drag(200, 150, 200, 150); // the 34 px eraser covers the whole ring
        assertFalse(circle.isAvailable());
    }

    /**
     * A parent holding a child must still produce its toString, starting with the MSGraphic{
     * prefix, rather than failing on the child.
     */
    @Test
    public void graphicWithChildPrints() {
        MSGraphicEllipse parent = new MSGraphicEllipse();
        parent.addChild(new MSGraphicEllipse());
        assertTrue(parent.toString().startsWith("MSGraphic{"));
    }

    /**
     * The first draw goes to a Canvas that has no bitmap. The second draw, onto a 40 x 40 page,
     * must still fill that page with DefaultBgColors.DarkBgColor, which is checked at pixel (0,0).
     */
    @Test
    public void backgroundPaintsAfterFirstDrawOnEmptyCanvas() {
        DotDrawable dots = new DotDrawable();
        dots.draw(new Canvas());
        Bitmap page = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        dots.draw(new Canvas(page));
        assertEquals(DefaultBgColors.DarkBgColor, page.getPixel(0, 0));
    }

    /**
     * The grid is drawn twice onto the same frame to show that drawing keeps the points.
     * getHorizonPoint must still return the second list, whose third entry is (250,50).
     */
    @Test
    public void gridDrawsItsLinesAndKeepsItsPoints() {
        MSGraphicGrid grid = new MSGraphicGrid();
        grid.setStrokeColor(Color.RED);
        grid.setStrokeSize(2f);
        grid.setPoints(Arrays.asList(new PointF(50, 50), new PointF(50, 150)),
                Arrays.asList(new PointF(50, 50), new PointF(150, 50), new PointF(250, 50)));
        Bitmap frame = Bitmap.createBitmap(BoardRule.W, BoardRule.H, Bitmap.Config.ARGB_8888);
        grid.draw(new Canvas(frame));
        grid.draw(new Canvas(frame));
        assertEquals(new PointF(250, 50), grid.getHorizonPoint().get(2));
        assertEquals(Color.RED, frame.getPixel(250, 100)); // right column line
        assertEquals(Color.RED, frame.getPixel(200, 150)); // bottom row line
    }

    /**
     * Rebuilds a text as the loader would and rescales it to the same drawer size, then checks
     * that clone() keeps the bound's top within 2 px.
     */
    @Test
    public void textCopiedAfterCanvasResizeKeepsItsPlace() {
        // The remote origin drawer size lives in the shared singleton, so the finally block sets
        // it back to 0 even when the assertion fails.
        GlobalDataManager data = GlobalDataManager.getInstance();
        data.setRemoteOriginDrawerWidth(BoardRule.W);
        data.setRemoteOriginDrawerHeight(BoardRule.H);
        try {
            // as MSGraphicTextLoader restores a text, then MSPage rescales it
            MSGraphicText text = new MSGraphicText();
            text.setOriginDrawerSize(new Size(BoardRule.W, BoardRule.H));
            text.setTextWithBounds("Hello", new RectF(100, 100, 300, 160));
            // The steps run in the order the comment above gives: origin rect, then resize, then
            // transformEnd. The clone therefore copies a text that has already been rescaled.
            text.makeOriginRect4Async();
            text.updateSizeAfterCanvasSizeChanged(BoardRule.W, BoardRule.H);
            text.transformEnd();
            assertEquals(text.getBound().top, text.clone().getBound().top, 2);
        } finally {
            data.setRemoteOriginDrawerWidth(0);
            data.setRemoteOriginDrawerHeight(0);
        }
    }

    /**
     * The origin layer is twice the drawer size, so rescaling to W x H changes the frame. The
     * original and a copy made before the rescale must end up with left and right edges within 1
     * px of each other.
     */
    @Test
    public void circleCopiedAfterCanvasResizeKeepsItsPlace() {
        board.select(MSGestureIndexs.GESTURE_DRAWCIRCLE);
        board.drag(100, 100, 200, 160);
        MSGraphicCircle circle = (MSGraphicCircle) board.visible().get(0);
        circle.setOriginDrawerSize(new Size(BoardRule.W, BoardRule.H));
        // made while the drawer was twice as large
        circle.setOriginLayerSize(new Size(BoardRule.W * 2, BoardRule.H * 2));
        // The copy is made before either rescale, so it has to carry its origin sizes by itself.
        MSGraphicCircle copy = (MSGraphicCircle) circle.clone();
        circle.updateFrame4CanvasSizeChanged(BoardRule.W, BoardRule.H);
        copy.updateFrame4CanvasSizeChanged(BoardRule.W, BoardRule.H);
        assertEquals(circle.getBound().left, copy.getBound().left, 1);
        assertEquals(circle.getBound().right, copy.getBound().right, 1);
    }

    /**
     * A picture whose file is missing fails exactly once. After the PNG is written, a later draw
     * must load it, so one failure does not block later attempts.
     */
    @Test
    public void pictureLoadsOnNextFrameAfterFailedLoad() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "late.png");
        // The file is deleted first so the first draw finds nothing, whatever an earlier run left
        // in the cache directory.
        file.delete();
        MSGraphicPic pic = new MSGraphicPic();
        pic.setUrl(file.getAbsolutePath());
        // Atomic counters let the listener callbacks, which may run on another thread, share their
        // counts with the polling waits.
        AtomicInteger failed = new AtomicInteger(), loaded = new AtomicInteger();
        pic.addPicLoadListener(new PicLoadListener() {
            public void onPicLoadSuccess(MSGraphic ms) { loaded.incrementAndGet(); }
            public void onPicLoadFailed(MSGraphic ms, String reason) { failed.incrementAndGet(); }
            public void onPicLoadRemoved(MSGraphic ms) { }
        });
        Canvas frame = new Canvas(Bitmap.createBitmap(BoardRule.W, BoardRule.H, Bitmap.Config.ARGB_8888));
        pic.draw(frame); // the picture is not there yet
        board.waitFor(() -> failed.get() == 1);

        BoardRule.writeBluePng(file, 40, 30);
        // Each poll draws again, so a new load attempt can start once the file exists.
        board.waitFor(() -> {
            pic.draw(frame);
            return loaded.get() == 1;
        });
    }
}
