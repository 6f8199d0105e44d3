/*
 * Drives the floating toolbar that appears when whiteboard graphics are selected: bring to top,
 * send to bottom, copy, delete, recolor, and turn pen strokes into a generated picture. Selection
 * callbacks from the gesture position the toolbar through showToolbar. onSelected then binds click
 * handlers that each build an action with MSActionAppGenerator, run it through start/doing/end,
 * and usually clear the selection; onUnSelect unbinds them. Recoloring goes through a palette and
 * a color wheel placed next to the toolbar. Each pick applies a preview change that is then
 * removed from the action manager. The first preview caches the original colors in originMap, so
 * hiding the palette commits one final change against those originals.
 */
package com.gartanix.mswhiteboardsdk.manager

import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.util.Log
import android.view.View
import com.gartanix.mswbframework.GlobalDataManager
import com.gartanix.mswbframework.MSSurfaceViewWhiteboard
import com.gartanix.mswbframework.action.MSAction
import com.gartanix.mswbframework.action.MSActionCopy
import com.gartanix.mswbframework.action.MSActionDelete
import com.gartanix.mswbframework.action.MSActionDrawPic
import com.gartanix.mswbframework.action.MSActionModifyGraphic
import com.gartanix.mswbframework.action.MSActionSelect
import com.gartanix.mswbframework.action.MSActionType
import com.gartanix.mswbframework.generator.MSActionAppGenerator
import com.gartanix.mswbframework.generator.MSGraphicAppGenerator
import com.gartanix.mswbframework.gesture.MSGestureSelect
import com.gartanix.mswbframework.gesture.MSGestureSelectListener
import com.gartanix.mswbframework.graphic.MSGraphic
import com.gartanix.mswbframework.graphic.MSGraphicPic
import com.gartanix.mswbframework.graphic.MSGraphicSelected
import com.gartanix.mswbframework.graphic.MSGraphicTrace
import com.gartanix.mswbframework.graphic.MSGraphicType
import com.gartanix.mswbframework.ocr.IHandWriteRecognizer
import com.gartanix.mswbframework.ocr.RecognizeResult
import com.gartanix.mswbframework.utils.Utils
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer
import com.gartanix.mswhiteboardsdk.ocr.HandDrawImageGenerator
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils
import com.gartanix.mswhiteboardsdk.utils.MainThread
import com.gartanix.mswhiteboardsdk.utils.WhiteboardImageLimitHelper
import com.gartanix.mswhiteboardsdk.view.ColorItemClickListner
import com.gartanix.mswhiteboardsdk.view.ColorSelectView
import com.gartanix.mswhiteboardsdk.view.OnColorSelectedListener
import com.gartanix.mswhiteboardsdk.view.SelectedGraphicsToolBar
import com.gartanix.mswhiteboardsdk.view.ToolbarColorWheel

/**
 * 选中图形的工具栏控制器
 * 处理选中图形的置顶、置底、复制、删除、改色及 AI 手绘图生成
 */
class SelectedGraphicController : MSGestureSelectListener {
    val TAG = "SelectedGraphicController"
    /**
     * Area the toolbar, palette and wheel should stay clear of. Each candidate rectangle is tested
     * against it with RectF.intersects, and on overlap the view moves above. It starts as an empty
     * RectF and is only ever read here.
     */
    var outBounds: RectF = RectF()
    /**
     * Per-graphic original property maps, copied from the first preview action's originMap. A
     * non-empty map means a preview happened and not yet committed; hideColorPanel commits it, and
     * it is cleared after that commit and in release.
     */
    private val originMap: MutableMap<String, Map<String, Any?>> = HashMap()

    /**
     * Read for its drawer in every placement method; touching it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var whiteboard: MSSurfaceViewWhiteboard
    /**
     * Used only by the copy handler to frame the copies with its circle radius and length; while
     * null, copies are made but not selected.
     */
    var gestureSelect: MSGestureSelect? = null
    /**
     * The AI item does nothing while this is null or already running.
     */
    var handDrawImageGenerator: HandDrawImageGenerator? = null
    /**
     * Each of these three views is optional; while one is null, the steps that show, place or bind
     * it are skipped.
     */
    var toolbarSelectView: SelectedGraphicsToolBar? = null
    var selectColorView: ColorSelectView? = null
    var colorWheel: ToolbarColorWheel? = null
    /**
     * Clicks on a single graphic are only logged.
     */
    override fun onGraphicClick(graphic: MSAction?, selectAction: MSAction?) {
        Log.i(TAG, "onGraphicClick Not yet implemented")
    }

