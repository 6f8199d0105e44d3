/*
 * Holds the pen settings shared by tracing gestures and classifies touches by contact size. The
 * checks read MotionEvent touch-major values and pass them to the MSGestureUtils singleton.
 * checkIsBigPen looks at one pointer, and checkIsHandRectErasure looks at the largest contact
 * among all pointers. Most setters store the value and then push it to every child that is also an
 * MSGestureTrace, which repeats the push for its own children, so one call updates a whole
 * subtree.
 */
package com.gartanix.mswbframework.gesture;

import android.graphics.Color;
import android.view.MotionEvent;

public abstract class MSGestureTrace extends MSGesture {
	/**
	 * Big and small pen settings start out equal (alpha 255, white, brush 2, size 25). Only the
	 * setters change them, and bigPenSizeOrigin is stored apart from bigPenSize.
	 */
	protected int bigPenAlpha = 255;
	protected int bigPenBrush = 2;
	protected int bigPenColor = Color.WHITE;
	protected float bigPenSize = 25.0f;
	protected float bigPenSizeOrigin = 25.0f;
	protected int smallPenAlpha = 255;
	protected int smallPenBrush = 2;
	protected int smallPenColor = Color.WHITE;
	protected float smallPenSize = 25.0f;

	/**
	 * Checks the pointer that triggered the event. For ACTION_MOVE the action index is 0, so the
	 * first pointer is checked.
	 */
	protected boolean checkIsBigPen(MotionEvent event) {
		return checkIsBigPen(event, event.getActionIndex());
	}

