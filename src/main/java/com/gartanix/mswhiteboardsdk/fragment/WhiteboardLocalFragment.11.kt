package com.gartanix.mswhiteboardsdk.fragment

import android.net.Uri
import android.util.Log
import com.gartanix.mswbframework.PageManagerSwitchListener
import com.gartanix.mswbframework.action.MSActionSelect
import com.gartanix.mswbframework.action.MSActionType
import com.gartanix.mswbframework.generator.MSActionAppGenerator
import com.gartanix.mswbframework.generator.MSGraphicAppGenerator
import com.gartanix.mswbframework.gesture.MSGestureIndexs
import com.gartanix.mswbframework.gesture.MSGestureSelect
import com.gartanix.mswbframework.gesture.OnGestureChangeListener
import com.gartanix.mswbframework.graphic.MSGraphic
import com.gartanix.mswbframework.graphic.MSGraphicPic
import com.gartanix.mswbframework.graphic.MSGraphicSelected
import com.gartanix.mswbframework.graphic.MSGraphicType
import com.gartanix.mswbframework.graphic.MSPicCategory
import com.gartanix.mswbframework.page.MSPage
import com.gartanix.mswbframework.page.OnPageListener
import com.gartanix.mswbframework.page.OnPageScaleListener
import com.gartanix.mswhiteboardsdk.base.BaseFragment
import com.gartanix.mswhiteboardsdk.databinding.FragmentWhiteboardlocalBinding
import com.gartanix.mswhiteboardsdk.interfaces.IWhiteboardViewModelListener
import com.gartanix.mswhiteboardsdk.manager.BgCacheManager
import com.gartanix.mswhiteboardsdk.manager.UpdateCenter
import com.gartanix.mswhiteboardsdk.manager.UpgradeInfo
import com.gartanix.mswhiteboardsdk.utils.MainThread
import com.gartanix.mswhiteboardsdk.viewmodel.state.WhiteboardLocalViewModel
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import retrofit2.Call

class WhiteboardLocalFragment : BaseFragment<WhiteboardLocalViewModel,FragmentWhiteboardlocalBinding>()
    ,OnPageListener
    ,OnGestureChangeListener
    ,PageManagerSwitchListener
    , IWhiteboardViewModelListener, OnPageScaleListener, ILocalConfigInterface
{

    private var versionString: String? = null
    override fun setVersionString(versionString: String) {
        this.versionString = versionString
    }

    private val TAG : String = WhiteboardLocalFragment::class.java.simpleName

    // Leaves at most one selection frame on the page. It must run before the new frame is added,
    // or the new frame would be removed with the stale ones.
    private fun cleanupSelectedUiBeforeAutoSelect(page: MSPage, gestureSelect: MSGestureSelect) {
    // 先让选择手势退出当前选择态，再移除页面上残留的选中框图元。
    gestureSelect.unSelectedAll()

    val graphicManager = page.graphicManager
    // filter builds a separate list, so removing graphics in the loop below does not change the
    // collection being iterated.
    val orphanSelectedUis = graphicManager.graphics.filter {
        it.type == MSGraphicType.TYPE_SELECTED
    }

    if (orphanSelectedUis.isEmpty()) return

    orphanSelectedUis.forEach { selectedUi ->
        graphicManager.removeGraphic(selectedUi)
        Log.i(TAG, "cleanup orphan selected ui -> ${selectedUi.id}")
    }
}

    override fun onPicLoadSuccess(msGraphic: MSGraphic?) {


        // 在图片创建完成后，判断是否需要自动选中并执行对应流程。
        if (msGraphic == null || msGraphic !is MSGraphicPic) return
        // Only normal pictures are auto-selected. Other categories are left as they are.
        if (msGraphic.picCategory != MSPicCategory.NORMAL) return
        if (!msGraphic.isNeedSelected) return
        // Cleared before selecting so a repeated load callback for the same picture does not
        // select it again.
        msGraphic.isNeedSelected = false

        val msCopyActionSelect : MSActionSelect = MSActionAppGenerator.generateAction(mViewModel.pageManager.selectedPage, MSActionType.ACTION_SELECT,
                mViewModel.userManager.currentUserInfo.msGestureDispatcher.userInfo) as MSActionSelect
        val selectedGraphs : ArrayList<MSGraphic> = ArrayList()
        selectedGraphs.add(msGraphic)
        msCopyActionSelect.setSelectedGraphics(selectedGraphs)

        val msCopySelectedGraphic : MSGraphicSelected = MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_SELECTED) as MSGraphicSelected
        // The frame covers the picture's bounds at the time it finished loading.
        msCopySelectedGraphic.setSelectedRect(msGraphic.getBound())
        msCopyActionSelect.setSelectedUI(msCopySelectedGraphic)

        // The selection is only applied when the select gesture is an MSGestureSelect. Otherwise
        // the action and frame built above are never attached to the page.
        if ((mViewModel.userManager.currentUserInfo.msGestureDispatcher.getGesture((MSGestureIndexs.GESTURE_SELECT)) is MSGestureSelect)){
            val page : MSPage? = mViewModel.pageManager.selectedPage
            val msGestureSelect : MSGestureSelect = mViewModel.userManager.currentUserInfo.msGestureDispatcher.getGesture(MSGestureIndexs.GESTURE_SELECT) as MSGestureSelect
            page?.let { cleanupSelectedUiBeforeAutoSelect(it, msGestureSelect) }

            // The handle size comes from the gesture, so this frame matches frames drawn by manual
            // selection.
            msCopySelectedGraphic.setCircleRadius(msGestureSelect.getCircleRadius())
            msCopySelectedGraphic.setCircleLength(msGestureSelect.getCircleLength())
            msCopyActionSelect.selected()
            msGestureSelect.setSelectAction(msCopyActionSelect)
            msCopyActionSelect.page.graphicManager.addGraphic(msCopySelectedGraphic)
            // Toolbar and controller updates run on the main thread. They are skipped if the view
            // binding is already gone.
            MainThread.runOnMainThread {
                _binding?.let { binding ->
                    // 切换到选择工具，并让工具栏显示选择项为按下状态。
                    mViewModel.selectSelectTool()
                    binding.actionViewLocal.setTouchItemDisable()
                    binding.actionViewLocal.pressedSelectItem()
                    selectedGraphicController.onSelected(msCopyActionSelect, msGestureSelect)
                }
            }

        }

    }

    override fun updateUpgradeInfo(info: UpgradeInfo) {
        UpdateCenter.update(info)
    }

    class BackgroundImageTooLargeException : Exception()

    // The fields are @Volatile so a value written on one thread is visible to others without
    // locking.
    data class BackgroundUploadTransaction(
        val cacheManager: BgCacheManager,
        val finished: AtomicBoolean = AtomicBoolean(false),

        @Volatile
        var succeeded: Boolean = false,

        @Volatile
        var sourceTempFile: File? = null,

        @Volatile
        var preparedUploadFile: File? = null,

        @Volatile
        var localPath: String? = null,

        @Volatile
        var request: Call<*>? = null,

        @Volatile
        var job: Job? = null
    )

    private enum class ImagePickTarget {
        BACKGROUND,
        WHITEBOARD
    }

    private data class PendingImportedImage(
        val uri: Uri,
        val displayNameHint: String?
    )

    data class ImportedImageFile(
        val file: File,
        val width: Int,
        val height: Int
    )

}
