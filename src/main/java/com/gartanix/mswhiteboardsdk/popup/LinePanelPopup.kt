/*
 * Shows a bubble popup where the user picks one of five line styles and sets stroke width and
 * colour through child selector views. onCreate binds every view and wires the click handlers.
 * setLineInfo, setDarkMode and the stroke and colour delegate setters use lateinit views, so they
 * must run after onCreate or Kotlin throws UninitializedPropertyAccessException. A tap on a style
 * item highlights only that item and then reports its LineType to the delegate, while setLineInfo
 * highlights an item without notifying anyone.
 */
package com.gartanix.mswhiteboardsdk.popup

import android.content.Context
import android.view.View
import com.gartanix.mswbframework.gesture.LineType
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.base.BaseBubbleAttachPopupView
import com.gartanix.mswhiteboardsdk.view.ColorItemClickListner
import com.gartanix.mswhiteboardsdk.view.ColorSelectView
import com.gartanix.mswhiteboardsdk.view.StrokeItemClickListener
import com.gartanix.mswhiteboardsdk.view.StrokeSelectView

class LinePanelPopup(context: Context) : BaseBubbleAttachPopupView(context) {

    private lateinit var linePanelContent: View
    private lateinit var lineItem: View
    private lateinit var solidSingleItem: View
    private lateinit var solidDoubleItem: View
    private lateinit var hollowSingleItem: View
    private lateinit var hollowDoubleItem: View
    private lateinit var items: ArrayList<View>
    private lateinit var strokeSelectView: StrokeSelectView
    private lateinit var colorSelectView: ColorSelectView

    /**
     * Stays null until setDelegate is called, so earlier taps only move the highlight.
     */
    private var delegate: LineTypeClickedListener? = null

    fun setDelegate(delegate: LineTypeClickedListener) {
        this.delegate = delegate
    }

    fun setDarkMode(isDarkMode: Boolean) {
        colorSelectView.setDarkMode(isDarkMode)
    }

    /**
     * Pushes the current tool state into the panel, for example SOLID_DOUBLE highlights
     * solidDoubleItem. Any other LineType value leaves the previous highlight unchanged.
     */
    fun setLineInfo(lineType: LineType, strokeWidth: Int, strokeColor: Int) {

        when (lineType) {
            LineType.LINE -> handleSelection(lineItem)
            LineType.SOLID_SINGLE -> handleSelection(solidSingleItem)
            LineType.SOLID_DOUBLE -> handleSelection(solidDoubleItem)
            LineType.HOLLOW_SINGLE -> handleSelection(hollowSingleItem)
            LineType.HOLLOW_DOUBLE -> handleSelection(hollowDoubleItem)
            else -> {}
        }

        strokeSelectView.setStrokeWidth(strokeWidth)
        colorSelectView.setColor(strokeColor)

    }

    override fun getImplLayoutId() = R.layout.popup_linepanel

    override fun beforeShow() {
        super.beforeShow()
    }

    override fun onCreate() {
        super.onCreate()
        linePanelContent = findViewById(R.id.linePanelContent)
        lineItem = findViewById(R.id.lineItem)
        solidSingleItem = findViewById(R.id.solidSingleItem)
        solidDoubleItem = findViewById(R.id.solidDoubleItem)
        hollowSingleItem = findViewById(R.id.hollowSingleItem)
        hollowDoubleItem = findViewById(R.id.hollowDoubleItem)
        // clearSelectedState walks this list, and handleSelection checks membership against it, so
        // a style item left out would never be cleared.
        items = arrayListOf(lineItem, solidSingleItem, solidDoubleItem, hollowSingleItem, hollowDoubleItem)
        strokeSelectView = findViewById(R.id.strokeSelectView)
        colorSelectView = findViewById(R.id.colorSelectView)
        // Listeners are attached only after every item view has been bound above.
        initialClickListener()
    }

    fun setStrokeViewDelegate(delegate: StrokeItemClickListener) {
        strokeSelectView.setDelegate(delegate)
    }

    fun setColorViewDelegate(delegate: ColorItemClickListner) {
        colorSelectView.setDelegate(delegate)
    }

    private fun clearSelectedState() {
        items.forEach {
            it.isSelected = false
        }
    }

    private fun initialClickListener() {
        lineItem.setOnClickListener {
            onLineItemClick()
        }
        solidSingleItem.setOnClickListener {
            onSolidSingleItemClick()
        }
        solidDoubleItem.setOnClickListener {
            onSolidDoubleItemClick()
        }
        hollowSingleItem.setOnClickListener {
            onHollowSingleItemClick()
        }
        hollowDoubleItem.setOnClickListener {
            onHollowDoubleItemClick()
        }
    }

    /**
     * Each click handler moves the highlight first and then notifies the delegate, if one is set.
     */
    private fun onLineItemClick() {
        handleSelection(lineItem)
        delegate?.onTypeClicked(LineType.LINE)
    }

    private fun onSolidSingleItemClick() {
        handleSelection(solidSingleItem)
        delegate?.onTypeClicked(LineType.SOLID_SINGLE)
    }

    private fun onSolidDoubleItemClick() {
        handleSelection(solidDoubleItem)
        delegate?.onTypeClicked(LineType.SOLID_DOUBLE)
    }

    private fun onHollowSingleItemClick() {
        handleSelection(hollowSingleItem)
        delegate?.onTypeClicked(LineType.HOLLOW_SINGLE)
    }

    private fun onHollowDoubleItemClick() {
        handleSelection(hollowDoubleItem)
        delegate?.onTypeClicked(LineType.HOLLOW_DOUBLE)
    }

    /**
     * Keeps a single selection by clearing all items before marking the tapped one. A view that is
     * not in items is marked selected without clearing the others.
     */
    private fun handleSelection(selectedView: View) {
        if (items.contains(selectedView)) {
            clearSelectedState()
        }
        selectedView.isSelected = true
    }

    /**
     * getDimension returns pixels as a float, and toInt truncates, so 313.6 becomes 313.
     */
    override fun getPopupWidth(): Int {
        return context.resources.getDimension(R.dimen.xm313).toInt()
    }

    override fun getPopupHeight(): Int {
        return context.resources.getDimension(R.dimen.xm285).toInt()
    }

    /**
     * linePanelContent is bound in onCreate, so this returns a usable view only after creation.
     */
    override fun getContentView(): View {
        return linePanelContent
    }
}
