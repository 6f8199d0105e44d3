/*
 * JUnit rule that builds a fresh whiteboard for each test. before() starts the engine's executor
 * pools and pen and bitmap settings and registers every gesture on one dispatcher. It creates a
 * single W by H page and attaches an MSSurfaceViewWhiteboard to a SurfaceView whose shadow draws
 * into screen. Tests select a gesture, feed synthetic finger MotionEvents through event, palm or
 * drag, and call idle or waitFor. Those two pump Robolectric's main looper and give the drawer
 * thread real time until its queue is quiet. page, visible and inkOnScreen read back the model and
 * the pixels, and after() releases the whiteboard.
 */
package com.gartanix.mswbframework;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.gartanix.mswbframework.bean.MSRoleType;
import com.gartanix.mswbframework.bean.MSUserInfo;
import com.gartanix.mswbframework.gesture.*;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.page.MSPageManager;
import com.gartanix.mswbframework.utils.BitmapConstants;
import com.gartanix.mswbframework.utils.penthresholder.PenThresSetting;
import com.gartanix.mswbframework.utils.threads.ExecutorPool;
import com.gartanix.mswbframework.utils.threads.PicLoadExecutorPool;
import com.gartanix.mswbframework.utils.threads.RemoveableExecutorPool;
import com.gartanix.mswbframework.wbdrawer.MSSurfaceViewDrawer;
import com.gartanix.mswhiteboardsdk.fragment.ReadySurfaceView;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A whiteboard wired as the SDK's fragment and UserManager wire it, on a SurfaceView whose
 * holder posts into the bitmap {@code screen}. Use with @Config(shadows = ReadySurfaceView.class).
 */
public class BoardRule extends ExternalResource {
    /**
     * One size serves as the page size, the surface size and the screen bitmap.
     */
    static final int W = 400, H = 300;
    final MSUserInfo user = new MSUserInfo("u1", MSRoleType.Owner, false, "me");
    final MSGestureDispatcher dispatcher = new MSGestureDispatcher();
    final MSPageManager pageManager = new MSPageManager();
    final Bitmap screen = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
    MSSurfaceViewWhiteboard whiteboard;
    int blank; // inkOnScreen() of the empty page (its background pattern)
    /**
     * eventTime starts at 1000 and grows by 8 for each event; downTime is reset on every DOWN.
     */
    private long downTime, eventTime = 1000;

    @Override
    protected void before() {
        Context ctx = RuntimeEnvironment.getApplication();
        ExecutorPool.start();
        RemoveableExecutorPool.start();
        PicLoadExecutorPool.start(10);
        PenThresSetting.get().init(ctx);
        BitmapConstants.setEraserBitmap(ctx, 0, 26, 34);
        BitmapConstants.setRotateBitmap(ctx, 0, 15, 15);
        // The same user is set globally and on the dispatcher, so graphics and clear-all actions
        // see one owner.
        GlobalDataManager.getInstance().setCurrentUserInfo(user);
        dispatcher.setUserInfo(user);
        MSGestureCompositeTrace composite = new MSGestureCompositeTrace();
        // Every gesture a test selects or looks up with getGesture must be registered in this
        // list.
        for (MSGesture g : new MSGesture[]{new MSGestureDrawTrace(), new MSGestureRectErasure(ctx),
                new MSGestureDrawLine(), new MSGestureMultiTouch(), new MSGestureDrawArrowLine(),
                new MSGestureDrawCircle(), new MSGestureDrawEquilateralTriangle(), new MSGestureDrawRect(),
                new MSGestureDrawEquilateralHexagon(), new MSGestureDrawPentagon(), new MSGestureDrawParallelogram(),
                new MSGestureDrawRhombus(), new MSGestureDrawCapsuleRect(), new MSGestureSelect(ctx),
                new MSGestureDrawTraceWithRecognize(), new MSGestureDrawTraceWithAiPic(),
                new MSGestureDrawTraceWithShape(), composite, new MSGestureLaserTrace()}) {
            dispatcher.addGesture(g);
        }
        // A single MSGestureDrawTrace object serves as both the big and the small pen, so a
        // setting made through either reaches both.
        MSGestureDrawTrace pen = new MSGestureDrawTrace();
        composite.setBigPenGesture(pen);
        composite.setSmallPenGesture(pen);
        pageManager.setPageSize(W, H);
        pageManager.generatePage();
        // Selecting page 0 makes page() return the page just generated.
        pageManager.selectPage(0);
        SurfaceView view = new SurfaceView(ctx);
        // Shadow.extract returns the ReadySurfaceView shadow only when the test class is
        // configured with it as a shadow.
        ReadySurfaceView surface = Shadow.extract(view);
        surface.setScreen(screen);
        whiteboard = new MSSurfaceViewWhiteboard(false, new Matrix());
        whiteboard.attachView(view);
        whiteboard.setPageManager(pageManager);
        whiteboard.setGestureDispatcher(dispatcher);
        // Calls the holder's callbacks by hand, surfaceCreated then surfaceChanged at W by H, as a
        // real surface would, so the drawer starts.
        for (SurfaceHolder.Callback cb : surface.getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(surface.getHolder());
            cb.surfaceChanged(surface.getHolder(), PixelFormat.RGBA_8888, W, H);
        }
        idle();
        // Taken after the first idle, so blank counts the drawn background of the empty page.
        blank = inkOnScreen();
    }