    /**
     * Rebinds every toolbar handler on each selection, so the closures capture this selectAction
     * and msGesture. A non-null selectAction must be an MSActionSelect, because the unchecked cast
     * below throws otherwise.
     */
    override fun onSelected(selectAction: MSAction?, msGesture: MSGestureSelect?) {
        Log.i(TAG, "onSelected 被选中执行")
        // Positions the toolbar and sets its color swatch before the item visibility is decided.
        showToolbar(selectAction)
        selectAction?.let { action ->
            toolbarSelectView?.let { toolbar ->
                val mAction = action as MSActionSelect
                val graphics = mAction.selectedGraphics
                // The color item needs one shared category and no pictures. Two strokes show it; a
                // stroke plus text hides it; a single picture passes areAllTypesSame (size 1) but
                // is hidden by isNeedHideColorItem.
                val isAllSameType = areAllTypesSame(graphics)
                val hiddenCOLOR = isNeedHideColorItem(selectAction)
                if (isAllSameType && !hiddenCOLOR) {
                    toolbar.showColorItem()
                } else {
                    toolbar.hideColorItem()
                }
                // AI 手绘图识别：仅选中全部为笔迹时显示
                val allTrace = mAction.selectedGraphics.all { it is MSGraphicTrace }
                if (allTrace) {
                    toolbar.showAiItem()
                } else {
                    toolbar.hideAiItem()
                }
                // The guards run in order: a generator must exist, must be idle, there must be
                // strokes, and the page must have room for one more picture.
                toolbar.aiItem.setOnClickListener {
                    val controller = handDrawImageGenerator ?: return@setOnClickListener
                    if (controller.isRunning) return@setOnClickListener
                    val selectedGraphics = mAction.selectedGraphics
                    if (selectedGraphics.isEmpty()) return@setOnClickListener
                    // Checked here before recognition starts and again when the result arrives,
                    // because the picture count can change while recognition runs.
                    if (!WhiteboardImageLimitHelper.canAddRuntimeNormalPics(mAction.page, 1)) {
                        WhiteboardImageLimitHelper.showLimitReachedToast(toolbar.context)
                        return@setOnClickListener
                    }
                    // A new listener replaces the previous one on every click; recognition errors
                    // are ignored.
                    controller.setRecognizeListener(object : IHandWriteRecognizer.OnRecognizeListener {
                        override fun onRecognizeResult(result: RecognizeResult?) {
                            result?.let {
                                if (!WhiteboardImageLimitHelper.canAddRuntimeNormalPics(mAction.page, 1)) {
                                    return
                                }
                                // 用识别结果生成图片并选中
                                val drawPic = MSActionAppGenerator.generateAction(
                                    mAction.page,
                                    MSActionType.ACTION_DRAWPIC,
                                    mAction.userInfo.clone()
                                ) as MSActionDrawPic
                                // Marking the picture as needing selection and ending it with the
                                // recognition result adds it to the page. The strokes are then
                                // only unselected and are not deleted here.
                                drawPic.isNeedSelected = true
                                drawPic.end(it)
                                msGesture?.unSelectedAll()
                            }
                        }
                        override fun onRecognizeError(e: Exception?) {
                        }
                    })
                    // Passes a new list, so later changes to the selection list do not change the
                    // generator's input.
                    controller.addStrokeGraphics(ArrayList(mAction.selectedGraphics))
                }
                toolbar.colorItem.setOnClickListener {
                    showColorPanel(mAction)
                }

                //置顶
                toolbar.topItem.setOnClickListener {
                    // Bring to top: the modify action takes the selection frame and graphics,
                    // applyTopToStack's result is passed to doing, and then the whole selection is
                    // cleared.
                    val action = MSActionAppGenerator.generateAction(
                        mAction.page, MSActionType.ACTION_MODIFYGRAPHIC,
                        mAction.userInfo
                    ) as MSActionModifyGraphic
                    action.setSelectedUI(mAction.selectUI)
                    action.setModifiedGraphics(mAction.selectedGraphics)
                    action.start(null)
                    action.doing(action.applyTopToStack()) //置顶操作逻辑
                    action.end(null)
                    msGesture?.unSelectedAll()
                }
                //复制
                toolbar.copyItem.setOnClickListener {
                    if(selectAction == null){
                        return@setOnClickListener
                    }
                    val mAction = selectAction as MSActionSelect
                    if (mAction.selectedGraphics.isEmpty()) {
                        return@setOnClickListener
                    }
                    // Copying N pictures needs room for N more pictures on the page, so the limit
                    // check uses the picture count of the selection.
                    val copiedPicCount =
                        WhiteboardImageLimitHelper.getSelectedPicCountForCopy(mAction.selectedGraphics)
                    if (!WhiteboardImageLimitHelper.canAddRuntimeNormalPics(
                            mAction.page,
                            copiedPicCount
                        )
                    ) {
                        WhiteboardImageLimitHelper.showLimitReachedToast(toolbar.context)
                        return@setOnClickListener
                    }
                    val action = MSActionAppGenerator.generateAction(
                        mAction.page, MSActionType.ACTION_COPY,
                        mAction.userInfo
                    ) as MSActionCopy
                    // The copies are read back from copiedGraphics. If none came out, the handler
                    // returns before start, so no copy is recorded.
                    action.setCopyList(mAction.selectedGraphics)
                    val copiedGraph = action.copiedGraphics
                    if (copiedGraph.isEmpty()) {
                        return@setOnClickListener
                    }
                    // Each copy moves 50 px right and down; transformEnd fixes the move. A copy of
                    // a graphic whose bound starts at (100, 200) starts at (150, 250).
                    val offsetX = 50f
                    val offsetY = 50f
                    val matrix = Matrix().apply {
                        //平移
                        postTranslate(offsetX, offsetY)
                    }
                    // 只对复制出的图形应用平移
                    for (graphic in copiedGraph) {
                        graphic.transform(matrix)
                        graphic.transformEnd()
                    }
                    // 计算比例并设置到 action
                    val drawerWidth = GlobalDataManager.getInstance().drawerWidth
                    val drawerHeight = GlobalDataManager.getInstance().drawerHeight
                    action.setOffsetRatioX(offsetX / drawerWidth)
                    action.setOffsetRatioY(offsetY / drawerHeight)
                    // Only start and end run, with no doing step, which records the copy on the
                    // page.
                    action.start(null)
                    action.end(null)
                    // 为复制出的图形生成选中框
                    val selUI = MSActionAppGenerator.generateAction(
                        mAction.page,
                        MSActionType.ACTION_SELECT,
                        mAction.userInfo
                    ) as MSActionSelect
                    selUI.selectedGraphics = copiedGraph

                    // 初始化 selectedRect 为第一个图形的 bound
                    // 使用 RectF 累积计算所有图形的整体边界
                    var selectedRect: RectF? = null
                    for (graph in copiedGraph) {
                        graph?.bound?.let { bound ->
                            if (selectedRect == null) {
                                // 第一个图形：克隆它的 bound 作为初始值
                                selectedRect = RectF(bound)
                            } else {
                                // 后续图形：使用 union 方法累积拓展
                                // union() 会自动取四个方向的最大/最小值
                                selectedRect?.union(bound)
                            }
                        }
                    }
                    // Builds the selection frame, swaps the active selection without a surface
                    // redraw, and reruns onSelected so every handler is rebound to the copies. The
                    // frame is then added to the page's graphic manager. The rebound handlers get
                    // this callback's msGesture, not gestureSelect.
                    gestureSelect?.let { ges ->
                        val selectGraph = MSGraphicAppGenerator.generateGraphic(
                            MSGraphicType.TYPE_SELECTED
                        ) as MSGraphicSelected
                        selectGraph.setSelectedRect(selectedRect)
                        selectGraph.setCircleRadius(ges.circleRadius)
                        selectGraph.setCircleLength(ges.circleLength)
                        selUI.setSelectedUI(selectGraph)
                        selUI.selected()
                        ges.replaceSelectActionWithoutSurfaceFlush(selUI)
                        onSelected(selUI,msGesture)
                        selUI.page.graphicManager.addGraphic(selectGraph)
                    }
                }

                //删除
                toolbar.delItem.setOnClickListener {
                    if(selectAction == null){
                        return@setOnClickListener
                    }
                    // Hiding the palette first commits any pending color preview, so that commit
                    // is recorded before the delete.
                    hideColorPanel(selectAction) // 取消的时候再恢复颜色
                    val deleteAction = MSActionAppGenerator.generateAction(
                        selectAction.getPage(), MSActionType.ACTION_DELETE,
                        selectAction.getUserInfo()
                    ) as MSActionDelete
                    val selectedGraphics = selectAction as MSActionSelect
                    // When the drawer's overlay session says these graphics can go without a
                    // surface redraw, the lighter overlay clear is used. A different drawer type
                    // or a null session gives false, which leads to unSelectedAll.
                    val drawer = whiteboard.drawer as? MSAbstraceSurfaceViewDrawer
                    val canDeleteWithoutSurfaceFlush =
                        drawer?.selectionOverlaySession?.canDeleteWithoutSurfaceFlush(selectedGraphics.selectedGraphics) == true
                    // Deletion runs the full start, doing(null), end sequence on the selected
                    // graphics.
                    deleteAction.setSelectedGraphics(selectedGraphics.selectedGraphics)
                    deleteAction.start(null)
                    deleteAction.doing(null)
                    deleteAction.end(null)
                    if (canDeleteWithoutSurfaceFlush) {
                        msGesture?.clearSelectionAfterOverlayDelete()
                    } else {
                        msGesture?.unSelectedAll()
                    }
                }

                //置底
                toolbar.bottomItem.setOnClickListener {
                    // Send to bottom mirrors bring to top, but passes applyBackToStack's result to
                    // doing.
                    if(selectAction == null){
                        return@setOnClickListener
                    }
                    val mAction = selectAction as MSActionSelect
                    val action = MSActionAppGenerator.generateAction(
                        mAction.page, MSActionType.ACTION_MODIFYGRAPHIC,
                        mAction.userInfo
                    ) as MSActionModifyGraphic
                    action.setSelectedUI(mAction.selectUI)
                    action.setModifiedGraphics(mAction.selectedGraphics)
                    action.start(null)
                    action.doing(action.applyBackToStack()) //置底操作逻辑
                    action.end(null)
                    msGesture?.unSelectedAll()
                }
            }
        }
    }

