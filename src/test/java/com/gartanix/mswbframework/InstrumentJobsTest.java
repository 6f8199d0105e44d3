package com.gartanix.mswbframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.gartanix.mswbframework.bean.MSUserInfo;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.instrument.MSInstrumentConfig;
import com.gartanix.mswbframework.instrument.MSInstrumentController;
import com.gartanix.mswbframework.instrument.bridge.MSLineStyleProfile;
import com.gartanix.mswbframework.instrument.bridge.MSLineStyleProvider;
import com.gartanix.mswbframework.instrument.bridge.MSPageLineBridge;
import com.gartanix.mswbframework.instrument.compass.MSCompassConfig;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentGraphic;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentHitZone;
import com.gartanix.mswbframework.instrument.ruler.MSRulerConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstrumentJobsTest {
    @Rule
    public BoardRule board = new BoardRule();
    private MSInstrumentController controller;

    @Before
    public void setUp() {
        // wired as the SDK's fragment wires its instrument layer
        MSLineStyleProfile style = new MSLineStyleProfile(5, Color.RED, 4f, 2f, 255);
        MSPageLineBridge bridge = new MSPageLineBridge(() -> board.page(), new MSLineStyleProvider() {
            public MSUserInfo getUserInfo() { return board.user; }
            public MSLineStyleProfile getSmallPenStyle() { return style; }
            public MSLineStyleProfile getBigPenStyle() { return style; }
        });
        controller = new MSInstrumentController(new MSInstrumentConfig().setTouchSlopPx(8).setMinimumDrawLengthPx(8), bridge);
        controller.onViewportChanged(BoardRule.W * 2, BoardRule.H * 2);
    }

    private PointF find(MSInstrumentGraphic instrument, MSInstrumentHitZone zone) {
        RectF b = instrument.getOverlayBounds();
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
        for (int i = 1; i <= 20; i++) {
            controller.onTouchEvent(board.event(MotionEvent.ACTION_MOVE, from.x + dx * i / 20, from.y + dy * i / 20, 0));
        }
        board.idle();
        controller.onTouchEvent(board.event(MotionEvent.ACTION_UP, from.x + dx, from.y + dy, 0));
        board.idle();
    }

    @Test
    public void drawingAlongRulerEdgeMakesStraightLine() {
        MSInstrumentGraphic ruler = controller.addStraightRuler(MSRulerConfig.createDefault(RuntimeEnvironment.getApplication()));
        PointF edge = find(ruler, MSInstrumentHitZone.DRAW_EDGE_TOP);
        assertNotNull(edge);
        drag(edge, 120, 15);
        assertEquals(1, board.visible().size());
        RectF line = board.visible().get(0).getBound();
        assertTrue(line.width() > 100 && line.height() < 15);
    }

    @Test
    public void compassDrawsArcOnPage() {
        MSInstrumentGraphic compass = controller.addCompass(MSCompassConfig.createDefault(RuntimeEnvironment.getApplication()));
        PointF pen = find(compass, MSInstrumentHitZone.COMPASS_DRAW);
        assertNotNull(pen);
        drag(pen, -80, 80);
        assertEquals(1, board.visible().size());
        MSGraphic arc = board.visible().get(0);
        assertTrue(arc.getBound().width() > 20);
    }
}