	/**
	 * A bad index is replaced in two steps, first by the event's own action index and then by 0.
	 * For example, with 2 pointers and index 5 the action index is tried, and if that is also out
	 * of range, pointer 0 is used.
	 */
	protected boolean checkIsBigPen(MotionEvent event, int actionIndex) {
		if (event == null) {
			return false;
		}
		if (actionIndex < 0 || actionIndex >= event.getPointerCount()) {
			actionIndex = event.getActionIndex();
		}
		if (actionIndex < 0 || actionIndex >= event.getPointerCount()) {
			actionIndex = 0;
		}
		float touchMajor = event.getTouchMajor(actionIndex);
		MSGestureUtils utils = MSGestureUtils.getInstance();
		// Only contact-start events go through the logging classifier. On other actions the plain
		// isBigPenTouchMajor test decides, so logging happens only when a contact begins.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN
				|| event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
			// classification 1 means big pen
			return utils.classifyTouchMajorWithLog(touchMajor, "MSGestureTrace.checkIsBigPen", event)
					== 1;
		}
		return utils.isBigPenTouchMajor(touchMajor);
	}

	/**
	 * The big-pen erasure entry is allowed only when the event starts a contact (DOWN or
	 * POINTER_DOWN).
	 */
	protected boolean checkIsHandRectErasure(MotionEvent event) {
		return checkIsHandRectErasure(event, isGestureStartAction(event));
	}

	protected boolean checkIsHandRectErasure(MotionEvent event, boolean allowBigPenErasureEntry) {
		if (event == null) {
			return false;
		}
		int pointerCount = event.getPointerCount();
		if (pointerCount <= 0) {
			return false;
		}
		// Uses the widest contact among all pointers: with touch majors 10, 40 and 25, the test
		// runs on 40.
		float maxTouchMajor = 0.0f;
		for (int i = 0; i < pointerCount; i++) {
			float touchMajor = event.getTouchMajor(i);
			if (touchMajor > maxTouchMajor) {
				maxTouchMajor = touchMajor;
			}
		}
		MSGestureUtils utils = MSGestureUtils.getInstance();
		// classification 2 means hand erasure
		int touchMajorType = utils.classifyTouchMajor(maxTouchMajor, allowBigPenErasureEntry);
		// The log call fires for a hand-erasure result, for any gesture-start event, or when a
		// non-start event would have been a big-pen erasure candidate. Logging never changes the
		// result, which is true only for classification 2.
		boolean deferredBigPenErasure = !allowBigPenErasureEntry && utils.isBigPenErasureCandidate(maxTouchMajor);
		if (touchMajorType == 2
				|| allowBigPenErasureEntry
				|| deferredBigPenErasure) {
			utils.logTouchMajorDecision("MSGestureTrace.checkIsHandRectErasure.maxTouchMajor", maxTouchMajor, event, allowBigPenErasureEntry);
		}
		return touchMajorType == 2;
	}

	private boolean isGestureStartAction(MotionEvent event) {
		if (event == null) {
			return false;
		}
		return event.getActionMasked() == MotionEvent.ACTION_DOWN
				|| event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN;
	}

	/**
	 * Tests the action pointer's contact size against the hand-erasure check in MSGestureUtils.
	 * The event must not be null, because it is dereferenced straight away.
	 */
	protected boolean checkIsNull(MotionEvent event) {
		float touchMajor = event.getTouchMajor(event.getActionIndex());
		return MSGestureUtils.getInstance().isHandErasureTouchMajor(touchMajor);
	}

	public int getBigPenAlpha() {
		return bigPenAlpha;
	}

	public int getBigPenBrush() {
		return bigPenBrush;
	}

	public int getBigPenColor() {
		return bigPenColor;
	}

	public float getBigPenSize() {
		return bigPenSize;
	}

	public int getSmallPenAlpha() {
		return smallPenAlpha;
	}

	public int getSmallPenBrush() {
		return smallPenBrush;
	}

	public int getSmallPenColor() {
		return smallPenColor;
	}

	public float getSmallPenSize() {
		return smallPenSize;
	}

	public float getBigPenSizeOrigin() {
		return bigPenSizeOrigin;
	}

	/**
	 * Stores the value, then forwards it to each MSGestureTrace child; children of other types are
	 * skipped.
	 */
	public void setBigPenSizeOrigin(float bigPenSizeOrigin) {
		this.bigPenSizeOrigin = bigPenSizeOrigin;
		for (int i = 0; i < getChildGestureSize(); i++) {
			MSGesture gesture = getChildGesture(i);
			if (gesture instanceof MSGestureTrace) {
				((MSGestureTrace) gesture).setBigPenSizeOrigin(this.bigPenSizeOrigin);
			}
		}
	}

	public void setBigPenAlpha(int bigPenAlpha) {
		this.bigPenAlpha = bigPenAlpha;
		for (int i = 0; i < getChildGestureSize(); i++) {
			MSGesture gesture = getChildGesture(i);
			if (gesture instanceof MSGestureTrace) {
				((MSGestureTrace) gesture).setBigPenAlpha(this.bigPenAlpha);
			}
		}
	}

	public void setBigPenBrush(int bigPenBrush) {
		this.bigPenBrush = bigPenBrush;
	}

	public void setBigPenColor(int bigPenColor) {
		this.bigPenColor = bigPenColor;
		for (int i = 0; i < getChildGestureSize(); i++) {
			MSGesture gesture = getChildGesture(i);
			if (gesture instanceof MSGestureTrace) {
				((MSGestureTrace) gesture).setBigPenColor(this.bigPenColor);
			}
		}
	}

	public void setBigPenSize(float bigPenSize) {
		this.bigPenSize = bigPenSize;
		for (int i = 0; i < getChildGestureSize(); i++) {
			MSGesture gesture = getChildGesture(i);
			if (gesture instanceof MSGestureTrace) {
				((MSGestureTrace) gesture).setBigPenSize(this.bigPenSize);
			}
		}
	}

	public void setSmallPenAlpha(int smallPenAlpha) {
		this.smallPenAlpha = smallPenAlpha;
		for (int i = 0; i < getChildGestureSize(); i++) {
			MSGesture gesture = getChildGesture(i);
			if (gesture instanceof MSGestureTrace) {
				((MSGestureTrace) gesture).setSmallPenAlpha(this.smallPenAlpha);
			}
		}
	}

	public void setSmallPenBrush(int smallPenBrush) {
		this.smallPenBrush = smallPenBrush;
	}

	public void setSmallPenColor(int smallPenColor) {
		this.smallPenColor = smallPenColor;
		for (int i = 0; i < getChildGestureSize(); i++) {
			MSGesture gesture = getChildGesture(i);
			if (gesture instanceof MSGestureTrace) {
				((MSGestureTrace) gesture).setSmallPenColor(this.smallPenColor);
			}
		}
	}

	public void setSmallPenSize(float smallPenSize) {
		this.smallPenSize = smallPenSize;
		for (int i = 0; i < getChildGestureSize(); i++) {
			MSGesture gesture = getChildGesture(i);
			if (gesture instanceof MSGestureTrace) {
				((MSGestureTrace) gesture).setSmallPenSize(this.smallPenSize);
			}
		}
	}
}
