/*
 * Turns taps on whiteboard action buttons into calls on a WhiteboardFragment and its view model.
 * onActionClick handles the tap itself: drawing tools are selected through mViewModel, while page,
 * undo/redo, save and popup actions go to fragment methods. onResult2Popup is a second callback,
 * given a ready-made flag, that opens the settings panel of the pen, eraser, line, shape or marker
 * tool when that flag is true. In note mode the CLOSE and OPENANNOTATION buttons share the
 * fragment's isNoteModeExpands flag and report it to the delegate.
 */
package com.gartanix.mswhiteboardsdk.fragment

import android.content.Context
import android.util.Log

import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.manager.MarsConnectionState
import com.gartanix.mswhiteboardsdk.utils.Toaster
import com.gartanix.mswhiteboardsdk.view.actionview.ActionClickListener
import com.gartanix.mswhiteboardsdk.view.actionview.ActionType

import java.lang.ref.WeakReference

/**
 * Holds the context only weakly, so the listener does not keep it alive; the fragment reference is
 * strong.
 */
class InitActionViewListener(
    private val weakContext: WeakReference<Context>,
    private val whiteboardFragment: WhiteboardFragment
) : ActionClickListener {
    override fun onActionClick(actionType: ActionType) {
        // Once the context has been collected, every tap is ignored.
        if (weakContext.get() == null) return

        when (actionType) {
            ActionType.PEN -> {
                whiteboardFragment.mViewModel.selectPenTool()
            }

            ActionType.ERASE -> {
                whiteboardFragment.mViewModel.selectEraserTool()
            }

            ActionType.UNDO -> {
                whiteboardFragment.undo()
            }

            ActionType.REDO -> {
                whiteboardFragment.redo()
            }

            ActionType.CHOOSE -> {
                whiteboardFragment.mViewModel.selectSelectTool()
            }

            ActionType.MENU -> {
                whiteboardFragment.showMorePopupView()
            }

            ActionType.ADD -> {
                whiteboardFragment.addPage()
            }

            ActionType.PREVIOUS -> {
                whiteboardFragment.goPrePage()
            }

            ActionType.NEXT -> {
                whiteboardFragment.goNextPage()
            }

            // Deletion is not immediate: a dialog opens for the page index currently selected in
            // the view model.
            ActionType.DELETE -> {
                whiteboardFragment.showDelPageDialog(whiteboardFragment.mViewModel.selectedPageIndex)
            }

            ActionType.SAVE -> {
                // SAVE and SETTINGS both clear the current selection before their dialog or popup
                // opens.
                whiteboardFragment.cancelSelectStatus()
                whiteboardFragment.showScan2SaveDialog()
            }

            ActionType.SNAPSHOTS -> {
                whiteboardFragment.showPageThumbPopup()
            }

            ActionType.SETTINGS -> {
                whiteboardFragment.cancelSelectStatus()
                whiteboardFragment.showBgSelectPopup02()
            }

            ActionType.LINE -> {
                whiteboardFragment.mViewModel.selectLineTool()
            }

            ActionType.SHAPE -> {
                whiteboardFragment.mViewModel.selectShapeTool()
            }

            ActionType.MARKER -> {
                whiteboardFragment.mViewModel.selectMarkerPenTool()
            }

            ActionType.CLOSE -> {
                // In note mode CLOSE only flips the annotation state; outside note mode the
                // delegate is told to close.
                if (whiteboardFragment.isNoteMode()) {
                    // Flip first, then report the new value: if the flag was false, the delegate
                    // receives true.
                    whiteboardFragment.apply { isNoteModeExpands = !isNoteModeExpands }
                    whiteboardFragment.delegate?.onAnnotationEnabled(whiteboardFragment.isNoteModeExpands)
                } else {
                    whiteboardFragment.delegate?.onCloseBtnClicked()
                }
            }

            ActionType.OPENANNOTATION -> {
                if (whiteboardFragment.isNoteMode()) {
                    // If the view model is not ready, the connection check is skipped and the
                    // toggle below still runs.
                    if (whiteboardFragment.isViewModelReady()) {
                        if (whiteboardFragment.mViewModel.marsManager.state !== MarsConnectionState.CONNECTED) {
                            Toaster.showToastCenter(
                                whiteboardFragment.requireContext(),
                                whiteboardFragment.getString(R.string.notemode_net_err01)
                            )
                            Log.e(whiteboardFragment.TAG, "网络还没连接连接上 不让点批注")
                            // Returning here leaves isNoteModeExpands unchanged and tells the
                            // delegate nothing.
                            return
                        }
                    }
                    whiteboardFragment.apply { isNoteModeExpands = !isNoteModeExpands }
                    whiteboardFragment.delegate?.onAnnotationEnabled(whiteboardFragment.isNoteModeExpands)
                }
            }

            else -> {

            }
        }
    }

    /**
     * Does nothing when isNeedPopup is false, or for any action type other than the five tools
     * that have panels.
     */
    override fun onResult2Popup(actionType: ActionType, isNeedPopup: Boolean) {
        if (isNeedPopup) {
            when (actionType) {
                ActionType.PEN -> {
                    whiteboardFragment.showPenPanel()
                }
                ActionType.ERASE -> {
                    whiteboardFragment.showAppEraseClearPopup()
                }
                ActionType.LINE -> {
                    whiteboardFragment.showLinePanelPopup()
                }
                ActionType.SHAPE -> {
                    whiteboardFragment.showShapePanelPopup()
                }
                ActionType.MARKER -> {
                    whiteboardFragment.showMarkerPenPanelPopup()
                }
                else -> {}
            }
        }
    }

}
