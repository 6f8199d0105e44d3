package com.gartanix.mswhiteboardsdk.fragment

import android.graphics.Matrix
import android.graphics.RectF
import android.os.Build
import android.view.ViewConfiguration
import androidx.core.content.ContextCompat
import com.BuildConstants
import com.gartanix.mswbframework.GlobalDataManager
import com.gartanix.mswbframework.MSDeviceType
import com.gartanix.mswbframework.MSSurfaceViewWhiteboard
import com.gartanix.mswbframework.PageManagerSwitchListener
import com.gartanix.mswbframework.bean.MSUserInfo
import com.gartanix.mswbframework.bg.DefaultBackgroundConfig
import com.gartanix.mswbframework.bg.DotDrawable
import com.gartanix.mswbframework.gesture.MSGestureIndexs
import com.gartanix.mswbframework.gesture.MSGestureSelect
import com.gartanix.mswbframework.gesture.OnGestureChangeListener
import com.gartanix.mswbframework.instrument.MSInstrumentConfig
import com.gartanix.mswbframework.instrument.MSInstrumentController
import com.gartanix.mswbframework.instrument.bridge.MSLineStyleProfile
import com.gartanix.mswbframework.instrument.bridge.MSLineStyleProvider
import com.gartanix.mswbframework.instrument.bridge.MSPageLineBridge
import com.gartanix.mswbframework.instrument.bridge.MSViewCoordinateMapper
import com.gartanix.mswbframework.instrument.compass.MSCompassConfig
import com.gartanix.mswbframework.instrument.compass.MSCompassGraphic
import com.gartanix.mswbframework.instrument.compass.MSCompassIconSet
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentGraphic
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentState
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentType
import com.gartanix.mswbframework.instrument.ruler.MSRulerConfig
import com.gartanix.mswbframework.instrument.ruler.MSRulerIconSet
import com.gartanix.mswbframework.instrument.ruler.MSStraightRulerGraphic
import com.gartanix.mswbframework.instrument.ruler.MSTriangleRulerConfig
import com.gartanix.mswbframework.instrument.ruler.MSTriangleRulerGraphic
import com.gartanix.mswbframework.page.OnPageListener
import com.gartanix.mswbframework.page.OnPageScaleListener
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.base.BaseFragment
import com.gartanix.mswhiteboardsdk.databinding.FragmentWhiteboardlocalBinding
import com.gartanix.mswhiteboardsdk.interfaces.IWhiteboardViewModelListener
import com.gartanix.mswhiteboardsdk.ocr.HandDrawImageGenerator
import com.gartanix.mswhiteboardsdk.view.LineConstants
import com.gartanix.mswhiteboardsdk.viewmodel.state.WhiteboardLocalViewModel
import kotlin.math.max

