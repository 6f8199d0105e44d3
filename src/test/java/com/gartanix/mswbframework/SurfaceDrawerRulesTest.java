/*
 * Drives the page manager, the surface drawer and its message queue on the BoardRule board, and
 * checks the result as pixels or elapsed time. Strokes go through stroke, which picks the
 * composite trace tool, sets colour and size on its small pen and drags along the given points.
 * board.idle lets queued drawing finish before pixels of board.screen are read. The release test
 * puts a slow REDRAW message on the drawer thread and times releaseResources against it.
 */
package com.gartanix.mswbframework;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.gartanix.mswbframework.gesture.MSGestureCompositeTrace;
import com.gartanix.mswbframework.gesture.MSGestureIndexs;
import com.gartanix.mswbframework.gesture.MSGestureTrace;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswhiteboardsdk.fragment.ReadySurfaceView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The surface drawers and their message queue, driven on the board of {@link BoardRule}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ReadySurfaceView.class)
public class SurfaceDrawerRulesTest {
    @Rule
    public BoardRule board = new BoardRule();

    @Test
    public void switchingToPageWithoutBackgroundShowsItsGraphics() {
        // Index 1 is the generated page. A blue stroke is drawn there, the board goes back to page
        // 0, and page1 loses its background while not shown.
        MSPage page1 = board.pageManager.generatePage();
        assertTrue(board.pageManager.selectPage(1));
        board.idle();
        stroke(Color.BLUE, 200, 200, 300, 220);
        assertTrue(board.pageManager.selectPage(0));
        board.idle();
        page1.setBackground(null);
        assertTrue(board.pageManager.selectPage(1));
        board.idle();
        // On return, (250,210) lies on the stroke from (200,200) to (300,220): halfway along x, y
        // is 210.
        assertEquals(Color.BLUE, board.screen.getPixel(250, 210));
    }

    @Test
    public void savingToLargerBitmapScalesGraphicsUp() {
        // The stroke passes (120,80); in a bitmap twice the board size each way, that point maps
        // to (240,160), so red there shows the graphics were scaled by 2.
        stroke(Color.RED, 50, 50, 120, 80, 200, 150);
        Bitmap bitmap = Bitmap.createBitmap(2 * BoardRule.W, 2 * BoardRule.H, Bitmap.Config.ARGB_8888);
        board.drawer().saveAsBitmapImmediate(bitmap, board.page());
        assertEquals(Color.RED, bitmap.getPixel(240, 160));
    }

    @Test
    public void releaseDoesNotWaitPastTimeoutForRunningDraw() throws Exception {
        // running signals that getData has started; gate stays closed until releaseResources has
        // returned, so the draw is still running for the whole release call.
        CountDownLatch running = new CountDownLatch(1), gate = new CountDownLatch(1);
        // a redraw that takes 3 s on the drawer thread and, like drawing code, ignores interrupts
        board.drawer().requestDraw(new MSWBDrawerMessage() {
            {
                // The instance initializer sets the inherited messageType field.
                messageType = MSWBDrawerMessageType.REDRAW;
            }

            @Override
            public Object getData() {
                running.countDown();
                long end = System.currentTimeMillis() + 3000;
                boolean interrupted = false;
                // After an interrupt the loop keeps waiting until the gate opens or 3 s pass, and
                // only then restores the interrupt flag, so an interrupt cannot end the draw
                // early.
                while (gate.getCount() > 0 && System.currentTimeMillis() < end) {
                    try {
                        gate.await(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                return board.page();
            }

            @Override
            public boolean isSameMessage(MSWBDrawerMessage message) {
                // Returns false for every message, so no queued message counts as the same as this
                // one.
                return false;
            }
        });
        // Waits up to 5 s for the draw to start before timing release.
        assertTrue(running.await(5, TimeUnit.SECONDS));
        long start = System.currentTimeMillis();
        board.drawer().releaseResources();
        long took = System.currentTimeMillis() - start;
        gate.countDown();
        // 2 s is below the 3 s the draw would take, so passing shows that release returned before
        // the draw ended.
        assertTrue("release waited " + took + " ms", took < 2000);
    }

    /**
     * xy holds x, y pairs in order and is passed straight to board.drag.
     */
    private void stroke(int color, float... xy) {
        board.select(MSGestureIndexs.GESTURE_COMPOSITE_TRACE);
        MSGestureTrace pen = ((MSGestureCompositeTrace) board.dispatcher
                .getGesture(MSGestureIndexs.GESTURE_COMPOSITE_TRACE)).getSmallPenGesture();
        pen.setSmallPenColor(color);
        pen.setSmallPenSize(6f);
        board.drag(xy);
    }
}