    @Override
    protected void after() {
        whiteboard.releaseResource();
    }

    MSSurfaceViewDrawer drawer() {
        return (MSSurfaceViewDrawer) whiteboard.getDrawer();
    }

    MSPage page() {
        return pageManager.getSelectedPage();
    }

    /** Runs the main looper and the drawer thread until the condition holds. */
    void waitFor(BooleanSupplier condition) {
        // Thirty seconds of real time. The failure message includes the drawer's pending-message
        // summary.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out; drawer: " + drawer().getPendingMessageDebugSummary());
            }
            // Each pass advances the looper clock by 20 ms, so delayed posts become due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10); // real time for the drawer thread; SystemClock is Robolectric's
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the drawer queue is seen idle three times in a row. */
    void idle() {
        int[] checks = {0};
        // The counter rises only while the drawer is ready and its queue idle, and it resets on
        // any busy check. Three quiet checks in a row are needed, so a queue that is briefly empty
        // between two posts does not count as done.
        waitFor(() -> (checks[0] = drawer().isDrawerReady() && drawer().isMessageQueueIdle() ? checks[0] + 1 : 0) == 3);
    }

    void select(int gestureIndex) {
        dispatcher.setActiveGesture(gestureIndex);
    }

    MotionEvent event(int action, float x, float y, float touchMajor) {
        eventTime += 8;
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = eventTime;
        }
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.id = 0;
        p.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = y;
        c.pressure = 1f;
        // touchMajor and touchMinor are set to the same value; palm() uses this to pass a contact
        // size.
        c.touchMajor = c.touchMinor = touchMajor;
        // One finger pointer with meta, button, device, edge, source and flags all 0, and a
        // precision of 1.
        return MotionEvent.obtain(downTime, eventTime, action, 1, new MotionEvent.PointerProperties[]{p},
                new MotionEvent.PointerCoords[]{c}, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    /** One contact: DOWN, MOVEs every 4 px along the polyline, UP once the drawer caught up. */
    void palm(float touchMajor, float... xy) {
        float x = xy[0], y = xy[1];
        dispatcher.onTouchEvent(event(MotionEvent.ACTION_DOWN, x, y, touchMajor));
        for (int i = 2; i < xy.length; i += 2) {
            float dx = xy[i] - x, dy = xy[i + 1] - y;
            // One MOVE per 4 px. For example, 50,50 to 150,110 is about 116.6 px, which gives 29
            // steps; a zero-length segment still gets one step.
            int steps = Math.max(1, (int) (Math.hypot(dx, dy) / 4));
            for (int k = 1; k <= steps; k++) {
                dispatcher.onTouchEvent(event(MotionEvent.ACTION_MOVE, x + dx * k / steps, y + dy * k / steps, touchMajor));
            }
            x = xy[i];
            y = xy[i + 1];
        }
        // Idles before UP so the drawer has handled every MOVE; the second idle waits for whatever
        // UP triggers.
        idle();
        dispatcher.onTouchEvent(event(MotionEvent.ACTION_UP, x, y, touchMajor));
        idle();
    }

    void drag(float... xy) {
        palm(0f, xy);
    }

    List<MSGraphic> visible() {
        List<MSGraphic> out = new ArrayList<>();
        for (MSGraphic g : page().getGraphicManager().getGraphics()) {
            if (g.isAvailable()) {
                out.add(g);
            }
        }
        return out;
    }

    /** Pixels (every second row and column) of the screen that differ from its corner pixel. */
    int inkOnScreen() {
        // The top-left pixel is taken as the background. Sampling every second row and column
        // gives at most 200 × 150 = 30000 counted pixels.
        int bg = screen.getPixel(0, 0), n = 0;
        for (int y = 0; y < H; y += 2) {
            for (int x = 0; x < W; x += 2) {
                n += screen.getPixel(x, y) != bg ? 1 : 0;
            }
        }
        return n;
    }

    /** Writes a blue picture of the given size to the file, as a PNG. */
    static void writeBluePng(File file, int width, int height) throws IOException {
        Bitmap blue = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on the pixels.
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
