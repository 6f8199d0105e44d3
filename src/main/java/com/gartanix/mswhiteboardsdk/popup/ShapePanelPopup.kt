/*
 * Shows a bubble popup for choosing a shape type, a fill transparency level, a stroke width and a
 * color. Tapping a shape or transparency item clears the selection in that group, selects the
 * tapped item and forwards the choice to the delegate. setShapeInfo preloads the panel by running
 * those same click handlers, so the delegate is notified then too. Stroke width and color are
 * handled by two child views, each with its own delegate set through this popup. All views are
 * looked up in onCreate, so the setters that touch them must only be called after it has run;
 * otherwise lateinit access throws UninitializedPropertyAccessException.
 */
package com.gartanix.mswhiteboardsdk.popup

import android.content.Context
import android.graphics.Color
import android.view.View
import com.lxj.xpopup.enums.PopupAnimation
import com.gartanix.mswbframework.graphic.MSGraphicType
import com.gartanix.mswbframework.graphic.MSShapeTransparentType
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.base.BaseBubbleAttachPopupView
import com.gartanix.mswhiteboardsdk.view.ColorItemClickListner
import com.gartanix.mswhiteboardsdk.view.ColorSelectView
import com.gartanix.mswhiteboardsdk.view.StrokeItemClickListener
import com.gartanix.mswhiteboardsdk.view.StrokeSelectView

class ShapePanelPopup(context: Context) : BaseBubbleAttachPopupView(context) {

    private lateinit var circleItem: View
    private lateinit var triangleItem: View
    private lateinit var squareItem: View
    private lateinit var pentagonItem: View
    private lateinit var parallelogramItem: View
    private lateinit var capsuleItem: View
    private lateinit var rhombusItem: View
    private lateinit var hexagonItem: View
    /**
     * The inner panel view that getContentView returns as the popup's content.
     */
    private lateinit var shapePanelContent: View

    private lateinit var transparentItem: View
    private lateinit var translucentItem: View
    private lateinit var opaqueItem: View

    private lateinit var strokeSelectView: StrokeSelectView
    private lateinit var colorSelectView: ColorSelectView

    /**
     * Each group list is what the clear helpers iterate, so a new item view must be added to its
     * list or its selection highlight will not be cleared.
     */
    private lateinit var shapeItems: ArrayList<View>
    private lateinit var shapeAlphaItems: ArrayList<View>

    /**
     * Stays null until setDelegate is called; until then, taps only change the selection
     * highlight.
     */
    private var delegate: ShapeTypeClickedListener? = null

    override fun getImplLayoutId(): Int {
        return R.layout.popup_shapepanel
    }

    override fun onCreate() {
        super.onCreate()
        // Popup animation, centering and bubble color are set before the child views are looked
        // up.
        popupInfo.popupAnimation = PopupAnimation.ScrollAlphaFromBottom
        popupInfo.isCenterHorizontal = true
        setBubbleBgColor(Color.parseColor("#ffffff"))
        shapePanelContent = findViewById<View>(R.id.shapePanelContent)
        circleItem = findViewById<View>(R.id.panel_circle_item)
        triangleItem = findViewById<View>(R.id.panel_triangle_item)
        squareItem = findViewById<View>(R.id.panel_square_item)
        pentagonItem = findViewById<View>(R.id.panel_pentagon_id)
        parallelogramItem = findViewById<View>(R.id.panel_parallelogram_item)
        capsuleItem = findViewById<View>(R.id.panel_capsule_item)
        rhombusItem = findViewById<View>(R.id.panel_rhombus_item)
        hexagonItem = findViewById<View>(R.id.panel_hexagon_id)

        // Holds all eight shape item views so that one loop can deselect them before a new one is
        // marked.
        shapeItems = arrayListOf(
            circleItem,
            triangleItem,
            squareItem,
            pentagonItem,
            parallelogramItem,
            capsuleItem,
            rhombusItem,
            hexagonItem
        )

        transparentItem = findViewById<View>(R.id.figure_panel_transparent_item)
        translucentItem = findViewById<View>(R.id.figure_panel_translucent_item)
        opaqueItem = findViewById<View>(R.id.figure_panel_opaque_item)
        shapeAlphaItems = arrayListOf(transparentItem, translucentItem, opaqueItem)

        // This is an unchecked cast, so it throws ClassCastException if the layout declares a
        // different view type for this id.
        strokeSelectView = findViewById(R.id.strokeSelectView) as StrokeSelectView
        colorSelectView = findViewById(R.id.colorSelectView) as ColorSelectView
        // Listeners are attached only after every lateinit view has been assigned, because the
        // handlers read those fields.
        initialClickListener()

    }

    fun setDelegate(delegate: ShapeTypeClickedListener) {
        this.delegate = delegate
    }

