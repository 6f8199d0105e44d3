/*
 * Turns toolbar actions into calls on the fragment and its mViewModel. onActionClick either
 * switches the drawing tool or runs a command such as undo, paging, saving, clearing or opening a
 * popup. onResult2Popup is called separately with a flag and opens the options panel for pen,
 * eraser, line or shape. The handler keeps no state of its own; all state lives on the fragment.
 */
package com.gartanix.mswhiteboardsdk.fragment

import android.content.Context
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.utils.NetworkUtils
import com.gartanix.mswhiteboardsdk.utils.Toaster
import com.gartanix.mswhiteboardsdk.view.actionview.ActionClickListener
import com.gartanix.mswhiteboardsdk.view.actionview.ActionType
import java.lang.ref.WeakReference

/**
 * 动作按钮点击回调处理器。
 *
 * [weakContext] 已被回收时忽略点击；其余情况按 [ActionType] 分发到 [fragment] 上对应的方法。
 */
internal class ActionClickHandler(
    private val weakContext: WeakReference<Context?>,
    private val fragment: WhiteboardLocalFragment,
) : ActionClickListener {

    override fun onActionClick(actionType: ActionType) {
        // The context is only tested for presence and is not used again; the SAVE branch reads the
        // fragment's context instead.
        weakContext.get() ?: return
        when (actionType) {
            ActionType.PEN -> {
                fragment.mViewModel.selectPenTool()
                // PEN is the only tool that can re-enable the touch item, passing isSingleMode,
                // and only when configSingleMode() returns false; otherwise it disables it like
                // every other tool branch.
                if (!fragment.mViewModel.configSingleMode()) {
                    fragment.mViewBind.actionViewLocal.recoverTouchItem(fragment.mViewModel.isSingleMode)
                } else {
                    fragment.mViewBind.actionViewLocal.setTouchItemDisable()
                }
            }
            ActionType.TEXT_PEN -> {
                fragment.mViewModel.selectTextPenTool()
                fragment.mViewBind.actionViewLocal.setTouchItemDisable()
            }
            ActionType.ERASE -> { fragment.mViewModel.selectEraserTool(); fragment.mViewBind.actionViewLocal.setTouchItemDisable() }
            ActionType.CHOOSE -> { fragment.mViewModel.selectSelectTool(); fragment.mViewBind.actionViewLocal.setTouchItemDisable() }
            ActionType.UNDO -> fragment.undo()
            ActionType.REDO -> fragment.redo()
            ActionType.MENU -> fragment.showMorePopupView()
            ActionType.ADD -> fragment.addPage()
            ActionType.PREVIOUS -> fragment.goPrePage()
            ActionType.NEXT -> fragment.goNextPage()
            ActionType.SAVE -> {
                // The selection is cleared before the network check, so it is dropped even when
                // the save is refused.
                fragment.mViewModel.userManager.unSelect()
                // requireContext() throws if the fragment is not attached at click time.
                if (!NetworkUtils.isNetworkAvailable(fragment.requireContext())) {
                    Toaster.showToast(fragment.context, fragment.requireContext().getString(R.string.network_error_01))
                } else {
                    fragment.showScan2SaveDialog()
                }
            }
            ActionType.SNAPSHOTS -> {
                fragment.showPageThumbPopup()
            }
            ActionType.CLEAR -> fragment.clearAll()
            ActionType.SETTINGS -> {
                fragment.showSettingsPopup()
                // Unlike SAVE, the popup is shown first and the selection is cleared afterwards.
                fragment.mViewModel.userManager.unSelect()
            }
            ActionType.LINE -> { fragment.mViewModel.selectLineTool(); fragment.mViewBind.actionViewLocal.setTouchItemDisable() }
            ActionType.SHAPE -> { fragment.mViewModel.selectShapeTool(); fragment.mViewBind.actionViewLocal.setTouchItemDisable() }
            ActionType.MARKER -> { fragment.mViewModel.selectMarkerPenTool(); fragment.mViewBind.actionViewLocal.setTouchItemDisable() }
            ActionType.CLOSE -> fragment.requestExitLocalWhiteboard()
            // TOUCH only flips the mode in the view model and leaves the touch item's enabled
            // state as it is.
            ActionType.TOUCH -> fragment.mViewModel.changeTouchMode()
            ActionType.TOOLS -> fragment.showToolsPopup()
            else -> {}
        }
    }

    override fun onResult2Popup(
        actionType: ActionType,
        isNeedPopup: Boolean,
    ) {
        // With isNeedPopup false nothing happens; TEXT_PEN, CHOOSE and MARKER never open a panel
        // here.
        if (isNeedPopup) {
            when (actionType) {
                ActionType.PEN -> fragment.showPenPanel()
                ActionType.ERASE -> fragment.showErasePanel()
                ActionType.LINE -> fragment.showLinePanelPopup()
                ActionType.SHAPE -> fragment.showShapePanelPopup()
                else -> {}
            }
        }
    }
}
