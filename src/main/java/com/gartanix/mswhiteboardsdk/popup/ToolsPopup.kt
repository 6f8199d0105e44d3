/*
 * Shows a bubble-style popup of six whiteboard tool items and reports which one was tapped.
 * onCreate looks up each item view in popup_tools and pairs it with an integer action code from
 * the companion object. A click passes that code to popuplistener and then dismisses the popup.
 * Dismissal in turn calls popuplistener's onPopupDismissed. The popup's size comes from two
 * dimension resources rather than from its content.
 */
package com.gartanix.mswhiteboardsdk.popup

import android.content.Context
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.base.BaseBubbleAttachPopupView
import com.gartanix.mswhiteboardsdk.view.actionview.WBActionItemView

class ToolsPopup(context: Context) : BaseBubbleAttachPopupView(context) {

    private lateinit var rulerItem: WBActionItemView
    private lateinit var setSquareItem: WBActionItemView
    private lateinit var rightTriangleItem: WBActionItemView
    private lateinit var compassItem: WBActionItemView
    private lateinit var imageItem: WBActionItemView
    private lateinit var viiUploadItem: WBActionItemView
    override fun getImplLayoutId(): Int {
        return R.layout.popup_tools
    }

    override fun onCreate() {
        super.onCreate()
        initListener()
    }

    private fun initListener() {
        rulerItem = findViewById(R.id.ruler_item)
        setSquareItem = findViewById(R.id.set_square_item)
        rightTriangleItem = findViewById(R.id.right_triangle_item)
        compassItem = findViewById(R.id.compass_item)
        imageItem = findViewById(R.id.image_item)
        viiUploadItem = findViewById(R.id.viiupload_item)

        val itemActions = listOf(
            rulerItem to ACTION_RULER,
            setSquareItem to ACTION_SET_SQUARE,
            rightTriangleItem to ACTION_RIGHT_TRIANGLE,
            compassItem to ACTION_COMPASS,
            imageItem to ACTION_IMAGE,
            viiUploadItem to ACTION_VIIUPLOAD
        )

        // Every item gets the same setup. The click lambda captures the item and its action code
        // from the pair, so the six listeners need no lookup when they fire.
        itemActions.forEach { (item, action) ->
            item.binding.itemTextview.isSelected = true
            item.setOnClickListener { onItemClicked(item, action) }
        }
    }

    /**
     * Pressed is set before the listener call and cleared after it on the same thread, so the
     * pressed state lasts only while onActionClick runs. The popup is dismissed even when no
     * listener is set.
     */
    private fun onItemClicked(item: WBActionItemView, action: Int) {
        item.isPressed = true
        popuplistener?.onActionClick(action)
        item.isPressed = false
        dismiss()
    }

    /**
     * getDimension returns pixels as a Float; toInt truncates toward zero, and the height below is
     * converted the same way.
     */
    override fun getPopupWidth(): Int {
        return context.resources.getDimension(R.dimen.xm306).toInt()
    }

    override fun getPopupHeight(): Int {
        return context.resources.getDimension(R.dimen.xm169).toInt()
    }

    /**
     * Both a tool click and any other dismissal end here, so onPopupDismissed follows every
     * onActionClick.
     */
    override fun onDismiss() {
        super.onDismiss()
        popuplistener?.onPopupDismissed()
    }

    /**
     * These are the codes handed to onActionClick, 0 to 5, one per item in the order they are
     * paired in initListener.
     */
    companion object {
        const val ACTION_RULER = 0
        const val ACTION_SET_SQUARE = 1
        const val ACTION_RIGHT_TRIANGLE = 2
        const val ACTION_COMPASS = 3
        const val ACTION_IMAGE = 4
        const val ACTION_VIIUPLOAD = 5
    }
}
