package com.gartanix.mswhiteboardsdk.fragment

import android.net.Uri
import android.util.Log
import android.view.View
import com.gartanix.mswbframework.GlobalDataManager
import com.gartanix.mswbframework.MSDeviceType
import com.gartanix.mswbframework.MSSurfaceViewWhiteboard
import com.gartanix.mswbframework.PageManagerSwitchListener
import com.gartanix.mswbframework.action.MSAction
import com.gartanix.mswbframework.bg.DefaultBackgroundConfig
import com.gartanix.mswbframework.bg.DotDrawable
import com.gartanix.mswbframework.bg.TransparentDrawable
import com.gartanix.mswbframework.gesture.MSGestureDispatcher
import com.gartanix.mswbframework.gesture.OnGestureChangeListener
import com.gartanix.mswbframework.graphic.MSGraphic
import com.gartanix.mswbframework.page.MSPage
import com.gartanix.mswbframework.page.MSPageBgDrawable
import com.gartanix.mswbframework.page.OnPageListener
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer
import com.gartanix.mswhiteboardsdk.base.BaseFragment
import com.gartanix.mswhiteboardsdk.databinding.FragmentWhiteboardBinding
import com.gartanix.mswhiteboardsdk.interfaces.IWhiteboardViewModelListener
import com.gartanix.mswhiteboardsdk.viewmodel.state.WhiteboardViewModel

