package com.gartanix.mswhiteboardsdk.fragment

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.gartanix.mswbframework.MSSurfaceViewWhiteboard
import com.gartanix.mswbframework.PageManagerSwitchListener
import com.gartanix.mswbframework.gesture.MSGestureIndexs
import com.gartanix.mswbframework.gesture.MSGestureSelect
import com.gartanix.mswbframework.gesture.OnGestureChangeListener
import com.gartanix.mswbframework.page.OnPageListener
import com.gartanix.mswbframework.wbdrawer.MSSurfaceViewDrawer
import com.gartanix.mswhiteboardsdk.base.BaseFragment
import com.gartanix.mswhiteboardsdk.databinding.FragmentWhiteboardBinding
import com.gartanix.mswhiteboardsdk.interfaces.IWhiteboardViewModelListener
import com.gartanix.mswhiteboardsdk.manager.LaserMouseEventConsumer
import com.gartanix.mswhiteboardsdk.viewmodel.state.WhiteboardViewModel
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class WhiteboardFragment : BaseFragment<WhiteboardViewModel, FragmentWhiteboardBinding>(),
    OnPageListener, OnGestureChangeListener,
    PageManagerSwitchListener, IWBFragmentInterface,
    IWhiteboardViewModelListener, IWBFragmentInterface4ScreenMode, IWBFragment4PhoneScreenMode {

    companion object {
        fun newInstance(): WhiteboardFragment = WhiteboardFragment()
    }

    internal val TAG: String

    internal lateinit var surfaceViewWhiteboard: MSSurfaceViewWhiteboard

    private var dataLoadingHudMessage: String? = null
    private var huanglongStartupGuardActive = false
    internal var huanglongDataLoadingActive = false

    private var whiteboardType: WhiteboardType? = null
    private var isFragmentViewAlive = false
    private var laserMouseEventConsumer: LaserMouseEventConsumer? = null
    private var selectedGraphicControllerRegistered = false

    // Initialized together with the constructor
    private val shouldGuardHuanglongStartup: Boolean
    private val huanglongQueueStableMs: Long
    private val huanglongSurfacePrimeTimeoutMs: Long

    private fun stopLaserMouseConsumer() {
        // The delegate is cleared before the reference is dropped, so the consumer stops calling
        // into this fragment.
        laserMouseEventConsumer?.setDelegate(null)
        laserMouseEventConsumer = null
    }

    private fun releaseSelectedGraphicController() {
        // The flag makes a second call a no-op.
        if (!selectedGraphicControllerRegistered) return
        // Listener removal failures are only logged, so release() and the flag reset always run.
        runCatching {
            if (isViewModelReady()) {
                (mViewModel.userManager.currentUserInfo.msGestureDispatcher
                    .getGesture(MSGestureIndexs.GESTURE_SELECT) as? MSGestureSelect)
                    ?.removeSelectedListener(selectedGraphicController)
            }
        }.onFailure { Log.w(TAG, "releaseSelectedGraphicController failed", it) }
        selectedGraphicController.release()
        selectedGraphicControllerRegistered = false
    }

    private fun showDataLoadingHud(binding: FragmentWhiteboardBinding, message: String) {
        if (!shouldGuardHuanglongStartup) {
            binding.loadingHud.show(message)
            return
        }
        // When the guard is on, the HUD reflects the flags instead of being shown directly.
        huanglongDataLoadingActive = true
        dataLoadingHudMessage = message
        renderLoadingHud(binding)
    }

    private fun holdHuanglongDataLoading(binding: FragmentWhiteboardBinding) {
        if (!shouldGuardHuanglongStartup) return
        // Marks loading active without replacing any current message.
        huanglongDataLoadingActive = true
        renderLoadingHud(binding)
    }

    private fun dismissDataLoadingHud(binding: FragmentWhiteboardBinding) {
        if (!shouldGuardHuanglongStartup) {
            binding.loadingHud.dismiss()
            return
        }
        // The HUD can stay visible after this if the startup guard is still active.
        huanglongDataLoadingActive = false
        dataLoadingHudMessage = null
        renderLoadingHud(binding)
    }

    /**
     * Alpha is reset on every render. A set message wins; otherwise an empty HUD stays up while
     * the startup guard or data loading is active.
     */
    private fun renderLoadingHud(binding: FragmentWhiteboardBinding) {
        binding.loadingHud.alpha = 1f
        val message = dataLoadingHudMessage
        when {
            message != null -> binding.loadingHud.show(message)
            huanglongStartupGuardActive || huanglongDataLoadingActive -> binding.loadingHud.show("")
            else -> binding.loadingHud.dismiss()
        }
    }

    private fun launchInViewLifecycle(
        dispatcher: CoroutineDispatcher = Dispatchers.Main,
        block: suspend CoroutineScope.() -> Unit,
    ) {
        // Returns without launching when there is no view or it is destroyed. Launched work is
        // cancelled along with the view lifecycle.
        val lifecycleOwner = viewLifecycleOwnerLiveData.value ?: return
        if (lifecycleOwner.lifecycle.currentState == Lifecycle.State.DESTROYED) return
        lifecycleOwner.lifecycleScope.launch(dispatcher, block = block)
    }

    private suspend fun rebuildAndPrimeHuanglongInteractivePage(): Boolean {
        val huanglongRetryIntervalMs = 50L

        // Retries until a rebuild succeeds and priming passes, and returns false only once the
        // coroutine is cancelled, the view is gone or the fragment is detached. The input guard
        // stays up for every failed round.
        while (coroutineContext.isActive && isFragmentViewAlive && isAdded) {
            if (huanglongDataLoadingActive) {
                delay(huanglongRetryIntervalMs)
                continue
            }
            val msSurfaceViewDrawer = surfaceViewWhiteboard.drawer as? MSSurfaceViewDrawer
            if (msSurfaceViewDrawer == null) {
                Log.w(TAG, "huanglong interactive startup drawer unavailable; keep input guard")
                delay(100L)
                continue
            }

            // The generation is captured before the rebuild request, so a surface replaced while
            // the rebuild runs is detected and the round restarts.
            val surfaceGeneration = msSurfaceViewDrawer.drawingSurfaceGeneration
            val expectedRebuildCount = msSurfaceViewDrawer.requestHuanglongStartupPageRebuild()
            var queueStableStartedAt = 0L
            var rebuildSucceeded = false
            Log.i(TAG, "huanglong interactive full page rebuild start, expectedRebuildCount=$expectedRebuildCount")
            while (coroutineContext.isActive && isFragmentViewAlive && isAdded) {
                val now = SystemClock.elapsedRealtime()
                if (huanglongDataLoadingActive) {
                    Log.w(TAG, "huanglong interactive data loading resumed during full page rebuild; retry")
                    break
                }
                if (msSurfaceViewDrawer.drawingSurfaceGeneration != surfaceGeneration) {
                    Log.w(TAG, "huanglong interactive surface changed during full page rebuild; retry")
                    break
                }
                // The rebuild counts are compared with >= so that extra completions past the
                // expected count still count as done.
                val rebuildCompleted =
                    msSurfaceViewDrawer.huanglongStartupPageRebuildCompletedCount >= expectedRebuildCount
                val rebuildSuccessful =
                    msSurfaceViewDrawer.huanglongStartupPageRebuildSuccessfulCount >= expectedRebuildCount
                when {
                    // A completed rebuild that fell short of the successful count is a failure,
                    // and the rebuild is requested again.
                    rebuildCompleted && !rebuildSuccessful -> {
                        Log.w(TAG, "huanglong interactive full page rebuild failed; retry")
                        break
                    }

                    // The queue must stay idle without a break for huanglongQueueStableMs. With
                    // 100 ms, that is about seven 16 ms polls in a row.
                    rebuildSuccessful && msSurfaceViewDrawer.isMessageQueueIdle() -> {
                        // Zero marks that no idle streak has started. Boot-relative
                        // elapsedRealtime is not zero at this point.
                        if (queueStableStartedAt == 0L) {
                            queueStableStartedAt = now
                        }
                        if (now - queueStableStartedAt >= huanglongQueueStableMs) {
                            rebuildSucceeded = true
                            break
                        }
                        delay(16L)
                    }

                    else -> {
                        // Any busy poll, or a rebuild not yet successful, resets the idle streak.
                        queueStableStartedAt = 0L
                        delay(16L)
                    }
                }
            }

            if (!rebuildSucceeded) {
                delay(huanglongRetryIntervalMs)
                continue
            }

            Log.i(TAG, "huanglong interactive full page rebuild finish, success=true")

            if (msSurfaceViewDrawer.isHuanglongStartupExactPageChangeRenderExperimentEnabled()) {
                Log.i(TAG, "huanglong startup exact page-change render completed; skip extra surface priming")
                return true
            }

            // Loading is checked again because it may have resumed while priming was suspended.
            if (primeHuanglongInteractiveSurfaceBuffers() && !huanglongDataLoadingActive) {
                return true
            }

            Log.w(TAG, "huanglong interactive surface buffer priming failed; rebuild and retry")
            delay(huanglongRetryIntervalMs)
        }
        return false
    }

    private suspend fun primeHuanglongInteractiveSurfaceBuffers(): Boolean {
        // A drawer that is not an MSSurfaceViewDrawer, or a texture surface, has nothing to prime,
        // so it counts as success.
        val msSurfaceViewDrawer = surfaceViewWhiteboard.drawer as? MSSurfaceViewDrawer ?: return true
        if (msSurfaceViewDrawer.isTextureDrawingSurface()) return true

        Log.i(TAG, "huanglong interactive surface buffer priming start")
        // A timeout yields false, which makes the caller rebuild and retry.
        val primed = withTimeoutOrNull(huanglongSurfacePrimeTimeoutMs) {
            primeHuanglongSurfaceBuffersPrimed(msSurfaceViewDrawer)
        } ?: false
        Log.i(TAG, "huanglong interactive surface buffer priming finish, success=$primed")
        return primed
    }

    private fun initPageTextView() {
    }

    private fun updatePageCounts() {
    }

    /**
     * 更新当前页码
     */
    private fun updateCurrentPageIndex() {
        mViewModel.updateCurrentPageIndex()
    }

    /**
     * 绑定页码UI
     */
    private fun bindPageTextView() {
        mViewModel.pageString.observe(viewLifecycleOwner) { pageStr ->
        }
    }

    /**
     * Also true when whiteboardType is null, because null is not Normal.
     */
    internal fun isNoteMode(): Boolean =
        whiteboardType != WhiteboardType.Normal ||
            mViewModel.userManager.currentUserInfo.roleType != RoleType.Owner

}
