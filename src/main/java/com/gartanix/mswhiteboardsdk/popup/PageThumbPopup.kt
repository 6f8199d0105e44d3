/*
 * Shows a bubble popup of page snapshot thumbnails above an anchor view, sized from the page count
 * and capped at the screen width. show places the window, and onShow binds the views and adapter
 * and starts one asynchronous snapshot request from the view model. A successful result fills the
 * list and fades it in; a busy or failed result shows a toast and dismisses. A one-shot cleanup,
 * reached from dismiss or the window's dismiss listener, cancels the request and animations and
 * clears the adapter and the view model snapshots.
 */
package com.gartanix.mswhiteboardsdk.popup

import android.app.Activity
import android.content.Context
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.lifecycle.AndroidViewModel
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lxj.xpopup.util.XPopupUtils
import com.gartanix.mswhiteboardsdk.BR
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.adapter.SnapshotAdapter
import com.gartanix.mswhiteboardsdk.adapter.SnapshotItemDecoration
import com.gartanix.mswhiteboardsdk.base.BasePopupWindow
import com.gartanix.mswhiteboardsdk.databinding.PopupSnapshotBinding
import com.gartanix.mswhiteboardsdk.interfaces.IViewModelInterface
import com.gartanix.mswhiteboardsdk.interfaces.SnapshotLoadResult
import com.gartanix.mswhiteboardsdk.utils.MainThread
import com.gartanix.mswhiteboardsdk.utils.Toaster
import com.gartanix.mswhiteboardsdk.view.BubbleBackgroundView

/**
 * Page thumbnails bubble popup
 */
