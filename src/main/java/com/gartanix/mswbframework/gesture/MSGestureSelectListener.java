package com.gartanix.mswbframework.gesture;

import com.gartanix.mswbframework.action.MSAction;

/**
 * Callbacks of the select gesture. onGraphicClick receives the clicked target as a separate action
 * instead of the gesture.
 */
public interface MSGestureSelectListener {
    /** 显示 */
    void onShow(MSAction action, MSGestureSelect gesture);

    /** 选择 */
    void onSelected(MSAction action, MSGestureSelect gesture);

    /** 拖动中 */
    void onMove(MSAction action, MSGestureSelect gesture);

    /** 取消选择 */
    void onUnSelect(MSAction action, MSGestureSelect gesture);

    /** 隐藏 */
    void onHide(MSAction action, MSGestureSelect gesture);

    /** 被选中的图形在控件上执行操作 */
    void onAction(MSAction action, MSGestureSelect gesture);

    /**
     * 图形被点击
     *
     * @param action
     * @param clickAction       click opt target action
     */
    void onGraphicClick(MSAction action, MSAction clickAction);
}