    /**
     * True when any selected graphic is a picture; any action that is not a select action gives
     * false, so the color item can still show.
     */
    private fun isNeedHideColorItem(selectAction: MSAction?): Boolean {
        Log.i(TAG, "isNeedHideColorItem")
        if (selectAction !is MSActionSelect) {
            return false
        }
        var containsImage = false
        val mAction = selectAction
        if (mAction is MSActionSelect) {
            for (msGraph in mAction.selectedGraphics) {
                if (msGraph is MSGraphicPic) {
                    containsImage = true
                }
            }
        }
        return containsImage
    }

    /**
     * Places the toolbar just below the selection, or above it when there is no room. The
     * selection frame must be an MSGraphicSelected. The swatch color comes from the last selected
     * graphic, and last() throws on an empty selection.
     */
    private fun showToolbar(selectAction: MSAction?) {
        Log.i(TAG, "showToolbar")
        if (selectAction !is MSActionSelect) return
        val mAction = selectAction
        if (mAction is MSActionSelect) {
            val selectUI = mAction.selectUI
            if (selectUI != null) {
                val rect = selectUI.bound
                val selectedUI = selectUI as? MSGraphicSelected
                if (selectedUI == null) {
                    return
                }
                toolbarSelectView?.let { toolbar ->
                    val selectedGraphics = mAction.selectedGraphics
                    val lastGraph = selectedGraphics.last() // 使用 Kotlin 的 last() 方法
                    val props = lastGraph.props
                    if (props.containsKey("color")) {
                        // Color.WHITE is passed as the default for parsing the stored color.
                        val colorInt = Utils.parseColor(props["color"], Color.WHITE)
                        // When every selected graphic is a highlighter stroke, the swatch gets
                        // alpha 128 instead of opaque.
                        val displayColor = toSelectionDisplayColor(colorInt, selectedGraphics)
                        toolbar.setColor(displayColor)
                    }
                    // 计算偏移量
                    val drawer = whiteboard.drawer
                    // With any other drawer type, the toolbar is neither moved nor made visible.
                    if (drawer is MSAbstraceSurfaceViewDrawer) {
                        // 将可建框的 surfaceView 坐标系 转化 为 父容器 的坐标系
                        val surfaceXY = IntArray(2)
                        val surfaceView = drawer.getSurfaceView()
                        surfaceView?.getLocationOnScreen(surfaceXY)

                        val parentXY = IntArray(2)
                        val parentView = toolbar.parent as View
                        parentView.getLocationOnScreen(parentXY)

                        val offsetX = surfaceXY[0] - parentXY[0]
                        val offsetY = surfaceXY[1] - parentXY[1]

                        val parentWidth = parentView.width
                        val parentHeight = parentView.height
                        var toolbarTop: Float
                        var toolbarLeft: Float

                        // 获取toolbar的宽度
                        toolbar.measure(0, 0)
                        val toolbarWidth = toolbar.measuredWidth
                        val toolbarHeight = toolbar.measuredHeight

                        // Left edge follows the selection left plus the frame's xMargin, and the
                        // top edge sits on the selection bottom. The !! throws if the frame has no
                        // bound.
                        toolbarLeft =
                            rect!!.left + selectedUI.xMargin + offsetX
                        toolbarTop = rect.bottom + offsetY
                        val toolbarRect =
                            RectF(
                                toolbarLeft,
                                toolbarTop,
                                toolbarLeft + toolbarWidth,
                                toolbarTop + toolbarHeight
                            )

                        //如果被切断
                        if (RectF.intersects(toolbarRect, outBounds)) {
                            // When the toolbar would cover outBounds, it moves so its bottom edge
                            // meets the selection top.
                            toolbarTop =
                                rect.top - toolbarHeight + offsetY
                        }

                        //如果被切断
                        if (toolbarTop + toolbarHeight > parentHeight) {
                            // Bottom overflow also moves it above. With a parentHeight of 800, a
                            // top of 760 and a height of 60, the bottom would be 820, so the
                            // toolbar moves above the selection.
                            toolbarTop =
                                rect.top - toolbarHeight + offsetY
                        }

                        // Clamp to the parent. The right clamp runs last, so a toolbar wider than
                        // its parent ends with a negative left.
                        if (toolbarTop < 0) {
                            toolbarTop = 0f
                        }
                        if (toolbarLeft < 0) {
                            toolbarLeft = 0f
                        }
                        if (toolbarLeft + toolbarWidth > parentWidth) {
                            toolbarLeft = (parentWidth - toolbarWidth).toFloat()
                        }
                        toolbar.x = toolbarLeft
                        toolbar.y = toolbarTop
                        // Only GONE becomes VISIBLE; an INVISIBLE toolbar stays invisible.
                        if (toolbar.visibility == View.GONE) {
                            toolbar.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
    }

    /**
     * Opened from the color item. While the palette is already visible, this returns at once, so
     * repeated taps neither reposition nor rebind it.
     */
    private fun showColorPanel(selectAction: MSAction?) {
        selectColorView?.let { if(it.visibility == View.VISIBLE) return
        }
        if (selectAction !is MSActionSelect) return
        val mAction = selectAction
        val selectUI = mAction.selectUI ?: return
        if (selectUI !is MSGraphicSelected) return
        val rect = selectUI.bound
        toolbarSelectView?.let { toolbar ->
            selectColorView?.let { colorView ->
                val selectedGraphics = mAction.selectedGraphics
                // Highlighter-only selections show the palette at alpha 128 to match how those
                // strokes look.
                val colorMode = getSelectionColorMode(selectedGraphics)
                colorView.setPaletteAlpha(if (colorMode == SelectionColorMode.HIGHLIGHT) 128 else 255)
                val lastGraph = selectedGraphics.last()
                val props = lastGraph.props
                // A mix of highlighter and normal strokes leaves no swatch preselected; otherwise
                // the last graphic's color is preselected.
                if (colorMode == SelectionColorMode.MIXED) {
                    colorView.clearSelection()
                } else if (props.containsKey("color")) {
                    val colorInt = Utils.parseColor(props["color"], Color.WHITE)
                    colorView.setColor(colorInt)
                }
                // Each swatch tap runs a preview change (isNeedAsync false), and the wheel entry
                // opens the color wheel.
                colorView.setDelegate(object : ColorItemClickListner {
                    override fun onColorItemClicked(color: Int) {
                        makeModifyAction(selectAction, color)
                    }

                    override fun onColorWheelClicked() {
                        showColorWheel(selectAction)
                    }
                })

                // Centers the palette 8 px below the toolbar. For example, a toolbar at x 100 with
                // width 300 and a palette width of 200 give x = 150. The toolbar uses its laid-out
                // size, and the palette uses its measured size.
                val drawer = whiteboard.drawer
                if (drawer is MSAbstraceSurfaceViewDrawer) {
                    val surfaceXY = IntArray(2)
                    drawer.getSurfaceView()?.getLocationOnScreen(surfaceXY)

                    val parentXY = IntArray(2)
                    val parentView = colorView.parent as View
                    parentView.getLocationOnScreen(parentXY)

                    val offsetX = surfaceXY[0] - parentXY[0]
                    val offsetY = surfaceXY[1] - parentXY[1]
                    val parentWidth = parentView.width
                    val parentHeight = parentView.height

                    colorView.measure(0, 0)
                    val w = colorView.measuredWidth
                    val h = colorView.measuredHeight
                    val m = 8f
                    val x = toolbar.x + (toolbar.width - w) / 2f
                    var y = toolbar.y + toolbar.height + m
                    val colorRect = RectF(x, y, x + w, y + h)
                    // On overlap with outBounds or overflow at the bottom, the palette moves 8 px
                    // above the selection top. It is then clamped to the top edge, then the left,
                    // then the right.
                    if (RectF.intersects(colorRect, outBounds)) {
                        y = rect!!.top - h + offsetY - m
                    }

                    if (y + h > parentHeight) {
                        y = rect!!.top - h + offsetY - m
                    }
                    if (y < 0f) y = 0f
                    var finalX = if (x < 0) 0f else x
                    if (finalX + w > parentWidth) {
                        finalX = (parentWidth - w).toFloat()
                    }
                    colorView.x = finalX
                    colorView.y = y
                    if (colorView.visibility == View.GONE) {
                        colorView.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Opened from the palette. It returns while the wheel is visible, and otherwise places the
     * wheel to the palette's right, top-aligned, using the palette's laid-out width and height.
     */
    private fun showColorWheel(selectAction: MSAction?) {
        colorWheel?.let {  if(it.visibility == View.VISIBLE) return
        }
        selectColorView?.let { colorView ->
            colorWheel?.let  { wheel ->
                wheel.setOnColorSelectedListener(object : OnColorSelectedListener {
                    override fun onColorSelected(color: Int) {
                        makeModifyAction(selectAction, color) // 从调色盘里面获取颜色并设置
                    }
                })
                val drawer = whiteboard.drawer
                if (drawer is MSAbstraceSurfaceViewDrawer) {
                    val surfaceXY = IntArray(2)
                    val surfaceView = drawer.getSurfaceView()
                    surfaceView?.getLocationOnScreen(surfaceXY)

                    val parentXY = IntArray(2)
                    val parentView = wheel.parent as View
                    parentView.getLocationOnScreen(parentXY)

                    val offsetX = surfaceXY[0] - parentXY[0]
                    val offsetY = surfaceXY[1] - parentXY[1]
                    val parentWidth = parentView.width
                    val parentHeight = parentView.height

                    val colorW = colorView.width
                    val colorH = colorView.height

                    wheel.measure(0, 0);
                    val w = wheel.measuredWidth
                    val h = wheel.measuredHeight
                    val gap = 28f // 与调色板的水平间距
                    val m = 12f   // 顶边安全缓冲

                    var x = colorView.x + colorW + gap // 初始目标：调色板右侧
                    var y = colorView.y                // 初始目标：顶部与调色板平齐

                    val wheelRect = RectF(x, y, x + w, y + h)

                    // 与 outBounds 相交时移到其上方
                    if (RectF.intersects(wheelRect, outBounds)) {
                        // Moves above outBounds with a 12 px margin. The bottom clamp that follows
                        // can then push it back down.
                        y = outBounds.top - h - m
                        if (y < 0) y = 0f
                    }

                    if (y + h > parentHeight) {
                        y = (parentHeight - h).toFloat()
                    }

                    if (y < 0f) {
                        y = 0f
                    }
                    // 左侧越界时贴左边；右侧越界时改放到调色板左侧，仍越界则贴右边
                    var finalX = if (x < 0) 0f else x
                    // Falls back to the palette's left side. For example, with a parentWidth of
                    // 1000, a palette at x 600 with width 300 and a wheel width of 250, x = 928
                    // overflows, so it becomes 322. With the palette at x 100 it would be -178, so
                    // it snaps to 750.
                    if (finalX + w > parentWidth) {
                        finalX = colorView.x - w - gap
                        if (finalX < 0) finalX = (parentWidth - w).toFloat()
                    }

                    wheel.x = finalX
                    wheel.y = y
                    if (wheel.visibility == View.GONE) {
                        wheel.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Also hides the palette and wheel, which can commit a pending color preview.
     */
    private fun hideToolbar(selectAction: MSAction?) {
        toolbarSelectView?.let {
            if (it.visibility == View.VISIBLE) it.visibility = View.GONE
        }
        hideColorPanel(selectAction)
    }

    /**
     * Commits only when the palette was visible and a preview was cached. The delegate is cleared
     * and the wheel hidden in every case.
     */
    private fun hideColorPanel(selectAction: MSAction?) {
        selectColorView?.let {
            if (it.visibility == View.VISIBLE) {
                it.visibility = View.GONE
                if (selectAction !is MSActionSelect) {
                    return
                }
                val selectedGraphics = selectAction.selectedGraphics
                val firstGraphic = selectedGraphics.firstOrNull()
                val props = firstGraphic?.props

                // 有缓存的原始颜色时，以原始颜色为基准提交一次最终的颜色修改
                if (originMap.isNotEmpty() && props != null && props.containsKey("color")) {
                    // The previews have already written their color into the props, so reading it
                    // from the first graphic gives the last previewed color. Committing with
                    // isNeedAsync true records it against the cached originals.
                    val color = Utils.parseColor(props["color"], Color.WHITE)
                    makeModifyAction(selectAction, color, true)
                }
            }
            it.setDelegate(null)
        }
        hideColorWheel(selectAction)
    }

    /**
     * Hides the wheel and drops its listener; the action argument is not read.
     */
    private fun hideColorWheel(selectAction: MSAction?) {
        colorWheel?.let {
            if (it.visibility == View.VISIBLE) it.visibility = View.GONE
            it.setOnColorSelectedListener(null)
        }
    }

    override fun onUnSelect(selectAction: MSAction?, msGesture: MSGestureSelect?) {
        Log.i(TAG, "onUnSelect 被执行")
        // Hiding and unbinding are posted to the main thread. onMove, onHide and onAction instead
        // hide on the calling thread.
        MainThread.runOnMainThread {
            toolbarSelectView?.let { toolbar ->
                //取消选中
                hideToolbar(selectAction)
                //进行数据清除
                toolbar.topItem.setOnClickListener(null)
                toolbar.bottomItem.setOnClickListener(null)
                toolbar.copyItem.setOnClickListener(null)
                toolbar.delItem.setOnClickListener(null)
                // The color item's listener is not cleared here, only in release or by the next
                // onSelected.
                toolbar.aiItem.setOnClickListener(null)
            }
        }
    }

    override fun onMove(selectAction: MSAction?, msGesture: MSGestureSelect?) {
        // Dragging the selection hides the toolbar and may commit a pending color preview.
        hideToolbar(selectAction)
    }

    override fun onShow(selectAction: MSAction?, msGesture: MSGestureSelect?) {
        Log.i(TAG, "onShow")
        // Shows and repositions the toolbar again without rebinding its handlers.
        showToolbar(selectAction)
    }

    override fun onHide(selectAction: MSAction?, msGesture: MSGestureSelect?) {
        hideToolbar(selectAction)
    }

    override fun onAction(selectAction: MSAction?, msGesture: MSGestureSelect?) {
        hideToolbar(selectAction)
    }


    /**
     *
     * 检查图形集合中的所有图形类型是否属于同一个类别。
     *
     * 逻辑说明：
     * 1. 类别由 [getCategory] 给出：可识别形状、形状、线条、笔迹、文字。
     * 2. 集合不超过一个图形时返回 `true`。
     * 3. 所有图形类型都落在第一个图形所属的类别内时返回 `true`。
     * 4. 第一个图形没有类别（例如图片），或包含其他类别的图形时返回 `false`。
     *
     * @param list 传入的图形对象集合。
     * @return 如果全部属于同一类别返回 true，否则返回 false。
     */
    private fun areAllTypesSame(list: List<MSGraphic>): Boolean {
        if (list.size <= 1) return true
        val firstType = list.first().type
        // The first graphic sets the category. A circle followed by a triangle gives false,
        // because a circle matches the recognizable-shape array first and that array has no
        // triangle.
        val category = getCategory(firstType) ?: return false
        return list.all { it.type in category }
    }

    /**
     * 根据图形具体类型匹配到其所属的固定类别集合。
     *
     * 逻辑说明：
     * 1. 按顺序匹配：可识别形状、形状、线条、笔迹、文字，返回第一个包含 `type` 的类别数组。
     * 2. 不属于任何类别（例如图片）时返回 `null`。
     *
     * @param type 具体的图形类型（定义于 MSGraphicType）。
     * @return 返回它所属的分类图形类型集合 (Array<Int>)，不属于任何类别时返回 null。
     */
    private fun getCategory(type: Int): Array<Int>? {
        // 定义分类常量
        val shapesType = arrayOf(
            MSGraphicType.TYPE_TRIANGLE, MSGraphicType.TYPE_PENTAGON, MSGraphicType.TYPE_CIRCLE,
            MSGraphicType.TYPE_ELLIPSE, MSGraphicType.TYPE_CAPSULERECT, MSGraphicType.TYPE_HEXAGON,
            MSGraphicType.TYPE_POLYGON, MSGraphicType.TYPE_RHOMBUS, MSGraphicType.TYPE_PARALLELOGRAME,
            MSGraphicType.TYPE_QUADRILATERAL
        )
        val textType = arrayOf(MSGraphicType.TYPE_TEXT)
        val lineType = arrayOf(MSGraphicType.TYPE_LINE, MSGraphicType.TYPE_ARROWLINE, MSGraphicType.TYPE_POLYLINE)
        val traceType = arrayOf(MSGraphicType.TYPE_TRACE)
        val recognizeShapeType = arrayOf(
            MSGraphicType.TYPE_LINE,
            MSGraphicType.TYPE_POLYLINE,
            MSGraphicType.TYPE_CIRCLE,
            MSGraphicType.TYPE_ELLIPSE,
            MSGraphicType.TYPE_POLYGON
        )
        // Match order matters because some types are in two arrays. For example, [arrow line,
        // line] is one category, since lineType holds both. [line, arrow line] is not, because a
        // line matches recognizeShapeType first.
        return when (type) {
            in recognizeShapeType -> {
                recognizeShapeType
            }

            in shapesType -> {
                shapesType
            }

            in lineType -> { lineType }
            in traceType -> {
               traceType
            }

            in textType -> {
                textType
            }

            else -> {
                null // 如果都不匹配则返回 null，这符合“图片不属于任何类别”的需求
            }
        }
    }

    /**
     * NORMAL means no highlighter strokes, HIGHLIGHT means all of them are, and MIXED means some
     * are.
     */
    private enum class SelectionColorMode {
        NORMAL,
        HIGHLIGHT,
        MIXED
    }

    /**
     * An empty list counts as NORMAL. Three strokes with two at alpha 128 give highlightCount 2,
     * which is below 3, so the result is MIXED.
     */
    private fun getSelectionColorMode(graphics: List<MSGraphic>): SelectionColorMode {
        if (graphics.isEmpty()) return SelectionColorMode.NORMAL
        val highlightCount = graphics.count { isHighlightTrace(it) }
        return when {
            highlightCount == graphics.size -> SelectionColorMode.HIGHLIGHT
            highlightCount > 0 -> SelectionColorMode.MIXED
            else -> SelectionColorMode.NORMAL
        }
    }

    /**
     * A stroke counts as a highlighter when its "alpha" prop is a Number equal to 128. A missing
     * or non-numeric alpha gives false.
     */
    private fun isHighlightTrace(graphic: MSGraphic): Boolean {
        if (graphic !is MSGraphicTrace) return false
        val alpha = (graphic.props["alpha"] as? Number)?.toInt() ?: return false
        return alpha == HIGHLIGHT_ALPHA
    }

    /**
     * Drops the alpha, so stored colors are always opaque; highlighter translucency comes from the
     * stroke's own alpha prop.
     */
    private fun toOpaqueColor(color: Int): Int {
        return Color.rgb(Color.red(color), Color.green(color), Color.blue(color))
    }

    /**
     * Used for the toolbar swatch only. A pure red with an all-highlighter selection shows as
     * ARGB(128, 255, 0, 0).
     */
    private fun toSelectionDisplayColor(color: Int, graphics: List<MSGraphic>): Int {
        val alpha = if (getSelectionColorMode(graphics) == SelectionColorMode.HIGHLIGHT) HIGHLIGHT_ALPHA else 255
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
    }

    /**
     * 生成颜色修改操作
     */
    private fun makeModifyAction(selectAction: MSAction?, colorValue: Int, isNeedAsync: Boolean = false) {
        // With isNeedAsync false, this is a preview that gets removed from the action manager.
        // With true, it is the final change, which uses the cached originals and then clears the
        // cache.
        if (selectAction !is MSActionSelect) return
        val mAction = selectAction
        val selectUI = mAction.selectUI ?: return
        if (selectUI !is MSGraphicSelected) return

        //  以 Undo/Redo 系统支持的形式修改图形对象
        val action = MSActionAppGenerator.generateAction(
            mAction.page, MSActionType.ACTION_MODIFYGRAPHIC,
            mAction.userInfo
        ) as MSActionModifyGraphic
        action.setSelectedUI(selectUI)
        action.setModifiedGraphics(mAction.selectedGraphics)
        // start() fills the action's own originMap, which the next block reads.
        action.start(null)

        // For example, a red graphic previewed blue caches red. A later green preview leaves the
        // cache at red, and the commit records green against red.
        if (isNeedAsync) {
            // 提交时用缓存的原始颜色替换 action 记录的原始值
            action.originMap.clear()
            action.originMap.putAll(originMap)
        } else if (originMap.isEmpty()) {
            // 修改选框颜色时，缓存当前原始选中图形颜色属性以便还原
            originMap.putAll(action.originMap)
        }
        // The alpha is stripped before conversion to hex, so the palette's 128 alpha never reaches
        // the stored color.
        val baseColor = toOpaqueColor(colorValue)
        action.doing(action.applyColorToGraphics(ParserUtils.color2Hex(baseColor))) // 颜色设置。
        action.setNeedAsync(isNeedAsync)
        action.end(null)


        // 预览时的修改不保留在 ActionManager 中
        if (!isNeedAsync) {
            // Removing the preview keeps it out of the page history; only the final commit stays.
            mAction.page.actionManager.removeAction(action)
        } else {
            originMap.clear()

        }

        // 同步更新工具栏上的颜色
        toolbarSelectView?.let { toolbar ->
            val selectedGraphics = mAction.selectedGraphics
            // The swatch follows the new color, with alpha 128 when all selected graphics are
            // highlighter strokes.
            val displayColor = toSelectionDisplayColor(baseColor, selectedGraphics)
            toolbar.setColor(displayColor)
        }
    }

    /**
     * Unbinds every toolbar, palette and wheel callback and releases the generator. It then drops
     * the view and gesture references, so later callbacks skip those parts; whiteboard stays
     * assigned.
     */
    fun release() {
        // 1. 清理工具栏监听
        toolbarSelectView?.topItem?.setOnClickListener(null)
        toolbarSelectView?.bottomItem?.setOnClickListener(null)
        toolbarSelectView?.copyItem?.setOnClickListener(null)
        toolbarSelectView?.delItem?.setOnClickListener(null)
        toolbarSelectView?.colorItem?.setOnClickListener(null)
        toolbarSelectView?.aiItem?.setOnClickListener(null)

        // 2. 清理调色板 UI 回调
        selectColorView?.setDelegate(null)
        colorWheel?.setOnColorSelectedListener(null)

        // 3. 释放并清空手绘图生成器
        handDrawImageGenerator?.release()
        handDrawImageGenerator = null

        toolbarSelectView = null
        selectColorView = null
        gestureSelect = null
        colorWheel = null

        originMap.clear()
    }

    fun cancelAiGeneration() {
        // Does nothing when no generator is set.
        handDrawImageGenerator?.cancel()
    }

    private companion object {
        /**
         * Alpha that marks a highlighter stroke; it is also the palette alpha used for
         * highlighter-only selections.
         */
        const val HIGHLIGHT_ALPHA = 128
    }
}
