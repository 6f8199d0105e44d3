package com.gartanix.mswhiteboardsdk.fragment

import android.util.Log
import android.view.View
import com.lxj.xpopup.XPopup
import com.gartanix.mswbframework.GlobalDataManager
import com.gartanix.mswbframework.MSSurfaceViewWhiteboard
import com.gartanix.mswbframework.PageManagerSwitchListener
import com.gartanix.mswbframework.gesture.OnGestureChangeListener
import com.gartanix.mswbframework.page.MSPage
import com.gartanix.mswbframework.page.MSPageManager
import com.gartanix.mswbframework.page.OnPageListener
import com.gartanix.mswbframework.utils.penthresholder.PenThresSetting
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.adapter.SnapshotAdapter
import com.gartanix.mswhiteboardsdk.api.CustomWhiteboardBGPicModel
import com.gartanix.mswhiteboardsdk.api.WhiteboardBGPicModel
import com.gartanix.mswhiteboardsdk.base.BaseFragment
import com.gartanix.mswhiteboardsdk.databinding.FragmentWhiteboardBinding
import com.gartanix.mswhiteboardsdk.dialog.FileOutputDialog
import com.gartanix.mswhiteboardsdk.dialog.SendEmailDialog
import com.gartanix.mswhiteboardsdk.dialog.SimpleTextDialog
import com.gartanix.mswhiteboardsdk.interfaces.IWhiteboardViewModelListener
import com.gartanix.mswhiteboardsdk.interfaces.WhiteboardOperation
import com.gartanix.mswhiteboardsdk.popup.BackgroundSelectPopup02
import com.gartanix.mswhiteboardsdk.popup.BackgroundSelectedPopupListener
import com.gartanix.mswhiteboardsdk.popup.ErasePanelPopup
import com.gartanix.mswhiteboardsdk.popup.MoreActionPopup
import com.gartanix.mswhiteboardsdk.popup.PageDelCheckPopup
import com.gartanix.mswhiteboardsdk.popup.PageDelCheckPopupListener
import com.gartanix.mswhiteboardsdk.popup.PageThumbPopup
import com.gartanix.mswhiteboardsdk.popup.PenPanelPopup
import com.gartanix.mswhiteboardsdk.popup.PopupListener
import com.gartanix.mswhiteboardsdk.utils.Toaster
import com.gartanix.mswhiteboardsdk.view.ColorItemClickListner
import com.gartanix.mswhiteboardsdk.view.StrokeItemClickListener
import com.gartanix.mswhiteboardsdk.viewmodel.state.PopupViewHolder
import com.gartanix.mswhiteboardsdk.viewmodel.state.WhiteboardViewModel

import java.lang.ref.WeakReference