class WhiteboardFragment: BaseFragment<WhiteboardViewModel, FragmentWhiteboardBinding>(), OnPageListener, OnGestureChangeListener, PageManagerSwitchListener,
    IWBFragmentInterface, IWhiteboardViewModelListener, IWBFragmentInterface4ScreenMode, IWBFragment4PhoneScreenMode{
    companion object {
        @JvmStatic
        fun newInstance() = WhiteboardFragment()

    }

    /** Callbacks stored here and run once the view has been created. */
    private var onViewCreatedCallback4UserInfo: (() -> Unit)? = null
    private var onViewCreatedCallback4LongLink: (() -> Unit)? = null
    private var onViewCreatedCallback4ShortLink: (() -> Unit)? = null
    private var onViewCreatedCallback4StartConnect: (() -> Unit)? = null

    lateinit var surfaceViewWhiteboard: MSSurfaceViewWhiteboard
    val TAG: String

    private var deviceType: DeviceType? = null
    private var whiteboardType: WhiteboardType
    private var hasShutdown = false

    /**
     * Idempotent: the first call sets hasShutdown and every later call only logs, so the API call
     * and any other trigger can both invoke this without releasing twice. The flag is set before
     * any release, so a failing release is never retried.
     */
    private fun safeShutdownWhiteboard(reason: String) {
        if (hasShutdown) {
            Log.i(TAG, "safeShutdownWhiteboard skip duplicate, reason=$reason")
            return
        }
        hasShutdown = true

        if (isViewModelReady()) {
            // Each release step is wrapped separately so one throwing step is logged and does not
            // stop the remaining ones.
            runCatching { mViewModel.marsManager.leaveWhiteboard() }
                .onFailure { Log.e(TAG, "leaveWhiteboard failed, reason=$reason", it) }

            runCatching { mViewModel.userManager.releaseResource() }
                .onFailure { Log.e(TAG, "release user resource failed, reason=$reason", it) }

            runCatching { mViewModel.whiteboardRepository.cancelRequest() }
                .onFailure { Log.e(TAG, "cancel whiteboard request failed, reason=$reason", it) }
        } else {
            Log.i(TAG, "safeShutdownWhiteboard skip viewModel release, mViewModel not ready, reason=$reason")
        }

        // Reading a lateinit property before assignment throws, so the surface is released only if
        // it was ever set.
        if (::surfaceViewWhiteboard.isInitialized) {
            runCatching { surfaceViewWhiteboard.releaseResource() }
                .onFailure { Log.e(TAG, "release surface resource failed, reason=$reason", it) }
        } else {
            Log.i(TAG, "safeShutdownWhiteboard skip surface release, surface not ready, reason=$reason")
        }
    }

    override fun onPageSelected(page1: MSPage?, page2: MSPage?) {
        Log.i(TAG, "onPageSelected")
        if (!isWhiteboardCallbackReady()) {
            Log.w(TAG, "onPageSelected skip, whiteboard callback not ready")
            return
        }

        // After a page switch the clear, undo and redo items are refreshed for the new page. If
        // the drawer is not an MSAbstraceSurfaceViewDrawer, nothing is refreshed, including the
        // auto color.
        surfaceViewWhiteboard.getDrawer()?.let { it ->
            (it as? MSAbstraceSurfaceViewDrawer)?.let {
                it.updateClearItemStatus()
                it.updateUndoRedoItemStatusByForce()
                mViewModel.changeAutoColorByBgType()
            }
        }
    }

    override fun onPageScaleChange(page: MSPage) {
    }

    override fun onPicLoadSuccess(msGraphic: MSGraphic) {
    }

    override fun onPicLoadFailed(msGraphic: MSGraphic, failResultString: String) {
    }

    override fun onPicLoadRemoved(msGraphic: MSGraphic) {
    }

    override fun onPageCreatedAfterDeleteLastPage(newPage: MSPage) {

    }

    override fun onPageRedoEnable(page: MSPage?, enable: Boolean) {
        if (!isViewModelReady()) {
            Log.w(TAG, "onPageRedoEnable skip, mViewModel not ready")
            return
        }
        if (page == null) {
            Log.e(TAG, "onPageRedoEnable page 为空")
            return
        }
        // Undo, redo and clear state belong to one page; events from any page other than the
        // selected one are ignored so the toolbar only mirrors the visible page.
        if (page != mViewModel.pageManager.getSelectedPage()) {
            Log.e(TAG, "onPageRedoEnable page 和 selectedPage不是同一个对象")
            return
        }

        _binding?.actionView?.setRedoItemEnable(enable)
    }

    override fun onPageUndoEnable(page: MSPage?, enable: Boolean) {
        if (!isViewModelReady()) {
            Log.w(TAG, "onPageUndoEnable skip, mViewModel not ready")
            return
        }
        if (page == null) {
            Log.e(TAG, "onPageUndoEnable page 为空")
            return
        }
        if (page != mViewModel.pageManager.getSelectedPage()) {
            Log.e(TAG, "onPageUndoEnable page 和 selectedPage不是同一个对象")
            return
        }

        _binding?.actionView?.setUndoItemEnable(enable)
    }

    override fun onPageClearEnable(page: MSPage?, enable: Boolean, isOnlySelf: Boolean) {
        if (!isViewModelReady()) {
            Log.w(TAG, "onPageClearEnable skip, mViewModel not ready")
            return
        }
        if (page == null) {
            Log.e(TAG, "onPageClearEnable page 为空")
            return
        }
        if (page != mViewModel.pageManager.getSelectedPage()) {
            Log.e(TAG, "onPageClearEnable page 和 selectedPage不是同一个对象")
            return
        }

        Log.i(TAG, "onPageClearEnable enable -> $enable, isOnlySelf -> $isOnlySelf")
        mViewModel.setClearItemEnable(enable)
        mViewModel.setClearItemOnlySelf(isOnlySelf)

        _binding?.actionView?.setClearItemEnable(enable, isOnlySelf)
    }

    override fun onSendAction2Remote(page: MSPage?, action: MSAction?, timeStamp: Long) {
        if (!isViewModelReady()) {
            Log.w(TAG, "onSendAction2Remote skip, mViewModel not ready")
            return
        }
        if (action == null) {
            return
        }
        if (page == null) {
            return
        }

        // Only actions on the selected page are sent to remote peers; a null page or action is
        // dropped without logging.
        if (page == mViewModel.pageManager.getSelectedPage()) {
            mViewModel.sendActionDataAsync(action, timeStamp)
        }
    }

    override fun setInfo(
        ownerMzNumber: String,
        sid: String,
        nickName: String,
        mzNumber: String,
        roleType: RoleType
    ) {
        // Stored, not run: runs once the view exists and mViewModel is usable. A second call
        // replaces the earlier lambda, so only the latest user info is applied.
        onViewCreatedCallback4UserInfo = {
            mViewModel.userManager.setCurrentUserInfo(nickName, mzNumber, roleType, sid, ownerMzNumber)
            mViewModel.userManager.setCurrentUserInfo(requireContext())
            mViewModel.updateProps()
            mViewModel.marsManager.setInfoModel(mViewModel.userManager.getCurrentUserInfo())
        }
    }

    fun getSurfaceView(): View {
        val surface = if (whiteboardType == WhiteboardType.Normal) {
            mViewBind.surfaceViewSurface
        } else {
            mViewBind.surfaceViewTexture
        }
        return surface
    }

    private fun getSurfaceViewOrNull(): View? {
        // Returns null once the binding is cleared instead of touching mViewBind.
        val binding = _binding ?: return null
        return if (whiteboardType == WhiteboardType.Normal) {
            binding.surfaceViewSurface
        } else {
            binding.surfaceViewTexture
        }
    }

    fun cancelSelectStatus() {
        surfaceViewWhiteboard.getDrawer()?.let {
            (it as? MSAbstraceSurfaceViewDrawer)?.cancelSelectStatus()
        }
    }

    override fun setWhiteboardType(whiteboardType: WhiteboardType) {
        this.whiteboardType = whiteboardType
        Log.i(TAG, "setWhiteboardType 打印 -> $whiteboardType")
        when (whiteboardType) {
            WhiteboardType.Normal -> {
                // This sets a shared default on DefaultBackgroundConfig, not a per-fragment one:
                // Normal gets dots, Screen is transparent, and any other type keeps the previous
                // default.
                DefaultBackgroundConfig.setBackgroundDrawable(DotDrawable() as MSPageBgDrawable)
            }
            WhiteboardType.Screen -> {
                DefaultBackgroundConfig.setBackgroundDrawable(TransparentDrawable() as MSPageBgDrawable)
            }
            else -> {

            }

        }
    }

    override fun setDeviceType(deviceType: DeviceType) {
        this.deviceType = deviceType
        when (deviceType) {
            DeviceType.Rooms -> {
                // Writes the GlobalDataManager singleton; device types other than Rooms and Phone
                // leave the earlier global value in place.
                GlobalDataManager.getInstance().deviceType = MSDeviceType.Rooms
            }
            DeviceType.Phone -> {
                GlobalDataManager.getInstance().deviceType = MSDeviceType.Phone
            }
            else -> {

            }
        }
    }

    override fun setLonglinkSvrAddr(ports: Array<Int>, hosts: String) {
        // The ports are spread into a new list, so the list handed to the view model is built from
        // the array as it is when the callback runs.
        onViewCreatedCallback4LongLink = {
            mViewModel.setLongLinkPorts(arrayListOf(*ports))
            mViewModel.setLinkAddr(hosts)
        }
    }

    override fun setShortlinkSvrAddr(port: Int) {
        onViewCreatedCallback4ShortLink = {
            mViewModel.setShortLinkPort(port)
        }
    }

    override fun startConnect() {
        Log.i(TAG, "startConnect 被调用 $whiteboardType")
        Log.i(TAG, "onViewCreatedCallback4StartConnect 被赋值1 -> 打印一下 类型 -> $whiteboardType")
        // The type is captured now, so a later setWhiteboardType does not change what this connect
        // uses. The local-load callbacks instead read whiteboardType when they run.
        val type = whiteboardType
        onViewCreatedCallback4StartConnect = {
            Log.i(TAG, "onViewCreatedCallback4StartConnect 被赋值 -> 打印一下 类型 -> $type")
            mViewModel.marsManager.setWhiteboardType(type)
            mViewModel.startConnect()
        }
    }

    override fun shutdownWhiteboard() {
        Log.i(TAG, "shutdownWhiteboard !!!!")
        safeShutdownWhiteboard("api_call")
    }

    override fun toggleCommentaryPermission(isEnable: Boolean) {
        TODO("Not yet implemented")
    }

    private var isNoteModeExpands = false
    override fun isAnnotationEnabled(): Boolean {
        return isNoteModeExpands
    }

    private var onLoadDataFromLocalWhiteboard: (() -> Unit)? = null
    /**
     * Deferred like the other setters; this and loadWBDataFromLocalTest share one slot, so the
     * last call wins.
     */
    override fun loadWBDataFromLocal(path: Uri) {
        onLoadDataFromLocalWhiteboard = {
            mViewModel.marsManager.setWhiteboardType(whiteboardType)
            mViewModel.loadDataFromLocalWhiteboard(path)
        }
    }

    fun loadWBDataFromLocalTest(testString: String) {
        onLoadDataFromLocalWhiteboard = {
            mViewModel.marsManager.setWhiteboardType(whiteboardType)
            mViewModel.loadDataFromLocalWhiteboard4Test(testString)
        }
    }

    override fun gestureDispatcherDidGenerate(msGestureDispatcher: MSGestureDispatcher) {
        // A dispatcher arriving before the whiteboard is ready is dropped, not queued.
        if (!isWhiteboardCallbackReady()) {
            return
        }
        surfaceViewWhiteboard.setGestureDispatcher(msGestureDispatcher)
    }

}
