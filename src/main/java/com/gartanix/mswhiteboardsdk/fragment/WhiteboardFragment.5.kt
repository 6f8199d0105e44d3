package com.gartanix.mswhiteboardsdk.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.lxj.xpopup.XPopup
import com.gartanix.mswbframework.MSSurfaceViewWhiteboard
import com.gartanix.mswbframework.PageManagerSwitchListener
import com.gartanix.mswbframework.action.MSClearAllEnum
import com.gartanix.mswbframework.bg.DotDrawable
import com.gartanix.mswbframework.bg.WBBgType
import com.gartanix.mswbframework.gesture.OnGestureChangeListener
import com.gartanix.mswbframework.page.OnPageListener
import com.gartanix.mswbframework.utils.penthresholder.PenThresSetting
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.base.BaseFragment
import com.gartanix.mswhiteboardsdk.databinding.FragmentWhiteboardBinding
import com.gartanix.mswhiteboardsdk.dialog.Scan2SaveDialog
import com.gartanix.mswhiteboardsdk.interfaces.IWhiteboardViewModelListener
import com.gartanix.mswhiteboardsdk.interfaces.WhiteboardOperation
import com.gartanix.mswhiteboardsdk.popup.BackgroundSelectPopup
import com.gartanix.mswhiteboardsdk.popup.ClearPanelPopup
import com.gartanix.mswhiteboardsdk.popup.ColorWheelPopup
import com.gartanix.mswhiteboardsdk.popup.DialogListener
import com.gartanix.mswhiteboardsdk.popup.EraseClearAppPopup
import com.gartanix.mswhiteboardsdk.popup.LinePanelPopup
import com.gartanix.mswhiteboardsdk.popup.PopupListener
import com.gartanix.mswhiteboardsdk.popup.SettingsPopup
import com.gartanix.mswhiteboardsdk.popup.ShapePanelPopup
import com.gartanix.mswhiteboardsdk.utils.Toaster
import com.gartanix.mswhiteboardsdk.view.ColorConstants
import com.gartanix.mswhiteboardsdk.view.actionview.ActionClickListener
import com.gartanix.mswhiteboardsdk.viewmodel.state.PopupViewHolder
import com.gartanix.mswhiteboardsdk.viewmodel.state.WhiteboardViewModel

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fragment hosting the whiteboard surface and its action bar. It also serves as page, gesture and
 * page-manager listener and implements the fragment interfaces for screen modes. Tool popups are
 * tracked in popupViewHolder, so at most one of each kind is open at a time.
 */
