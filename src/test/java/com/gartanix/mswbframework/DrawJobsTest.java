package com.gartanix.mswbframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionDrawPic;
import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.generator.MSActionAppGenerator;
import com.gartanix.mswbframework.gesture.LineType;
import com.gartanix.mswbframework.gesture.MSGestureCompositeTrace;
import com.gartanix.mswbframework.gesture.MSGestureDrawArrowLine;
import com.gartanix.mswbframework.gesture.MSGestureIndexs;
import com.gartanix.mswbframework.gesture.MSGestureTrace;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicPic;
import com.gartanix.mswbframework.graphic.MSGraphicTrace;
import com.gartanix.mswbframework.ocr.RecognizeResult;
import com.gartanix.mswbframework.page.MSPageGridLineDrawable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawJobsTest {
    @Rule
    public BoardRule board = new BoardRule();

    @Test
    public void penStrokeBecomesTraceOnScreen() {
        board.select(MSGestureIndexs.GESTURE_COMPOSITE_TRACE);
        MSGestureTrace pen = ((MSGestureCompositeTrace) board.dispatcher
                .getGesture(MSGestureIndexs.GESTURE_COMPOSITE_TRACE)).getSmallPenGesture();
        pen.setSmallPenColor(Color.RED);
        pen.setSmallPenSize(6f);
        board.drag(50, 50, 120, 80, 200, 150);
        assertEquals(1, board.visible().size());
        MSGraphic trace = board.visible().get(0);
        assertTrue(trace instanceof MSGraphicTrace);
        assertTrue(trace.getBound().contains(new RectF(60, 60, 190, 140)));
        assertEquals(1, board.page().getActionManager().getUndoActions().size());
        assertEquals(Color.RED, board.view.screen.getPixel(120, 80));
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
        for (int i = 0; i < tools.length; i++) {
            board.select(tools[i]);
            MSGestureTrace tool = (MSGestureTrace) board.dispatcher.getGesture(tools[i]);
            tool.setBigPenColor(Color.GREEN);
            tool.setBigPenSize(4f);
            int ink = board.inkOnScreen();
            float x = 80 * (i % 5), y = 150 * (i / 5);
            board.drag(x + 10, y + 20, x + 70, y + 130);
            assertEquals("tool " + tools[i], i + 1, board.visible().size());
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
        board.dispatcher.onTouchEvent(board.event(android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        board.dispatcher.onTouchEvent(board.event(android.view.MotionEvent.ACTION_MOVE, 160, 120, 0));
        board.idle();
        assertEquals(Color.RED, board.view.screen.getPixel(160, 120));
        board.dispatcher.onTouchEvent(board.event(android.view.MotionEvent.ACTION_UP, 160, 120, 0));
        board.idle();
        assertTrue(board.visible().isEmpty());
        assertFalse("trail left after UP", board.view.screen.getPixel(160, 120) == Color.RED);
    }

    @Test
    public void insertedPictureAndGridBackgroundShowInPageSnapshot() throws Exception {
        Bitmap blue = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MSPageGridLineDrawable grid = new MSPageGridLineDrawable();
        grid.setColor(Color.WHITE);
        grid.setLineColor(Color.BLACK);
        board.page().setBackground(grid);
        MSActionDrawPic pic = (MSActionDrawPic) MSActionAppGenerator.generateAction(board.page(),
                MSActionType.ACTION_DRAWPIC, board.user);
        pic.end(new RecognizeResult(file.getAbsolutePath(), 1f, 0L, new ArrayList<>(), new RectF(160, 120, 240, 180)));
        board.waitFor(() -> board.view.screen.getPixel(200, 150) == Color.BLUE);
        assertTrue(board.visible().get(0) instanceof MSGraphicPic);

        Bitmap snapshot = Bitmap.createBitmap(BoardRule.W, BoardRule.H, Bitmap.Config.ARGB_8888);
        // the SDK's exporters take snapshots off the main thread
        Thread export = new Thread(() -> board.page().snapShotToBitmap(new Canvas(snapshot)));
        export.start();
        board.waitFor(() -> !export.isAlive());
        assertEquals(Color.BLUE, snapshot.getPixel(200, 150));
        assertEquals(Color.WHITE, snapshot.getPixel(60, 60));
        assertEquals(Color.BLACK, snapshot.getPixel(120, 60));
    }
}
