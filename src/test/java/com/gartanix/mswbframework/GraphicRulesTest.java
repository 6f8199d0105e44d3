package com.gartanix.mswbframework;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.gartanix.mswbframework.bg.DotDrawable;
import com.gartanix.mswbframework.bg.DefaultBgColors;
import com.gartanix.mswbframework.gesture.MSGestureIndexs;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicCapsuleRect;
import com.gartanix.mswbframework.graphic.MSGraphicEllipse;
import com.gartanix.mswhiteboardsdk.fragment.ReadySurfaceView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Rules of the graphics and backgrounds, on plain input.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ReadySurfaceView.class)
public class GraphicRulesTest {
    @Rule
    public BoardRule board = new BoardRule();

    @Test
    public void lassoLineAcrossCapsuleSelectsIt() {
        board.select(MSGestureIndexs.GESTURE_CAPSULERECT);
        board.drag(100, 100, 300, 200);
        MSGraphic capsule = board.visible().get(0);
        assertTrue(capsule instanceof MSGraphicCapsuleRect);

        board.select(MSGestureIndexs.GESTURE_SELECT);
        board.drag(200, 60, 200, 240);
        assertTrue(capsule.isSelected());
    }

    @Test
    public void graphicWithChildPrints() {
        MSGraphicEllipse parent = new MSGraphicEllipse();
        parent.addChild(new MSGraphicEllipse());
        assertTrue(parent.toString().startsWith("MSGraphic{"));
    }

    @Test
    public void backgroundPaintsAfterFirstDrawOnEmptyCanvas() {
        DotDrawable dots = new DotDrawable();
        dots.draw(new Canvas());
        Bitmap page = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        dots.draw(new Canvas(page));
        assertEquals(DefaultBgColors.DarkBgColor, page.getPixel(0, 0));
    }
}