class WhiteboardFragment : BaseFragment<WhiteboardViewModel, FragmentWhiteboardBinding>(),
    OnPageListener, OnGestureChangeListener, PageManagerSwitchListener, IWBFragmentInterface,
    IWhiteboardViewModelListener,
    IWBFragmentInterface4ScreenMode, IWBFragment4PhoneScreenMode {
    internal val TAG = this.javaClass.simpleName

    internal lateinit var surfaceViewWhiteboard: MSSurfaceViewWhiteboard

    private var popupOffsetY = 0

    internal val popupViewHolder = PopupViewHolder()

    internal fun showBgSelectPopup02() {
        val context = context ?: return
        // Only one background popup may be open at a time. The holder field marks it as open and
        // is cleared when any popup is dismissed.
        if (popupViewHolder.backgroundSelectPopup02 != null) {
            return
        }
        val backgroundSelectedPopup = BackgroundSelectPopup02(
            context,
            mViewModel.backgroundColor,
            mViewModel.bgDrawableType,
            mViewModel.picBgDownloadUrl
        )
        // This is stored before show() so a repeated tap returns at the guard above instead of
        // stacking a second popup.
        popupViewHolder.backgroundSelectPopup02 = backgroundSelectedPopup

        backgroundSelectedPopup.setOnPopupDismissListener(object : PopupListener {
            override fun onPopupDismissed() {
                // Dismissing this popup clears every popup reference in the holder, not just this
                // one.
                popupViewHolder.releaseAllPopup()
            }

            override fun onActionClick(index: Int) {
            }
        })

        backgroundSelectedPopup.setBackgroundSelectedPopupListener(object : BackgroundSelectedPopupListener {
            override fun onAddCustomImageRequested() {
                super.onAddCustomImageRequested()
            }

            override fun onCustomPicClicked(model: CustomWhiteboardBGPicModel) {
                super.onCustomPicClicked(model)
            }

            override fun onCustomPicDeleted(model: CustomWhiteboardBGPicModel) {
                super.onCustomPicDeleted(model)
            }

            override fun onPicItemClicked(model: WhiteboardBGPicModel) {
                // The whiteboard status is sent only from the completion callback, after the new
                // background URL has been applied.
                mViewModel.setUrl4Background(model.originalUrl, context) {
                    mViewModel.sendWBStatusDataAsync(surfaceViewWhiteboard)
                }
            }

            override fun onColorItemClicked(colorInt: Int) {
                val selectedPageIndex = mViewModel.selectedPageIndex
                // The current pattern type is kept and only the colour changes. The pattern
                // handler below does the reverse.
                var hasSuccess = mViewModel.setPageBackgroundDrawable02(
                    selectedPageIndex,
                    mViewModel.bgDrawableType,
                    colorInt
                )
                // Status is sent only when the page background really changed.
                if (hasSuccess) {
                    mViewModel.sendWBStatusDataAsync(surfaceViewWhiteboard)
                }
            }

            override fun onPatternItemClicked(type: Int) {
                val selectedPageIndex = mViewModel.selectedPageIndex
                var hasSuccess = mViewModel.setPageBackgroundDrawable02(
                    selectedPageIndex,
                    type,
                    mViewModel.backgroundColor
                )
                if (hasSuccess) {
                    mViewModel.sendWBStatusDataAsync(surfaceViewWhiteboard)
                }
            }
        })

        XPopup.Builder(context)
            .offsetY(popupOffsetY)
            .atView(mViewBind.actionView.settingsItem)
            .asCustom(backgroundSelectedPopup)
            .show()
    }

    internal fun undo() {
        mViewModel.undo()
    }

    internal fun redo() {
        mViewModel.redo()
    }

    private fun exitWhiteboard() {

    }

    internal fun showPenPanel() {
        val context = context ?: return
        if (popupViewHolder.penPanelPopup != null) {
            return
        }
        val penPanelPopup = PenPanelPopup(context)
        popupViewHolder.penPanelPopup = penPanelPopup
        // View.post defers this setup until the popup view is attached and its message queue runs,
        // so the pen info and listeners are bound after show() below.
        penPanelPopup.post {
            penPanelPopup.setPenInfo(
                mViewModel.penType,
                mViewModel.penStrokeWidth,
                mViewModel.penColor
            )
            penPanelPopup.setDarkMode(mViewModel.isDarkMode)
            penPanelPopup.setStrokeViewDelegate(object : StrokeItemClickListener {
                override fun strokeItemClick(strokeType: Int, strokeWidth: Int) {
                    mViewModel.setPenType(strokeType)
                    mViewModel.setPenStrokeWidth(strokeWidth)
                }
            })
            penPanelPopup.setColorViewDelegate(object : ColorItemClickListner {
                override fun colorItemClick(tag: Int, color: Int) {
                    mViewModel.setPenColor(color)
                    // The panel is refreshed with the stored type and width so it shows the newly
                    // chosen colour.
                    penPanelPopup.setPenInfo(
                        mViewModel.penType,
                        mViewModel.penStrokeWidth,
                        mViewModel.penColor
                    )
                }
            })
            penPanelPopup.setOnPopupDismissListener(object : PopupListener {
                override fun onPopupDismissed() {
                    popupViewHolder.releaseAllPopup()
                }

                override fun onActionClick(index: Int) {
                }
            })
        }

        val location = IntArray(2)
        mViewBind.actionView.penItem.getLocationOnScreen(location) // 获取在屏幕中的位置
        val penView2width = location[0]
        // The popup is shifted left by the pen item's screen x minus a xm12 margin. For example,
        // an item at x=300 with xm12 = 12 px gives offsetX = 288, passed as -288.
        val offsetX = penView2width - context.resources.getDimension(R.dimen.xm12).toInt()
        XPopup.Builder(context)
            .offsetX(-offsetX)
            .offsetY(popupOffsetY)
            .atView(mViewBind.actionView.penItem)
            .asCustom(penPanelPopup)
            .show()
    }

    private fun showErasePanel() {
        val context = context
        if (context != null) {
            val erasePanelPopup = ErasePanelPopup(
                context,
                false,
                R.dimen.xm150
            )
            erasePanelPopup.setOnPopupDismissListener(object : PopupListener {
                override fun onPopupDismissed() {

                }

                override fun onActionClick(index: Int) {
                }
            })
            erasePanelPopup.post {
                // The threshold data may be null. In that case both eraser switches are shown as
                // off.
                val m = PenThresSetting.get().getThresHolderData()
                erasePanelPopup.bindState(m?.isBigPenErasureOpen() == true, m?.isErasureOpen(0) == true)
            }
            XPopup.Builder(context)
                .atView(mViewBind.actionView.eraseItem)
                .asCustom(erasePanelPopup)
                .show()
        }
    }

    internal fun addPage() {
        // Adding is refused once the page count equals the limit. The user gets a toast and no
        // page is created.
        if (mViewModel.pageManager.getPageCount() == mViewModel.getMaxPageCount()) {
            Toaster.showToastCenter(
                requireContext(),
                getString(R.string.new_page_max_tips)
            )
            return
        }

        val fPage: MSPage? = mViewModel.createNewPage()
        // Status is broadcast only if a page was actually created. The toolbar items are refreshed
        // either way.
        if (null != fPage) {
            mViewModel.sendWBStatusDataAsync(this@WhiteboardFragment.surfaceViewWhiteboard)
        }
        updateNewPageItem()
        updatePageListText()
    }

    internal fun goPrePage() {
        mViewModel.goPrePage()
    }

    internal fun goNextPage() {
        mViewModel.goNextPage()
    }

    internal fun updatePageListText() {
        if (!isViewModelReady()) {
            return
        }
        // The selected index is zero-based and shown one-based. The page list item is disabled
        // only when there is exactly one page. For example, index 0 with 3 pages gives "1/3",
        // enabled.
        val currentPage = mViewModel.pageManager.getSelectedPageIndex() + 1
        val pageCount = mViewModel.pageManager.getPageCount()
        val disableFlag: Boolean = currentPage == 1 && pageCount == 1
        Log.e(TAG, "打印一下 updatePageListText -> $disableFlag")
        // _binding can be null after the view is torn down. The update is then skipped rather than
        // crashing.
        _binding?.let {
            it.actionView.updatePageListItem(!disableFlag, currentPage, pageCount)
        }
    }

    private fun updateNewPageItem() {
        if (!isViewModelReady()) {
            return
        }
        // The new-page item stays enabled until the page count reaches the maximum.
        val enableFlag = mViewModel.pageManager.getPageCount() != mViewModel.getMaxPageCount()
        _binding?.let {
            it.actionView.updateNewPageItem(enableFlag)
        }
    }

    private fun showDeleteCheckPopup(
        attachView: View?,
        index: Int,
        snapshotAdapter: SnapshotAdapter
    ) {
        val context = context ?: return
        val delCheckPopup = PageDelCheckPopup(context)
        delCheckPopup.setOnPopupListener(object : PopupListener {
            override fun onPopupDismissed() {
                popupViewHolder.releaseAllPopup()
            }

            override fun onActionClick(tIndex: Int) {
                // Action index 1 is the confirm button. Any other index leaves the page in place.
                if (tIndex == 1) {
                    mViewModel.deletePage(index)
                    mViewModel.sendWBStatusDataAsync(this@WhiteboardFragment.surfaceViewWhiteboard)

                    // The adapter row is removed by the same index just deleted from the model, so
                    // both stay aligned.
                    snapshotAdapter.removeItem(index)
                    // The thumbnail popup is closed and the holder cleared before the toolbar is
                    // refreshed with the new page count.
                    popupViewHolder.thumbPopup?.dismiss()
                    popupViewHolder.releaseAllPopup()
                    updatePageListText()
                    updateNewPageItem()
                }
            }
        })
        // Showing the popup can throw. The error is printed and the popup is simply not shown.
        try {
            delCheckPopup.show(attachView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal fun showPageThumbPopup() {
        // With a single page there is nothing to browse, so no thumbnail popup is opened.
        if (mViewModel.pageManager.getPageCount() == 1) {
            return
        }
        // Browsing pages is refused while another whiteboard operation is running.
        if (mViewModel.activeOperation != WhiteboardOperation.IDLE) {
            Toaster.showToastCenter(
                requireContext(),
                getString(R.string.whiteboard_operation_busy)
            )
            return
        }
        // The active gesture is stopped before the thumbnails open, so no stroke carries across
        // the popup.
        mViewModel.stopActiveGesture()
        val context = context ?: return
        if (popupViewHolder.thumbPopup != null) {
            return
        }
        val pageThumbPopup = PageThumbPopup(context, mViewModel)
        popupViewHolder.thumbPopup = pageThumbPopup
        // The dismiss listener keeps only a weak reference to the context. If the context has been
        // collected, releasing the holder is skipped.
        val contextWeakRef = WeakReference(context)
        pageThumbPopup.setOnPopupDismissListener(object : PopupListener {
            override fun onPopupDismissed() {
                if (contextWeakRef.get() == null) {
                    return
                }
                popupViewHolder.releaseAllPopup()
            }

            override fun onActionClick(index: Int) {
            }
        })
        pageThumbPopup.setPageDelCheckPopupListener(object : PageDelCheckPopupListener {
            override fun onDeleteClicked(
                clickedView: View,
                index: Int,
                snapshotAdapter: SnapshotAdapter
            ) {
                showDeleteCheckPopup(clickedView, index, snapshotAdapter)
            }
        })
        try {
            pageThumbPopup.show(mViewBind.actionView.pageListItem)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal fun showDelPageDialog(deletePageIndex: Int) {
        val context = context ?: return
        val seldomUsage = SimpleTextDialog(context)
        seldomUsage.setOnPopupDismissListener(object : PopupListener {
            override fun onPopupDismissed() {

            }

            override fun onActionClick(index: Int) {
                // Index 1 confirms deletion of the page index captured when the dialog was built.
                if (index == 1) {
                    mViewModel.deletePage(deletePageIndex)
                    mViewModel.sendWBStatusDataAsync(surfaceViewWhiteboard)
                }
            }
        })
        XPopup.Builder(context)
            .asCustom(seldomUsage)
            .show()
    }

    internal fun showMorePopupView() {

    }

    private fun showSaveDialog() {
        val context = context ?: return
        val outputDialog = FileOutputDialog(context)
        XPopup.Builder(context)
            .asCustom(outputDialog)
            .show()
    }

    private fun showBgSelectedDialog(moreActionPopup: MoreActionPopup) {
    }

    private fun showSendEmailDialog() {
        val context = context ?: return
        val sendEmailDialog = SendEmailDialog(context)
        XPopup.Builder(context)
            .asCustom(sendEmailDialog)
            .show()
    }

    override fun onPageManagerChange(
        oldPageManager: MSPageManager?,
        newPageManager: MSPageManager?
    ) {
        Log.i(TAG, "onPageManagerChange")
        // Callbacks can arrive before this fragment is ready. The guard keeps them from reaching
        // the lateinit surface view.
        if (!isWhiteboardCallbackReady()) {
            Log.w(TAG, "onPageManagerChange skip, whiteboard callback not ready")
            return
        }
        val drawer = surfaceViewWhiteboard.getDrawer()
        if (drawer != null) {
            // Only this drawer type gets the relayout and state refresh. Other drawers fall
            // through to the toolbar updates.
            if (drawer is MSAbstraceSurfaceViewDrawer) {
                drawer.cancelSelectStatus()
                drawer.relayoutDrawer()
                drawer.updateCanvasSize()
                drawer.updateClearItemStatus()
                drawer.updateUndoRedoItemStatusByForce()

                // The automatic colour is recalculated after the drawer is refreshed, from the new
                // page manager's background type.
                mViewModel.changeAutoColorByBgType()
            }
        }
        updateNewPageItem()
        updatePageListText()
    }

    override fun onWBStatusInitial() {
        if (!isWhiteboardCallbackReady()) {
            Log.w(TAG, "onWBStatusInitial skip, whiteboard callback not ready")
            return
        }
        // Only the owner records its own drawer size as the remote origin. It then sends the
        // canvas size before the status data.
        if (mViewModel.userManager.currentUserInfo.roleType == RoleType.Owner) {
            GlobalDataManager.getInstance().setRemoteOriginDrawerWidth(GlobalDataManager.getInstance().getDrawerWidth())
            GlobalDataManager.getInstance().setRemoteOriginDrawerHeight(GlobalDataManager.getInstance().getDrawerHeight())
            mViewModel.sendWBCanvasSizeAsync(surfaceViewWhiteboard)
            mViewModel.sendWBStatusDataAsync(surfaceViewWhiteboard)
        }
    }

    override fun onGestureStateChange(oldState: Int, newState: Int) {

    }

    override fun onPageCreated(page: MSPage?) {
        Log.i(TAG, "onPageCreated")

    }

    override fun onPageDeleted(page: MSPage?) {
        Log.i(TAG, "onPageDeleted")
    }
}