class PageThumbPopup(context: Context, private val viewModel: IViewModelInterface) :
    BasePopupWindow<AndroidViewModel, PopupSnapshotBinding>(context) {
    internal val TAG = "PageThumbPopup"
    internal val snapshotAdapter = SnapshotAdapter()
    /**
     * Last anchor and screen position used to place the window; updateLocation overwrites the
     * coordinates when the popup is moved.
     */
    protected var lastAnchor: View? = null
    protected var lastX: Int = 0
    protected var lastY: Int = 0
    /**
     * Horizontal shift applied in showAtAnchor to keep the popup on screen; onShow reads it to
     * move the bubble's triangle back under the anchor.
     */
    private var resultOffsetX: Int = 0

    var popuplistener: PopupListener? = null

    private lateinit var bubbleContainer: FrameLayout
    private lateinit var snapshotList: RecyclerView
    private lateinit var loadingOverlay: FrameLayout
    private lateinit var bubbleView: BubbleBackgroundView
    /**
     * Guards startSnapshotLoadIfNeeded so each instance makes at most one request; it is never
     * reset.
     */
    private var loadStarted = false
    /**
     * Set by the first completeDismissCleanup call and never cleared, so later dismiss calls on
     * this instance return immediately.
     */
    private var dismissCleanupComplete = false

    private companion object {
        const val SNAPSHOT_REVEAL_DURATION_MS = 240L
        const val LOADING_FADE_DURATION_MS = 180L
    }

    /**
     * 更新popupWindow的位置
     */
    fun updateLocation(x: Int, y: Int) {
        lastX = x
        lastY = y
        // Moves the shown window while keeping its current width and height.
        update(x, y, width, height)
    }


    fun setPageDelCheckPopupListener(delegate: PageDelCheckPopupListener) {
        this.delCheckPopupListener = delegate
    }

    fun setOnPopupDismissListener(listener: PopupListener?) {
        this.popuplistener = listener
    }

    fun refreshSnapshots() {
        // Posted to the main thread so callers on any thread can refresh the adapter.
        MainThread.runOnMainThread {
            snapshotAdapter.notifyDataSetChanged()
        }
    }

    private var delCheckPopupListener: PageDelCheckPopupListener? = null

    override fun initVariableId(): Int {
        return BR.viewModel
    }

    override fun init() {

    }

    fun show(atView: View) {
        // When prepareFullscreenLayout returns true, positioning waits two animation frames, and
        // the popup dismisses instead if the anchor was detached meanwhile; otherwise it is placed
        // at once.
        if (prepareFullscreenLayout()) {
            atView.postOnAnimation {
                // 延迟两帧后再计算position
                atView.postOnAnimation {
                    if (atView.isAttachedToWindow) {
                        showAtAnchor(atView)
                    } else {
                        dismiss()
                    }
                }
            }
        } else {
            showAtAnchor(atView)
        }
    }

    private fun showAtAnchor(atView: View) {
        val screenWidth = mContext.resources.displayMetrics.widthPixels
        val location = IntArray(2)
        atView.getLocationOnScreen(location)

        val popupWidth = getPopupWidth()
        val popupHeight = getPopupHeight()
        val anchorCenterX = location[0] + atView.measuredWidth / 2
        // Centres the popup on the anchor, e.g. an anchor centred at x=100 with a 600px popup
        // gives targetX = -200.
        var targetX = anchorCenterX - popupWidth / 2

        // 检查左边缘
        if (targetX < 0) {
            // 如果超出左边，向右偏移
            resultOffsetX = -targetX
        } else if (targetX + popupWidth > screenWidth) {
            // 如果超出右边，向左偏移
            resultOffsetX = screenWidth - (targetX + popupWidth)
        } else {
            // 未超出边界，不偏移
            resultOffsetX = 0
        }
        // Continuing the example, -200 yields offset 200 and targetX 0; on a 1080px screen,
        // targetX 700 with width 600 ends at 1300, so offset -220 moves it to 480.
        targetX += resultOffsetX
        // Places the popup's top above the anchor by its full height plus the xm10 gap.
        var targetY = location[1] - popupHeight - mContext.resources.getDimension(R.dimen.xm10)
            .toInt()

        lastX = targetX
        lastY = targetY
        lastAnchor = atView

        applyPopupSize(popupWidth, popupHeight)
        showAtLocation(atView, Gravity.TOP or Gravity.LEFT, targetX, targetY)
    }

    private fun prepareFullscreenLayout(): Boolean {
        // Returns false for a non-Activity context or when the decor view already hides
        // navigation. Otherwise it calls the base onShow directly, not this class's override, so
        // view binding and the snapshot request are not triggered here.
        val activity = mContext as? Activity ?: return false
        val decorView = activity.window.decorView
        if ((decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
            return false
        }

        // 在测量 anchor 之前先调用父类的 onShow
        super.onShow()
        return true
    }

    override fun onShow() {
        super.onShow()
        // Whichever of this listener or dismiss runs first performs the cleanup; the flag makes
        // the second call a no-op.
        setOnDismissListener {
            // 恢复背景透明度
            val activity = mContext as? Activity
            activity?.let {
                setBackgroundAlpha(activity, 1f)
            }
            completeDismissCleanup()
        }
        bubbleView = b.bubbleView
        snapshotList = b.recyclerViewSnapshots
        bubbleContainer = b.bubbleContainer
        loadingOverlay = b.snapshotLoadingOverlay

        // Child clicks, such as the delete button, pass the adapter along with the view and
        // position to the delete-check listener.
        snapshotAdapter.setOnItemChildClickListener { _, view, position ->
            Log.d(TAG, "删除按钮点击，位置：$position")
            delCheckPopupListener?.onDeleteClicked(view, position, snapshotAdapter)
        }


        val horizontalSpacingPx = mContext.resources.getDimension(R.dimen.xm24)
        val verticalSpacingPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 24f, mContext.resources.displayMetrics
        ).toInt()

        // Only the horizontal dimension is used for the item spacing decoration.
        snapshotList.addItemDecoration(SnapshotItemDecoration(horizontalSpacingPx.toInt()))

        // The position is reported before dismiss, so onActionClick reaches the listener before
        // cleanup clears the data and calls onPopupDismissed.
        snapshotAdapter.setOnItemClickListener { adapter, view, position ->
            popuplistener?.onActionClick(position)
            dismiss()
        }
        snapshotList.adapter = snapshotAdapter

        val layoutManager = LinearLayoutManager(mContext)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        snapshotList.layoutManager = layoutManager
        // Sizes the window from the page count before data arrives; updatePopupSizeAfterDataReady
        // repeats this once snapshots load.
        applyPopupSize(getPopupWidth(), getPopupHeight())
        startSnapshotLoadIfNeeded()
        // 更新背景三角形偏移
        if (resultOffsetX == 0) {
            return
        }
        // Shifts the triangle opposite to the window, e.g. offset 200 moves it 200px left within
        // the bubble so it still points at the anchor.
        bubbleView.setTriangleOffsetX(-resultOffsetX.toFloat())
    }

    /**
     * 计算popup的宽度：缩略图宽度 * 页数 + (页数 + 1) * 间隔，超出屏幕时跟随屏宽
     */
    fun getPopupWidth(): Int {
        val pageTotal: Int = viewModel.getPageCount()
        // Example, assuming xm320 = 320px and xm24 = 24px: three pages give 3*320 + 4*24 = 1056.
        // On a 1080px screen with xm12 = 12px the cap is also 1056, so the computed width is used.
        return if (isMaxWidthStatus()) {
            XPopupUtils.getScreenWidth(mContext) - mContext.resources.getDimension(R.dimen.xm12)
                .toInt() * 2
        } else {
            mContext.resources.getDimension(R.dimen.xm320)
                .toInt() * pageTotal + (pageTotal + 1) * mContext.resources.getDimension(R.dimen.xm24).toInt()
        }
    }

    /**
     * 判断是否是需要max Width
     * 是的话宽度要跟随屏宽
     */
    fun isMaxWidthStatus(): Boolean {
        val pageTotal: Int = viewModel.getPageCount()
        val totalWidth: Int =
            mContext.resources.getDimension(R.dimen.xm320)
                .toInt() * pageTotal + (pageTotal + 1) * mContext.resources.getDimension(R.dimen.xm24).toInt()
        val maxScreenWidth: Int =
            XPopupUtils.getScreenWidth(mContext) - mContext.resources.getDimension(R.dimen.xm12)
                .toInt() * 2
        // The comparison is strict, so a total exactly equal to the cap keeps the computed width;
        // the page count is read from the view model on every call.
        return (totalWidth > maxScreenWidth)
    }

    /**
     * 获取popup高度
     */
    fun getPopupHeight(): Int {
        return mContext.resources.getDimension(R.dimen.xm238).toInt()
    }


    override fun subscribe() {
    }

    override fun setContentView(): Int {
        return R.layout.popup_snapshot
    }

    override fun dismiss() {
        if (dismissCleanupComplete) {
            return
        }
        // super.dismiss runs only while showing, but cleanup runs either way, so a popup dismissed
        // before it appears still cancels its request.
        if (isShowing) {
            super.dismiss()
        }
        completeDismissCleanup()
    }

    private fun completeDismissCleanup() {
        if (dismissCleanupComplete) {
            return
        }
        dismissCleanupComplete = true
        // The lateinit views are assigned in onShow; these checks let cleanup run for a popup that
        // never reached onShow.
        if (::snapshotList.isInitialized) {
            snapshotList.animate().cancel()
        }
        if (::loadingOverlay.isInitialized) {
            loadingOverlay.animate().cancel()
        }
        // Cancels the pending request before clearing data and notifies the dismiss listener last.
        viewModel.cancelSnapshotRequest()
        snapshotAdapter.setNewData(arrayListOf())
        viewModel.clearSnapshots()
        popuplistener?.onPopupDismissed()
    }

    /**
     * Keeps the window size, the bubble's drawing size and the container layout params in step.
     */
    private fun applyPopupSize(width: Int, height: Int) {
        setWidth(width)
        setHeight(height)
        b.bubbleView.mWidth = width
        b.bubbleView.mHeight = height

        val container = b.bubbleContainer
        val layoutParams = container.layoutParams
        layoutParams?.let {
            it.width = width
            it.height = height
            container.layoutParams = it
        }
    }

    private fun startSnapshotLoadIfNeeded() {
        if (loadStarted) {
            return
        }
        loadStarted = true
        // The callback may arrive on any thread, so each outcome is handled on the main thread.
        viewModel.requestSnapshots { result ->
            MainThread.runOnMainThread {
                when (result) {
                    is SnapshotLoadResult.Success -> {
                        // A success arriving after dismissal is dropped so no data is put into the
                        // cleared adapter.
                        if (!isShowing) {
                            return@runOnMainThread
                        }
                        prepareSnapshotsForReveal()
                        snapshotAdapter.setNewData(result.snapshots)
                        updatePopupSizeAfterDataReady()
                        revealSnapshots()
                    }

                    // Busy and Failure both toast and close the popup, while Cancelled is ignored.
                    SnapshotLoadResult.Busy -> {
                        Toaster.showToastCenter(
                            mContext,
                            mContext.getString(R.string.whiteboard_operation_busy)
                        )
                        if (isShowing) {
                            dismiss()
                        }
                    }

                    SnapshotLoadResult.Cancelled -> Unit
                    is SnapshotLoadResult.Failure -> {
                        Log.e(TAG, "snapshot loading failed", result.cause)
                        Toaster.showToastCenter(
                            mContext,
                            mContext.getString(R.string.whiteboard_snapshot_failed)
                        )
                        if (isShowing) {
                            dismiss()
                        }
                    }
                }
            }
        }
    }

    private fun updatePopupSizeAfterDataReady() {
        // Recomputes the size from the current page count only while showing, then requests layout
        // and redraws the bubble so the new size takes effect.
        if (!isShowing) {
            return
        }
        val width = getPopupWidth()
        val height = getPopupHeight()
        setWidth(width)
        setHeight(height)
        bubbleView.mWidth = width
        bubbleView.mHeight = height
        bubbleContainer.layoutParams?.let { params ->
            params.width = width
            params.height = height
            bubbleContainer.layoutParams = params
        }
        bubbleContainer.requestLayout()
        bubbleView.invalidate()
    }

    private fun revealSnapshots() {
        if (!isShowing) {
            return
        }
        // Cancels any running overlay fade before starting a new one; the overlay is hidden only
        // if the popup is still showing when the fade ends.
        loadingOverlay.animate().cancel()
        loadingOverlay.animate()
            .alpha(0f)
            .setDuration(LOADING_FADE_DURATION_MS)
            .withEndAction {
                if (isShowing) {
                    loadingOverlay.visibility = View.INVISIBLE
                }
            }
            .start()
        // The list fade-in starts on the next animation frame and is skipped if the popup closed
        // before then.
        snapshotList.postOnAnimation {
            if (!isShowing) {
                return@postOnAnimation
            }
            snapshotList.animate()
                .alpha(1f)
                .setDuration(SNAPSHOT_REVEAL_DURATION_MS)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
    }

    private fun prepareSnapshotsForReveal() {
        // Cancels a running list animation so it cannot overwrite the zero alpha; the list stays
        // transparent until revealSnapshots fades it in.
        snapshotList.animate().cancel()
        snapshotList.alpha = 0f
        snapshotList.visibility = View.VISIBLE
    }
}