class WhiteboardLocalFragment : BaseFragment<WhiteboardLocalViewModel, FragmentWhiteboardlocalBinding>(), OnPageListener, OnGestureChangeListener, PageManagerSwitchListener,
    IWhiteboardViewModelListener, OnPageScaleListener, ILocalConfigInterface {

    private lateinit var surfaceViewWhiteboard: MSSurfaceViewWhiteboard
    private lateinit var instrumentController: MSInstrumentController
    private var selectedGraphicControllerRegistered = false

    private fun initWhiteboard() {
        GlobalDataManager.getInstance().setDeviceType(MSDeviceType.Rooms)
        //设置白板底板为圆点
        DefaultBackgroundConfig.setBackgroundDrawable(DotDrawable())
        surfaceViewWhiteboard = MSSurfaceViewWhiteboard(BuildConstants.isAccelerateDevice(Build.MODEL), Matrix())
        //设置视图
        surfaceViewWhiteboard.attachView(mViewBind.surfaceViewLocal)
        //页面管理器切换监听
        surfaceViewWhiteboard.setPageManagerSwitchListener(this)

        surfaceViewWhiteboard.setPageManager(mViewModel.pageManager)
        surfaceViewWhiteboard.setGestureDispatcher(mViewModel.userManager.currentUserInfo.msGestureDispatcher)
        mViewBind.surfaceViewLocal.setOnTouchListener { v, event ->
            if (!surfaceViewWhiteboard.isWhiteboardReady) return@setOnTouchListener false //白板未就绪时,不进行触屏操作
            if (mViewModel.userManager.currentUserInfo.msGestureDispatcher != null) {
                //view 触屏分发给 msGestureDispatcher
                mViewModel.userManager.currentUserInfo.msGestureDispatcher.onTouchEvent(event)
            }
            // The event is consumed even when no dispatcher is set.
            return@setOnTouchListener true
        }
        mViewModel.pageManager.addPageListener(this)

        //存在选择手势时,才初始化选中图形控制器
        if (mViewModel.userManager.currentUserInfo.msGestureDispatcher.getGesture(MSGestureIndexs.GESTURE_SELECT) !is MSGestureSelect) return

        val msGestureSelect =
            mViewModel.userManager.currentUserInfo.msGestureDispatcher.getGesture(MSGestureIndexs.GESTURE_SELECT) as MSGestureSelect

        getSelectedGraphicController().setToolbarSelectView(mViewBind.toolbarSelected)
        getSelectedGraphicController().setSelectColorView(mViewBind.toolbarColorSelect)
        getSelectedGraphicController().setWhiteboard(surfaceViewWhiteboard)
        getSelectedGraphicController().setGestureSelect(msGestureSelect)
        getSelectedGraphicController().setColorWheel(mViewBind.toolbarColorWheel)
        val handDrawImageGenerator = HandDrawImageGenerator(requireContext())
        handDrawImageGenerator.setAiCreatePicQuotaLimitEnabled(true)
        getSelectedGraphicController().setHandDrawImageGenerator(handDrawImageGenerator)

        // Posted so it runs after layout, when screen positions and sizes are real. By then
        // _binding may be null if the view was destroyed, and then no bounds are set.
        mViewBind.actionViewLocal.post {
            _binding?.run {
                val parentLocation = IntArray(2)
                flParent.getLocationOnScreen(parentLocation)

                // 获取 actionViewLocal 的左上角相对屏幕的位置
                val toolbarLocation = IntArray(2)
                actionViewLocal.getLocationOnScreen(toolbarLocation)

                // 计算 actionViewLocal 相对于 flParent 的边界位置
                val left = (toolbarLocation[0] - parentLocation[0]).toFloat()
                val top = (toolbarLocation[1] - parentLocation[1]).toFloat()
                val right = left + actionViewLocal.width
                val bottom = top + actionViewLocal.height
                val myRectF = RectF(left, top, right, bottom)
                getSelectedGraphicController().setOutBounds(myRectF)
            }
        }


        // The listener is attached only after the controller is fully configured, and the flag is
        // set only once that has happened.
        msGestureSelect.setSelectedListener(getSelectedGraphicController())
        selectedGraphicControllerRegistered = true
    }

    private fun cancelActiveAiGeneration() {
        getSelectedGraphicController().cancelAiGeneration()
        // The view model may not be set up yet. In that case only the controller's generation is
        // cancelled.
        if (isViewModelReady) {
            mViewModel.userManager.cancelAiGeneration()
        }
    }

    private fun initInstrumentLayer() {
        // The touch slop serves as both the drag threshold and the minimum draw length, so strokes
        // shorter than one slop are not drawn.
        val touchSlopPx =
            ViewConfiguration.get(requireContext()).scaledTouchSlop.toFloat()
        val instrumentConfig = MSInstrumentConfig()
            .setTouchSlopPx(touchSlopPx)
            .setMinimumDrawLengthPx(touchSlopPx)
            .setHistoryEnabled(false)
        val whiteboardBridge = MSPageLineBridge(
            { mViewModel.pageManager.selectedPage },
            object : MSLineStyleProvider {
                override fun getUserInfo(): MSUserInfo {
                    return mViewModel.userManager.currentUserInfo.msGestureDispatcher.userInfo
                }

                // Big and small pens share one style built from the small pen's current colour and
                // width. It is rebuilt on every call, so later changes to these apply.
                override fun getBigPenStyle(): MSLineStyleProfile {
                    return createInstrumentStyle()
                }

                override fun getSmallPenStyle(): MSLineStyleProfile {
                    return createInstrumentStyle()
                }

                private fun createInstrumentStyle(): MSLineStyleProfile {
                    return MSLineStyleProfile(
                        5,
                        mViewModel.getSmallPenColor(),
                        mViewModel.getSmallPenStrokeWidth(),
                        LineConstants.getCodeByPx(mViewModel.getSmallPenStrokeWidth()),
                        255
                    )
                }
            }
        )
        whiteboardBridge.setCoordinateMapper(
            MSViewCoordinateMapper(mViewBind.instrumentOverlayLocal, mViewBind.surfaceViewLocal)
        )
        val controller = MSInstrumentController(instrumentConfig, whiteboardBridge)
        mViewBind.instrumentOverlayLocal.setController(controller)

        // 恢复上次保存的画面
        val snapshot = mViewModel.getInstrumentSceneSnapshot()
        // With no saved snapshot the overlay starts empty. During restore, the factory returns
        // null for types it does not build.
        if (snapshot != null) {
            controller.restoreScene(snapshot) { state -> createInstrumentGraphic(state) }
        }

        // instrumentController is lateinit and is assigned only here, after any restore. Reading
        // it before initInstrumentLayer runs throws.
        instrumentController = controller
    }

    /**
     * 按 17cm 尺身宽度计算每厘米像素数，以及两端留白。
     */
    private fun createRulerMetrics(): Triple<Float, Float, Float> {
        // Returns (pixelsPerCm, startPadding, endPadding) in that order. The straight ruler, both
        // triangle rulers and the compass destructure it by position, so reordering it shifts all
        // of them.
        val bodyWidthPx = resources.getDimension(R.dimen.xm602)
        val rulerStartPaddingPx = resources.getDimension(R.dimen.xm18)
        val rulerEndPaddingPx = resources.getDimension(R.dimen.xm53)
        val markingAreaWidthPx = bodyWidthPx - rulerStartPaddingPx - rulerEndPaddingPx
        // The marking area is the body width minus both end paddings, divided into 17 cm. For
        // example, a 600px body with 20px and 50px paddings leaves 530px, about 31.2px per cm.
        val pixelsPerCm = markingAreaWidthPx / 17f
        return Triple(pixelsPerCm, rulerStartPaddingPx, rulerEndPaddingPx)
    }

    private fun createStraightRulerConfig(): MSRulerConfig {
        val (pixelsPerCm, rulerStartPaddingPx, rulerEndPaddingPx) = createRulerMetrics()
        val context = requireContext()
        val rulerIconSet = MSRulerIconSet().apply {
            flip.setNormal(ContextCompat.getDrawable(context, R.drawable.ic_ruler_flip_normal))
                .setPressed(ContextCompat.getDrawable(context, R.drawable.ic_ruler_flip_pressed))
            close.setNormal(ContextCompat.getDrawable(context, R.drawable.ic_ruler_close_normal))
                .setPressed(ContextCompat.getDrawable(context, R.drawable.ic_ruler_close_pressed))
            stretch.setNormal(ContextCompat.getDrawable(context, R.drawable.ic_ruler_stretch_normal))
                .setPressed(ContextCompat.getDrawable(context, R.drawable.ic_ruler_stretch_pressed))
            rotate.setNormal(ContextCompat.getDrawable(context, R.drawable.ic_ruler_rotate_normal))
                .setPressed(ContextCompat.getDrawable(context, R.drawable.ic_ruler_rotate_pressed))
        }
        return MSRulerConfig.createDefault(context)
            .setPixelsPerCm(pixelsPerCm)
            .setLeftPaddingPx(rulerStartPaddingPx)
            .setRightControlAreaPx(rulerEndPaddingPx)
            .setBodyHeightPx(resources.getDimension(R.dimen.xm120))
            .setIconSet(rulerIconSet)
    }

    private fun createTriangleRulerConfig(type: MSInstrumentType): MSTriangleRulerConfig {
        val (pixelsPerCm, startPaddingPx, endPaddingPx) = createRulerMetrics()
        val context = requireContext()
        val iconSet = MSRulerIconSet().apply {
            close.setNormal(ContextCompat.getDrawable(context, R.drawable.ic_ruler_close_normal))
                .setPressed(ContextCompat.getDrawable(context, R.drawable.ic_ruler_close_pressed))
            stretch.setNormal(ContextCompat.getDrawable(context, R.drawable.ic_ruler_stretch_normal))
                .setPressed(ContextCompat.getDrawable(context, R.drawable.ic_ruler_stretch_pressed))
            rotate.setNormal(ContextCompat.getDrawable(context, R.drawable.ic_ruler_rotate_normal))
                .setPressed(ContextCompat.getDrawable(context, R.drawable.ic_ruler_rotate_pressed))
        }

        return MSTriangleRulerConfig.createDefault(context)
            .setPixelsPerCm(pixelsPerCm)
            .setStartPaddingPx(startPaddingPx)
            .setEndPaddingPx(endPaddingPx)
            .setVerticalToHorizontalRatio(
                when (type) {
                    MSInstrumentType.TRIANGLE_RULER -> 1f
                    MSInstrumentType.SCALENE_RIGHT_TRIANGLE_RULER -> 0.5f
                    else -> 1f
                }
            )
            .setInstrumentType(type)
            .setIconSet(iconSet)
    }

    private fun createCompassConfig(): MSCompassConfig {
        val context = requireContext()
        val iconSet = MSCompassIconSet().apply {
            close.setNormal(ContextCompat.getDrawable(context, R.drawable.ic_compass_close_normal))
                .setPressed(ContextCompat.getDrawable(context, R.drawable.ic_compass_close_pressed))
            swapFeet.setNormal(ContextCompat.getDrawable(context, R.drawable.ic_compass_swap_feet_normal))
                .setPressed(ContextCompat.getDrawable(context, R.drawable.ic_compass_swap_feet_pressed))
            adjustRadius.setNormal(ContextCompat.getDrawable(context, R.drawable.ic_compass_adjust_radius_normal))
                .setPressed(ContextCompat.getDrawable(context, R.drawable.ic_compass_adjust_radius_pressed))
            rotate.setNormal(ContextCompat.getDrawable(context, R.drawable.ic_compass_reset_normal))
                .setPressed(ContextCompat.getDrawable(context, R.drawable.ic_compass_reset_pressed))
        }
        // The compass takes the same pixels per cm as the rulers, so a centimetre has the same
        // length on every instrument.
        val (pixelsPerCm, _, _) = createRulerMetrics()
        val config = MSCompassConfig.createDefault(context)
            .setPixelsPerCm(pixelsPerCm)
            .setIconSet(iconSet)
        val overlayWidth = mViewBind.instrumentOverlayLocal.width
        // The overlay's width is 0 until it is laid out, so the screen width is used in its place.
        val viewportWidthPx = if (overlayWidth > 0) overlayWidth else resources.displayMetrics.widthPixels
        // Caps the radius at 55% of the viewport width but never below the config's minimum, so a
        // narrow view cannot give a maximum smaller than the minimum. A 1920px overlay gives
        // 1056px.
        return config.setMaxRadiusPx(max(config.getMinRadiusPx(), viewportWidthPx * 0.55f))
    }

    /**
     * Returns null for every type except the four instruments listed.
     */
    private fun createInstrumentGraphic(state: MSInstrumentState): MSInstrumentGraphic? {
        return when (state.type) {
            MSInstrumentType.STRAIGHT_RULER -> MSStraightRulerGraphic(createStraightRulerConfig())
            MSInstrumentType.TRIANGLE_RULER -> MSTriangleRulerGraphic(createTriangleRulerConfig(MSInstrumentType.TRIANGLE_RULER))
            MSInstrumentType.SCALENE_RIGHT_TRIANGLE_RULER -> MSTriangleRulerGraphic(createTriangleRulerConfig(MSInstrumentType.SCALENE_RIGHT_TRIANGLE_RULER))
            MSInstrumentType.COMPASS -> MSCompassGraphic(createCompassConfig())
            else -> null
        }
    }

}
