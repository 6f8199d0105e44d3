/*
 * Places a text graphic on each primary touch-down. The graphic gets the touch's user info, red
 * color, size 40, a fixed sample string and the touch point as its position. It is added to the
 * page's graphic manager and recorded by a draw-text action that is ended at once with an empty
 * map.
 */
package com.gartanix.mswbframework.gesture;

import android.graphics.Color;
import android.view.MotionEvent;

import com.gartanix.mswbframework.action.MSActionDrawText;
import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.generator.MSActionAppGenerator;
import com.gartanix.mswbframework.generator.MSGraphicAppGenerator;
import com.gartanix.mswbframework.graphic.MSGraphicText;
import com.gartanix.mswbframework.graphic.MSGraphicType;

import java.util.HashMap;

public class MSGestureDrawText extends MSGestureTrace {

    /**
     * The class holds no fields, so there is nothing to reset on start.
     */
    @Override
    public void start() {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction is compared unmasked and matches only ACTION_DOWN. Pointer downs, moves and
        // ups do nothing, and every event returns true.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                MSGraphicText text = (MSGraphicText) MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_TEXT);
                text.setUserInfo(getUserInfo().clone());
                text.setTextColor(Color.RED);
                text.setTextSize(40);
                text.setText("这个是文本测试:::::");
                text.setTextPosition(event.getX(), event.getY());
                page.getGraphicManager().addGraphic(text);

                MSActionDrawText actionDrawText = (MSActionDrawText) MSActionAppGenerator.generateAction(page, MSActionType.ACTION_DRAWTEXT, getUserInfo().clone());
                actionDrawText.setGraphicText(text);
                actionDrawText.end(new HashMap<>());

                break;
        }

        return true;
    }
}
