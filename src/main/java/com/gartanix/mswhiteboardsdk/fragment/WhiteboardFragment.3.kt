package com.gartanix.mswhiteboardsdk.fragment

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.gartanix.mswbframework.GlobalDataManager
import com.gartanix.mswbframework.MSSurfaceViewWhiteboard
import com.gartanix.mswbframework.PageManagerSwitchListener
import com.gartanix.mswbframework.gesture.OnGestureChangeListener
import com.gartanix.mswbframework.page.OnPageListener
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer
import com.gartanix.mswhiteboardsdk.base.BaseFragment
import com.gartanix.mswhiteboardsdk.databinding.FragmentWhiteboardBinding
import com.gartanix.mswhiteboardsdk.interfaces.IWhiteboardViewModelListener
import com.gartanix.mswhiteboardsdk.viewmodel.state.WhiteboardViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class WhiteboardFragment : BaseFragment<WhiteboardViewModel, FragmentWhiteboardBinding>(),
  OnPageListener,
  OnGestureChangeListener,
  PageManagerSwitchListener,
  IWBFragmentInterface,
  IWhiteboardViewModelListener,
  IWBFragmentInterface4ScreenMode, IWBFragment4PhoneScreenMode {

  private var dataLoadingHudMessage: String? = null
  private var hasShutdown = false
  internal var huanglongDataLoadingActive = false
  private var huanglongDelayedReleaseExperimentEnabled = false
  private var huanglongDelayedSamePageRebuildExperimentEnabled = false
  private var huanglongStartupGuardActive = false
  private var isFragmentViewAlive = false
  internal lateinit var surfaceViewWhiteboard: MSSurfaceViewWhiteboard
  internal val TAG: String
  private val huanglongStartupTimeoutMs: Long
  private val huanglongQueueStableMs: Long
  private val huanglongDelayedExperimentWaitMs: Long

  override fun onDestroyView() {
    // These flags are cleared before the listeners are detached, so an in-flight startup coroutine
    // sees the dead view on its next check.
    isFragmentViewAlive = false
    huanglongStartupGuardActive = false
    huanglongDataLoadingActive = false
    dataLoadingHudMessage = null
    getSurfaceViewOrNull()?.setOnTouchListener(null)
    stopLaserMouseConsumer()
    releaseSelectedGraphicController()
    // The lateinit property may never be set if the view was never created, so it is checked
    // first.
    if (this::surfaceViewWhiteboard.isInitialized) {
      runCatching { surfaceViewWhiteboard.setPageManagerSwitchListener(null) }
    }
    // Each call is wrapped in runCatching so that one failure cannot skip super.onDestroyView().
    if (isViewModelReady()) {
      runCatching { mViewModel.clearDelegateIf(this) }
      runCatching { mViewModel.pageManager?.removePageListener(this) }
    }
    super.onDestroyView()
  }

  internal fun isWhiteboardCallbackReady(): Boolean {
    return isFragmentViewAlive &&
        !hasShutdown &&
        isAdded &&
        isViewModelReady() &&
        this::surfaceViewWhiteboard.isInitialized &&
        surfaceViewWhiteboard.drawer != null
  }

  private fun isNormalSurfaceReadyForTouch(): Boolean {
    if (!this::surfaceViewWhiteboard.isInitialized) return false
    val drawer = surfaceViewWhiteboard.drawer ?: return false
    return drawer.width > 0 &&
        drawer.height > 0 &&
        GlobalDataManager.getInstance().isSizeReady
  }

  /**
   * Polls the drawer until it has stayed idle with an unchanged presented frame count for
   * [huanglongQueueStableMs], then rebuilds the page and releases the startup input guard.
   */
  private fun awaitHuanglongInteractiveWhiteboardReady() {
    viewLifecycleOwner.lifecycleScope.launch {
      var readyRunnableQueuedAtMs = 0L
      // Starting at -1 keeps the first observed count, including 0, from matching the initial
      // value.
      var lastPresentCount = -1L
      var stableTimeoutDeadline = SystemClock.elapsedRealtime() + huanglongStartupTimeoutMs
      var queueStable = false

      while (isActive) {
        val drawer = (surfaceViewWhiteboard.drawer as? MSAbstraceSurfaceViewDrawer)
        val currentPresentCount = drawer?.presentedSurfaceFrameCount ?: 0L
        // A texture-backed surface must have presented at least one frame. Other surfaces count as
        // presented as soon as a drawer exists.
        val currentHasPresentedFrame = drawer != null &&
            (!drawer.isTextureDrawingSurface || currentPresentCount > 0L)
        val now = SystemClock.elapsedRealtime()

        // While data is loading, the stability timer and deadline are reset on every poll, so the
        // stable window only starts counting once loading ends.
        if (huanglongDataLoadingActive) {
          stableTimeoutDeadline = now + huanglongStartupTimeoutMs
          readyRunnableQueuedAtMs = 0L
          lastPresentCount = currentPresentCount
          delay(16L)
        } else {
          val currentReady = drawer != null &&
              drawer.isCanvasReady &&
              drawer.width > 0 &&
              drawer.height > 0 &&
              GlobalDataManager.getInstance().isSizeReady &&
              drawer.isMessageQueueIdle &&
              currentHasPresentedFrame

          if (currentReady) {
            // Any newly presented frame restarts the stability window. Readiness needs the full
            // huanglongQueueStableMs with no new frame: with a window of 300 ms and a last frame
            // at 1000 ms, the loop exits at the first poll at or after 1300 ms.
            if (readyRunnableQueuedAtMs == 0L || currentPresentCount != lastPresentCount) {
              readyRunnableQueuedAtMs = now
              lastPresentCount = currentPresentCount
            }

            if (now - readyRunnableQueuedAtMs >= huanglongQueueStableMs) {
              queueStable = true
              break
            }
          } else {
            readyRunnableQueuedAtMs = 0L
            lastPresentCount = currentPresentCount
          }

          // Hitting the deadline only logs and pushes it forward. The loop keeps polling and the
          // input guard stays on, so startup has no hard timeout.
          if (now - stableTimeoutDeadline >= 0) {
            Log.w(
              TAG,
              "huanglong interactive startup still waiting for stable page state; keep input guard"
            )
            stableTimeoutDeadline = now + huanglongStartupTimeoutMs
          }
          delay(16L)
        }
      }

      // The loop also exits when the coroutine is no longer active. In that case queueStable stays
      // false and the guard is not released.
      if (!isFragmentViewAlive || !isAdded) return@launch
      if (!queueStable) return@launch

      val converged = rebuildAndPrimeHuanglongInteractivePage()
      // If the rebuild does not converge, huanglongStartupGuardActive stays true and input remains
      // guarded.
      if (!converged || !isFragmentViewAlive || !isAdded) return@launch

      if (huanglongDelayedReleaseExperimentEnabled) {
        Log.i(
          TAG,
          "huanglong delayed experiment wait start, waitMs=${huanglongDelayedExperimentWaitMs}, samePageRebuild=${huanglongDelayedSamePageRebuildExperimentEnabled}"
        )
        delay(huanglongDelayedExperimentWaitMs)
        if (!isFragmentViewAlive || !isAdded) return@launch

        if (huanglongDelayedSamePageRebuildExperimentEnabled) {
          Log.i(TAG, "huanglong delayed same-page rebuild start")
          val delayedRebuildConverged = rebuildAndPrimeHuanglongInteractivePage()
          if (!delayedRebuildConverged || !isFragmentViewAlive || !isAdded) return@launch
          Log.i(TAG, "huanglong delayed same-page rebuild finish")
        }

        Log.i(TAG, "huanglong delayed experiment wait finish")
      }

      // This is the only place in this code that releases the startup input guard.
      huanglongStartupGuardActive = false
      Log.i(TAG, "huanglong interactive startup ready; release input guard")
      get_binding()?.let { renderLoadingHud(it) }
    }
  }

  companion object {
    fun newInstance(): WhiteboardFragment {
      val fragment = WhiteboardFragment()
      return fragment
    }
  }
}
