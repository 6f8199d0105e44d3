/*
 * Turns a press on an instrument button into a click. On start, a straight ruler shows the pressed
 * zone. On ACTION_UP the instrument is hit-tested again and the pressed look is cleared, and the
 * listener is told only if the up point lies in the same zone as the down point. CANCEL clears the
 * pressed look without a click.
 */
package com.gartanix.mswbframework.instrument.gesture;

import android.view.MotionEvent;

import com.gartanix.mswbframework.instrument.graphic.MSInstrumentHitResult;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentHitZone;
import com.gartanix.mswbframework.instrument.ruler.MSStraightRulerGraphic;

/**
 * 道具按钮点击手势：按下时显示按压态，抬起仍命中同一按钮时通知分发器执行命令。
 */
public class MSTapInstrumentButtonGesture extends MSInstrumentGesture {
    private final Listener listener;
    private final Runnable invalidateCallback;
    /**
     * Set only for straight rulers, since other instruments get no pressed zone from this gesture.
     */
    private MSStraightRulerGraphic ruler;

    public interface Listener {
        /** 在手指抬起且仍命中原按钮时触发。 */
        void onButtonClick(MSInstrumentHitResult hit);
    }

    public MSTapInstrumentButtonGesture(Listener listener, Runnable invalidateCallback) {
        this.listener = listener;
        this.invalidateCallback = invalidateCallback;
    }

    @Override
    protected void onStart(MotionEvent event) {
        if (initialHit.getInstrument() instanceof MSStraightRulerGraphic) {
            ruler = (MSStraightRulerGraphic) initialHit.getInstrument();
            ruler.setPressedZone(initialHit.getZone());
            changed();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            MSInstrumentHitResult upHit = initialHit.getInstrument().hitTest(event.getX(), event.getY());
            // The pressed zone is reset before the listener runs, so it is already cleared when
            // the command acts on the instrument.
            clearPressed();
            if (upHit.getZone() == initialHit.getZone() && listener != null) {
                listener.onButtonClick(initialHit);
            }
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            cancel();
            return true;
        }
        // Moves are consumed with no effect, because only the up position decides the click.
        return true;
    }

    private void clearPressed() {
        if (ruler != null) {
            ruler.setPressedZone(MSInstrumentHitZone.NONE);
        }
        changed();
    }

    private void changed() {
        if (invalidateCallback != null) {
            invalidateCallback.run();
        }
    }

    @Override
    public void cancel() {
        clearPressed();
        ruler = null;
    }
}