    private fun initialClickListener() {
        circleItem.setOnClickListener {
            onShapeTypeItemClicked(MSGraphicType.TYPE_CIRCLE)
        }
        triangleItem.setOnClickListener {
            onShapeTypeItemClicked(MSGraphicType.TYPE_TRIANGLE)
        }
        squareItem.setOnClickListener {
            onShapeTypeItemClicked(MSGraphicType.TYPE_QUADRILATERAL)
        }
        pentagonItem.setOnClickListener {
            onShapeTypeItemClicked(MSGraphicType.TYPE_PENTAGON)
        }
        parallelogramItem.setOnClickListener {
            onShapeTypeItemClicked(MSGraphicType.TYPE_PARALLELOGRAME)
        }
        capsuleItem.setOnClickListener {
            onShapeTypeItemClicked(MSGraphicType.TYPE_CAPSULERECT)
        }
        rhombusItem.setOnClickListener {
            onShapeTypeItemClicked(MSGraphicType.TYPE_RHOMBUS)
        }
        hexagonItem.setOnClickListener {
            onShapeTypeItemClicked(MSGraphicType.TYPE_HEXAGON)
        }

        transparentItem.setOnClickListener {
            onShapeAlphaItemClicked(MSShapeTransparentType.FULLY_TRANSPARENT)
        }
        translucentItem.setOnClickListener {
            onShapeAlphaItemClicked(MSShapeTransparentType.SEMI_TRANSPARENT)
        }
        opaqueItem.setOnClickListener {
            onShapeAlphaItemClicked(MSShapeTransparentType.SOLID)
        }
    }

    /**
     * Works as a radio group: everything is deselected first, then the matching view is selected.
     * A shapeType that matches no branch leaves every shape deselected but is still forwarded to
     * the delegate unchanged.
     */
    private fun onShapeTypeItemClicked(shapeType: Int) {
        clearSelectedItemState()
        when (shapeType) {
            MSGraphicType.TYPE_CIRCLE -> {
                circleItem.isSelected = true
            }
            MSGraphicType.TYPE_TRIANGLE -> {
                triangleItem.isSelected = true
            }
            MSGraphicType.TYPE_QUADRILATERAL -> {
                squareItem.isSelected = true
            }
            MSGraphicType.TYPE_PENTAGON -> {
                pentagonItem.isSelected = true
            }
            MSGraphicType.TYPE_PARALLELOGRAME -> {
                parallelogramItem.isSelected = true
            }
            MSGraphicType.TYPE_CAPSULERECT -> {
                capsuleItem.isSelected = true
            }
            MSGraphicType.TYPE_RHOMBUS -> {
                rhombusItem.isSelected = true
            }
            MSGraphicType.TYPE_HEXAGON -> {
                hexagonItem.isSelected = true
            }
        }
        // The delegate is called after the highlight is updated, so the panel already shows the
        // new choice when the callback runs.
        delegate?.onTypeClicked(shapeType)
    }

    /**
     * Same radio-group pattern for transparency; any other enum value falls to the empty else
     * branch, leaving all three items deselected while still notifying the delegate.
     */
    private fun onShapeAlphaItemClicked(type: MSShapeTransparentType) {
        clearSelectedAlphaItemState()
        when (type) {
            MSShapeTransparentType.FULLY_TRANSPARENT -> {
                transparentItem.isSelected = true
            }
            MSShapeTransparentType.SEMI_TRANSPARENT -> {
                translucentItem.isSelected = true
            }
            MSShapeTransparentType.SOLID -> {
                opaqueItem.isSelected = true
            }
            else -> {}
        }
        delegate?.onAlphaTypeClicked(type)
    }

    /**
     * Reuses the click handlers to restore the state, so onTypeClicked and onAlphaTypeClicked both
     * reach the delegate during this call, just as if the user had tapped.
     */
    fun setShapeInfo(
        shapeType: Int,
        type: MSShapeTransparentType,
        shapeColor: Int,
        shapeStrokeWidth: Int
    ) {
        onShapeTypeItemClicked(shapeType)
        onShapeAlphaItemClicked(type)
        strokeSelectView.setStrokeWidth(shapeStrokeWidth)
        colorSelectView.setColor(shapeColor)
    }

    /**
     * Passes the listener straight to the stroke view; this popup keeps no reference to it.
     */
    fun setStrokeViewDelegate(delegate: StrokeItemClickListener) {
        strokeSelectView.setDelegate(delegate)
    }

    fun setColorViewDelegate(delegate: ColorItemClickListner) {
        colorSelectView.setDelegate(delegate)
    }

    /**
     * Only the color selector reacts to dark mode here; the shape and transparency items are left
     * unchanged.
     */
    fun setDarkMode(isDarkMode: Boolean) {
        colorSelectView.setDarkMode(isDarkMode)
    }

    private fun clearSelectedItemState() {
        for (element in shapeItems) {
            element.isSelected = false
        }
    }

    private fun clearSelectedAlphaItemState() {
        for (element in shapeAlphaItems) {
            element.isSelected = false
        }
    }

    /**
     * getDimension returns pixels as a float and toInt truncates the fraction, so for example
     * 312.7 px becomes 312.
     */
    override fun getPopupWidth(): Int {
        return context.resources.getDimension(R.dimen.xm312).toInt()

    }

    override fun getPopupHeight(): Int {
        return context.resources.getDimension(R.dimen.xm400).toInt()
    }

    override fun getContentView(): View {
        return shapePanelContent
    }
}