class WhiteboardFragment : BaseFragment<WhiteboardViewModel, FragmentWhiteboardBinding>() , OnPageListener,
    OnGestureChangeListener,
    PageManagerSwitchListener ,
    IWBFragmentInterface,
    IWhiteboardViewModelListener,
    IWBFragmentInterface4ScreenMode,
    IWBFragment4PhoneScreenMode {


    /**
     * Vertical offset passed to every popup anchored on an action bar item. It stays 0 unless
     * changed elsewhere.
     */
    private var popupOffsetY = 0
    lateinit var surfaceViewWhiteboard : MSSurfaceViewWhiteboard
    /**
     * Each show method returns early while its slot here is non-null. The slot is cleared only
     * from the popup's dismiss callback, so a dismiss path that skips the holder would block that
     * popup from opening again.
     */
    private val popupViewHolder = PopupViewHolder()
    private var deviceType: DeviceType? = null
    /**
     * On phone the action bar is hidden entirely and the expanded flag is reset. Otherwise note
     * mode is chosen from isNoteMode(), and only an owner also gets select mode in note mode.
     */
    private fun initActionView() {
        if (deviceType == DeviceType.Phone) {
            mViewBind.actionView.noteMode()
            isNoteModeExpands = false
            mViewBind.actionView.visibility = View.GONE
            mViewBind.actionViewShadow.visibility = View.GONE
        } else {
            // Only the context is weakly held. The listener is an inner class and also receives
            // the fragment directly.
            val weakContext = WeakReference<Context>(context)
            if (isNoteMode()) {
                mViewBind.actionView.noteMode()
                if (mViewModel.userManager.currentUserInfo.roleType == RoleType.Owner)
                    mViewBind.actionView.setSelectMode(true)
            } else
                mViewBind.actionView.selectMode()

            mViewBind.actionView.remoteMode()
            mViewBind.actionView.hideClearItem()
            mViewBind.actionView.setDelegate(InitActionViewClickListener(weakContext, this))
            mViewBind.actionView.initDefaultSelectItem()
        }
    }

    /**
     * Routes action bar clicks to the view model or to a popup. The empty overrides deliberately
     * ignore those buttons.
     */
    private inner class InitActionViewClickListener(
        private val ww: WeakReference<Context>,
        private val whiteboardFragment: WhiteboardFragment
    ) : ActionClickListener {

        override fun onSelectClick() {
            mViewModel.wbTool = WBTool.SELECT
        }

        override fun onScanMarkPenClick() {
            showMarkerPenPanelPopup()
        }

        override fun onMarkPenClick() {
            mViewModel.setPageToolAttr(PencilAttr.markerPen())
        }

        override fun onPenClick() {
            mViewModel.setPageToolAttr(PenAttr.default())
        }

        /**
         * With the inner erase style a click opens the erase/clear popup. Otherwise the default
         * eraser becomes the active tool at once.
         */
        override fun onEraseClick() {
            if (mViewModel.isUseInnerEraseStyle)
                showAppEraseClearPopup()
            else
                mViewModel.setCleaner(defaultEraser())
        }

        override fun onWriteClick() {
        }

        /**
         * A long click does nothing unless the inner erase style is on.
         */
        override fun onEraseLongClick() {
            if (mViewModel.isUseInnerEraseStyle)
                showAppEraseClearPopup()
        }

        override fun onShapeItemClick() {
            showShapePanelPopup()
        }

        override fun onLineClick() {
            showLinePanelPopup()
        }

        override fun onIndicatorPenClick() {
            mViewModel.wbTool = WBTool.LASER_PEN
        }

        override fun onScan2SaveClick() {
            showScan2SaveDialog()
        }

        override fun onClickClear() {
            clearAll()
        }

        override fun onSettingsClick() {
            showSettingsPopup()
        }

        override fun onToolBtnShadowClick() {
        }

        override fun onToolBtnExitClick() {
        }

        override fun onToolBtnCloseClick() {
        }

        /**
         * The expanded flag is set before expanding, and this listener is handed to
         * expandWhiteboard.
         */
        override fun onClickExpand() {
            isNoteModeExpands = true
            val fbi4ScreenMode: IWBFragmentInterface4ScreenMode =
                whiteboardFragment
            fbi4ScreenMode.expandWhiteboard(this)
            resetPhoneMsgBox()
        }

        override fun onClickRestore() {
            whiteboardFragment.restoreWhiteboard()
            resetPhoneMsgBox()
        }

        override fun onSetShortCutBtnTop(pageNumLayoutTop: Int) {
            onActionViewShortCutBtnCalculationCompleted(pageNumLayoutTop)
        }

        override fun onContextChanged(status: AppCompatImageView) {
            status.gone()
        }
    }
    /**
     * A null deviceType counts as not phone.
     */
    val isPhoneScreenMode get() = (deviceType == DeviceType.Phone)
    /**
     * 橡皮擦清除
     */
    private fun clearAll() {
        // Does nothing when clearing is disabled. Self-only mode and participants clear just their
        // own content without a prompt. Everyone else picks the clear scope in a popup.
        if (!mViewModel.isClearItemEnable) return
        if(mViewModel.isClearItemOnlySelf){
            mViewModel.clearAll(false,MSClearAllEnum.SELF_TYPE)
            cancelSelectStatus()
        } else if (mViewModel.userManager.currentUserInfo.roleType == RoleType.Participant) {
            mViewModel.clearAll(false,MSClearAllEnum.SELF_TYPE)
            cancelSelectStatus()
        } else {
            if (popupViewHolder.clearAllPopup != null) return
            val ctx = context
            if (ctx != null) {
                val clearAllPopup = ClearPanelPopup(ctx)
                popupViewHolder.clearAllPopup = clearAllPopup
                clearAllPopup.setOnPopupDismissListener(object : PopupListener{
                    override fun onPopupDismissed() {
                        // Dismissing releases every popup slot in the holder, not only this one.
                        popupViewHolder.releaseAllPopup()
                    }
                    override fun onActionClick(index: Int) {
                        // The clicked index is taken as a MSClearAllEnum code.
                        val clearAllEnum = MSClearAllEnum.fromCode(index)
                        mViewModel.clearAll(false,clearAllEnum)
                        cancelSelectStatus()
                    }
                })
                XPopup.Builder(ctx).offsetY(popupOffsetY)
                    .atView(mViewBind.actionView.clearItem)
                    .asCustom(clearAllPopup)
                    .show()
            }
        }
    }

    /**
     * App 橡皮擦展开环岛选项
     */
    @SuppressLint("UnsafeOptInUsageError")
    internal fun showAppEraseClearPopup() {
        if (popupViewHolder.eraseClearAppPopup != null) return
        val ctx = context
        if (ctx != null) {
            val eraseClearAppPopup = EraseClearAppPopup(ctx)
            popupViewHolder.eraseClearAppPopup = eraseClearAppPopup
            eraseClearAppPopup.setOnPopupDismissListener(object : PopupListener{
                override fun onPopupDismissed() {
                    popupViewHolder.releaseAllPopup()
                }
                override fun onActionClick(index: Int) {
                    val data = PenThresSetting.get().thresHolderData
                    // 300 and 301 switch erasure for slot 0 of the pen threshold data on and off
                    // and persist it. Any other index is treated as a clear-scope code. When
                    // thresHolderData is null the toggle is skipped but the save still runs.
                    when (index) {
                        300 -> {
                            data?.setErasureOpen(0, true)
                            PenThresSetting.get().saveThresHolder()
                        }
                        301 -> {
                            data?.setErasureOpen(0, false)
                            PenThresSetting.get().saveThresHolder()
                        }
                        else->{
                            val clearAllEnum = MSClearAllEnum.fromCode(index)
                            mViewModel.clearAll(false,clearAllEnum)
                            cancelSelectStatus()
                        }
                    }
                }
            })
            // Deferred to the popup view's message queue. A null thresHolderData shows erasure as
            // off.
            eraseClearAppPopup.post {
                val data = PenThresSetting.get().thresHolderData
                eraseClearAppPopup.bindState(data?.isErasureOpen(0) == true)
            }
            XPopup.Builder(ctx).offsetY(popupOffsetY)
                .atView(mViewBind.actionView.eraseItem)
                .asCustom(eraseClearAppPopup)
                .show()
        }

    }
    internal fun showScan2SaveDialog() {
        if (popupViewHolder.scan2SaveDialog != null) return
        // Refused while another whiteboard operation is active. A toast is shown and no slot is
        // taken, so a later click can retry.
        if (mViewModel.activeOperation != WhiteboardOperation.IDLE) {
            Toaster.showToastCenter(
                requireContext(),
                getString(R.string.whiteboard_operation_busy)
            )
            return
        }
        val ctx = context
        if (ctx != null) {
            val scan2SaveDialog = Scan2SaveDialog(ctx, mViewModel)
            popupViewHolder.scan2SaveDialog = scan2SaveDialog
            scan2SaveDialog.setDelegate(object : DialogListener {
                override fun onPopupDismissed() {
                    // Clears only its own slot, unlike the other popups, which release all slots.
                    popupViewHolder.scan2SaveDialog = null
                }
            })
            XPopup.Builder(ctx).asCustom(scan2SaveDialog).show()
        }
    }
    private var isNoteModeExpands = false

    internal fun showMarkerPenPanelPopup() {
    }

    /**
     * 形状弹出窗
     */
    internal fun showShapePanelPopup() {

        if (popupViewHolder.shapePanelPopup != null) return
        val ctx = context
        if (ctx != null) {
            val shapePanelPopup = ShapePanelPopup(ctx)
            popupViewHolder.shapePanelPopup = shapePanelPopup
            // Configuration and delegates are applied from the popup view's message queue rather
            // than immediately.
            shapePanelPopup.post {
                shapePanelPopup.setDarkMode(mViewModel.isDarkMode)
                shapePanelPopup.setShapeInfo(mViewModel.shapeType,
                    mViewModel.shapeTransparentType,
                    mViewModel.shapeColor,
                    mViewModel.shapeStrokeWidth)
                shapePanelPopup.setDelegate(ShapeTypeClickListener(this@WhiteboardFragment))
                shapePanelPopup.setStrokeViewDelegate(StrokeClickListener(this@WhiteboardFragment))
                shapePanelPopup.setColorViewDelegate(ShapeColorClickListener(this@WhiteboardFragment, shapePanelPopup))
            }
            shapePanelPopup.setOnPopupDismissListener(object : PopupListener{
                override fun onPopupDismissed() {
                    // Shape choices made in the panel are pushed to the view model when it closes.
                    mViewModel.updateShapeToolProps()
                    popupViewHolder.releaseAllPopup()
                }

                override fun onActionClick(index: Int) {
                }
            })
            XPopup.Builder(ctx).offsetY(popupOffsetY)
                .atView(mViewBind.actionView.shapeItem)
                .asCustom(shapePanelPopup)
                .show()
        }
    }

    internal fun showLinePanelPopup() {

        val ctx = context
        if (ctx != null) {
            if (popupViewHolder.linePanelPopup != null) return
            val linePanelPopup = LinePanelPopup(ctx)
            popupViewHolder.linePanelPopup = linePanelPopup
            linePanelPopup.post {
                linePanelPopup.setLineInfo(mViewModel.lineType, mViewModel.lineStrokeWidth, mViewModel.lineColor)
                linePanelPopup.setDarkMode(mViewModel.isDarkMode)
                linePanelPopup.setDelegate(LineTypeClickListener(this@WhiteboardFragment))
                linePanelPopup.setStrokeViewDelegate(LineStrokeClickListener(this@WhiteboardFragment))
                linePanelPopup.setColorViewDelegate(LineColorClickListener(this@WhiteboardFragment, linePanelPopup))
            }
            linePanelPopup.setOnPopupDismissListener(object : PopupListener{
                override fun onPopupDismissed() {
                    popupViewHolder.releaseAllPopup()
                }

                override fun onActionClick(index: Int) {

                }
            })
            XPopup.Builder(ctx).offsetY(popupOffsetY)
                .atView(mViewBind.actionView.lineItem)
                .asCustom(linePanelPopup)
                .show()
        }
    }

    internal fun showColorWheelPopup(attachView: View, type: Int) {
        if (popupViewHolder.colorWheelPopup != null) return
        val ctx = context
        if (ctx != null) {
            val colorWheelPopup = ColorWheelPopup(ctx)
            popupViewHolder.colorWheelPopup = colorWheelPopup
            colorWheelPopup.setOnColorWheelDismissedListener {
                // The slot is cleared only if it still holds this wheel, so a late dismiss of an
                // older wheel leaves a newer one's slot intact.
                if (popupViewHolder.colorWheelPopup === colorWheelPopup)
                    popupViewHolder.colorWheelPopup = null
            }
            colorWheelPopup.setOnColorSelectedListener(ColorSelectedListener(type, this))
            XPopup.Builder(ctx).atView(attachView).asCustom(colorWheelPopup).show()
        }
    }


    /**
     * 更多弹出窗
     */
    @SuppressLint("UnsafeOptInUsageError")
    private fun showSettingsPopup() {
        // This popup is not stored in popupViewHolder, so there is no guard against opening it
        // again while it is showing.
        val ctx = context
        if (ctx != null) {
            val settingPopup = SettingsPopup(ctx)
            settingPopup.setPenCalibrationEnabled(false)
            settingPopup.setOnPopupDismissListener(object : PopupListener{
                override fun onPopupDismissed() {

                }
                override fun onActionClick(index: Int) {
                    when (index) {
                        // Index 0 opens background selection on the main thread after the current
                        // click returns. Other indices are ignored.
                        0 -> GlobalScope.launch {
                            withContext(Dispatchers.Main) {
                                showBgSelectPopup()
                            }
                        }
                    }
                }
            })
            XPopup.Builder(ctx).offsetY(popupOffsetY)
                .atView(mViewBind.actionView.settingsItem)
                .asCustom(settingPopup)
                .show()
        }
    }

    /**
     * 背景模板选择
     */
    internal fun showBgSelectPopup() {
        val ctx = context
        if (ctx != null) {
            if (popupViewHolder.backgroundSelectPopup != null) return
            val curPage = mViewModel.pageManager.selectedPage
            // Preselects 0 for a dot background in the dark color and 1 for a dot background in
            // any other color. Any non-dot background also falls back to 0.
            var selectedIndex = 0
            if (curPage.background.type == WBBgType.DOT_TYPE && curPage.background is DotDrawable) {
                val bgColor = (curPage.background as DotDrawable).bgColor
                selectedIndex = if (bgColor == ColorConstants.darkBgColor) {
                    0
                } else {
                    1
                }
            }
            val bgSelectedPopup = BackgroundSelectPopup(ctx, selectedIndex)
            popupViewHolder.backgroundSelectPopup = bgSelectedPopup
            bgSelectedPopup.setOnPopupDismissListener(object : PopupListener{
                override fun onPopupDismissed() {
                    popupViewHolder.releaseAllPopup()
                }

                override fun onActionClick(index: Int) {
                    // Index 0 passes true, matching the dark entry preselected above. Status is
                    // sent only when the background was actually changed.
                    val result = mViewModel.setPageBackgroundDrawable(
                        mViewModel.selectedPageIndex,
                        WBBgType.DOT_TYPE,
                        0 == index
                    )
                    if(result){
                        mViewModel.sendWBStatusDataAsync(surfaceViewWhiteboard)
                    }
                }
            })
            XPopup.Builder(ctx).offsetY(popupOffsetY)
                .atView(mViewBind.actionView.settingsItem)
                .asCustom(bgSelectedPopup)
                .show()
        }
    }

}
