/*
 * Draws the local pen panel for the selected tab and forwards user input to listeners the owner
 * sets. The tab and coarse-erase state live in two fields that setPenInfo and updateLockedState
 * read, so setSelectedTab must run before setPenInfo for the right pen's colour to show.
 */
package com.gartanix.mswhiteboardsdk.popup

import android.content.Context
import android.view.View
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.base.BaseBubbleAttachPopupView
import com.gartanix.mswhiteboardsdk.databinding.PopupPenpanel02Binding
import com.gartanix.mswhiteboardsdk.view.ColorItemClickListner
import com.gartanix.mswhiteboardsdk.view.OnTabSelectedListener
import com.gartanix.mswhiteboardsdk.view.PenToolClickListener
import com.gartanix.mswhiteboardsdk.view.StrokeItemClickListener

/**
 * Pen panel of the local board. Its two tabs edit the small pen (left) and the big pen (right):
 * tool, colour and stroke width of the tab shown, and for the big pen the coarse-erase switch.
 * While coarse erase is on, the big pen erases, so its colour and width are locked. The panel
 * only shows state: each change goes to its listener, and the owner refreshes the panel through
 * setSelectedTab, bindBigPenErasureState and setPenInfo. Views are bound in onCreate, so the
 * setters are called after show().
 */
class PenPanelPopup02(context: Context) : BaseBubbleAttachPopupView(context) {

    private lateinit var binding: PopupPenpanel02Binding
    /**
     * Starts on the left (small pen) tab until setSelectedTab says otherwise.
     */
    private var isLeftTab = true
    /**
     * Only bindBigPenErasureState sets this; flipping the switch just calls the listener, so the
     * lock changes once the owner binds the new value back.
     */
    private var bigPenErasureEnabled = false
    private var bigPenErasureSwitchListener: ((Boolean) -> Unit)? = null
    /**
     * True only while bindBigPenErasureState sets the switch, keeping that change from reaching
     * the listener.
     */
    private var ignoreSwitchCallback = false

    override fun getImplLayoutId(): Int = R.layout.popup_penpanel02

    override fun onCreate() {
        super.onCreate()
        // The caller places the panel from the screen's left edge, not centred on the pen button.
        popupInfo.isCenterHorizontal = false
        binding = PopupPenpanel02Binding.bind(contentView)
        binding.switchCoarseEraseInPenPanel.setOnCheckedChangeListener { _, isChecked ->
            if (!ignoreSwitchCallback) {
                bigPenErasureSwitchListener?.invoke(isChecked)
            }
        }
    }

    fun setOnTabSelectedListener(listener: OnTabSelectedListener) {
        binding.penModeSwitchView.setOnTabSelectedListener(listener)
    }

    fun setBigPenErasureSwitchListener(listener: (Boolean) -> Unit) {
        bigPenErasureSwitchListener = listener
    }

    fun setPenToolClickListener(listener: PenToolClickListener) {
        binding.penToolSelectView.setPenToolClickListener(listener)
    }

    fun setStrokeViewDelegate(delegate: StrokeItemClickListener) {
        binding.strokeSelectView.setDelegate(delegate)
    }

    fun setColorViewDelegate(delegate: ColorItemClickListner) {
        binding.colorSelectView.setDelegate(delegate)
    }

    /** The coarse-erase switch belongs to the big pen, so it shows on the right tab only. */
    fun setSelectedTab(isLeft: Boolean) {
        isLeftTab = isLeft
        binding.penModeSwitchView.setSelectedTab(isLeft)
        // GONE rather than INVISIBLE, so the hidden switch takes no space on the left tab.
        binding.coarseEraseControlGroup.visibility = if (isLeft) View.GONE else View.VISIBLE
        updateLockedState()
    }

    /** Mirrors the setting without reporting it back to the listener. */
    fun bindBigPenErasureState(enabled: Boolean) {
        bigPenErasureEnabled = enabled
        // Setting isChecked fires the change listener synchronously when the state changes, so the
        // flag is raised around it and lowered afterwards so that later user taps are reported.
        ignoreSwitchCallback = true
        binding.switchCoarseEraseInPenPanel.isChecked = enabled
        ignoreSwitchCallback = false
        updateLockedState()
    }

    /** Shows the tab's tool and width, and the colour of the pen of the selected tab. */
    fun setPenInfo(penType: Int, strokeWidth: Int, bigPenColor: Int, smallPenColor: Int) {
        binding.penToolSelectView.setSelectedTool(penType)
        binding.strokeSelectView.setStrokeWidth(strokeWidth)
        // Tool and width are shown as given; only the colour is picked by tab. With the right tab
        // shown, bigPenColor is displayed and smallPenColor is ignored.
        binding.colorSelectView.setColor(if (isLeftTab) smallPenColor else bigPenColor)
    }

    fun setDarkMode(isDarkMode: Boolean) {
        binding.colorSelectView.setDarkMode(isDarkMode)
    }

    fun setOcrToolsEnabled(enabled: Boolean) {
        binding.penToolSelectView.setOcrToolsEnabled(enabled)
    }

    private fun updateLockedState() {
        // Locked needs both the right tab and erasure on; on the left tab with erasure on, the
        // small pen stays editable. While locked the mask shows and the content is dimmed to 0.4
        // alpha.
        val locked = !isLeftTab && bigPenErasureEnabled
        binding.coarseLockedMaskView.visibility = if (locked) View.VISIBLE else View.GONE
        binding.coarseLockableContentInner.alpha = if (locked) 0.4f else 1f
    }
}
