/*
 * Checks the two recognising pen gestures on a BoardRule board by attaching a FakeRecognizer
 * instead of a real recognizer. A test draws with board.drag, then advances the main looper by
 * 2100 ms with waitRecognizeDelay so the gesture hands its pending strokes to the recognizer.
 * answer() then feeds a result for the latest recorded batch back through the listener the gesture
 * registered. The assertions look at whether strokes stay available after recognition and undo,
 * and at which strokes each recorded request contained.
 */
package com.gartanix.mswbframework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;

import com.gartanix.mswbframework.gesture.MSGestureDrawTraceWithAiPic;
import com.gartanix.mswbframework.gesture.MSGestureDrawTraceWithRecognize;
import com.gartanix.mswbframework.gesture.MSGestureIndexs;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.ocr.IHandWriteRecognizer;
import com.gartanix.mswbframework.ocr.RecognizeResult;
import com.gartanix.mswhiteboardsdk.fragment.ReadySurfaceView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Recognition jobs of the engine's gestures and actions, driven as the SDK drives them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ReadySurfaceView.class)
public class ActionGestureRulesTest {
    @Rule
    public BoardRule board = new BoardRule();

    /** Keeps every request; like the SDK's AI generator it ignores a request while one runs. */
    static class FakeRecognizer implements IHandWriteRecognizer {
        /**
         * Each request is copied, so later changes the gesture makes to its list do not alter what
         * was recorded.
         */
        final List<List<MSGraphic>> requests = new ArrayList<>();
        final boolean oneAtATime;
        OnRecognizeListener listener;
        boolean running;

        FakeRecognizer(boolean oneAtATime) {
            this.oneAtATime = oneAtATime;
        }

        @Override
        public void addStrokeGraphics(List<MSGraphic> graphics) {
            // With oneAtATime, a request that arrives while an earlier one is unanswered is
            // dropped, not queued. The gesture has to send those strokes again later.
            if (oneAtATime && running) {
                return;
            }
            running = true;
            requests.add(new ArrayList<>(graphics));
        }

        @Override
        public void setRecognizeListener(OnRecognizeListener listener) {
            this.listener = listener;
        }

        /**
         * Clears running and answers for the newest request. The fixed rectangle 40,40 to 160,120
         * encloses the first drag, 50,50 to 150,110.
         */
        void answer(String text) {
            running = false;
            List<MSGraphic> batch = requests.get(requests.size() - 1);
            listener.onRecognizeResult(new RecognizeResult(text, 1f, 0L, batch, new RectF(40, 40, 160, 120)));
        }
    }

    private void waitRecognizeDelay() {
        // 2100 ms of looper time passes the gesture's recognize delay; board.idle then lets the
        // drawer finish what that triggered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        board.idle();
    }

    private FakeRecognizer textTool() {
        FakeRecognizer recognizer = new FakeRecognizer(false);
        // The gesture is selected before its recognizer is attached.
        board.select(MSGestureIndexs.GESTURE_RECOGINIZE_DRAWTRACE);
        ((MSGestureDrawTraceWithRecognize) board.dispatcher
                .getGesture(MSGestureIndexs.GESTURE_RECOGINIZE_DRAWTRACE)).attachRecognizer(recognizer);
        return recognizer;
    }

    @Test
    public void undoOfRecognizedTextBringsHandwritingBack() {
        FakeRecognizer recognizer = textTool();
        board.drag(50, 50, 150, 110);
        MSGraphic stroke = board.visible().get(0);
        waitRecognizeDelay();
        recognizer.answer("hi");
        board.idle();
        // Once the text result arrives, the handwritten stroke is no longer available.
        assertFalse(stroke.isAvailable());

        board.page().getActionManager().undoAction();
        board.idle();
        assertTrue("handwriting lost after undo", stroke.isAvailable());
    }

    @Test
    public void strokeDrawnWhileRecognizingIsRecognizedNext() {
        // The first request is still unanswered when the second stroke is drawn. This recognizer
        // records requests even while one is running.
        FakeRecognizer recognizer = textTool();
        board.drag(50, 50, 150, 110);
        waitRecognizeDelay();
        board.drag(200, 150, 300, 220);
        MSGraphic second = board.visible().get(1);
        waitRecognizeDelay();
        recognizer.answer("hi");
        board.idle();
        waitRecognizeDelay();
        assertTrue(second.isAvailable());
        // After the answer and another delay, the newest request must hold exactly the second
        // stroke: the first stroke is not sent again, and the second is not lost.
        List<MSGraphic> last = recognizer.requests.get(recognizer.requests.size() - 1);
        assertEquals(1, last.size());
        assertSame(second, last.get(0));
    }

    @Test
    public void strokeDrawnWhileAiPictureRunsJoinsNextRequest() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ai.png");
        BoardRule.writeBluePng(file, 80, 60);
        // This generator drops the request made while the first is running. The stroke drawn then
        // must therefore travel with the request triggered by the third drag.
        FakeRecognizer generator = new FakeRecognizer(true);
        board.select(MSGestureIndexs.GESTURE_RECOGINIZE_AIPIC);
        ((MSGestureDrawTraceWithAiPic) board.dispatcher
                .getGesture(MSGestureIndexs.GESTURE_RECOGINIZE_AIPIC)).attachRecognizer(generator);
        board.drag(50, 50, 150, 110);
        waitRecognizeDelay();
        board.drag(200, 150, 300, 220);
        MSGraphic second = board.visible().get(1);
        waitRecognizeDelay();
        // The answer's text is the path of the blue PNG the gesture loads as its picture.
        generator.answer(file.getAbsolutePath());
        board.idle();
        board.drag(220, 160, 320, 230);
        waitRecognizeDelay();
        assertTrue(second.isAvailable());
        // Two requests were recorded: the first drag, and the one after the third drag. The
        // dropped one in between is not counted.
        assertEquals(2, generator.requests.size());
        assertTrue("stroke drawn during generation was dropped", generator.requests.get(1).contains(second));
    }
}
