/*
 * Holds one whiteboard's tool settings, its page manager and its Mars connection, and keeps them
 * in step. The select methods choose the active gesture on the current user's gesture dispatcher,
 * then copy colour, width and pen kind into the matching gesture objects, so a settings change
 * takes effect only after one of them runs. Local edits are serialised by saver4Remote and sent
 * through marsManager. Remote messages arrive through the IMarsManagerListener callbacks, are
 * applied to pages by loader4Remote, and the delegate is then told to redraw or resize. Snapshot
 * loading and QR sharing run on viewModelScope behind one WhiteboardOperationGate, and the
 * snapshots list is only touched under snapshotsLock, since both the thumbnail callback and
 * background loading write it.
 */
package com.gartanix.mswhiteboardsdk.viewmodel.state

import ando.file.core.FileDirectory
import ando.file.core.FileOperator
import android.app.Application
import android.content.Context
import android.graphics.Point
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.WindowManager
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.gartanix.basefoundation.base.appContext
import com.gartanix.basefoundation.base.viewmodel.BaseViewModel
import com.gartanix.basefoundation.callback.livedata.StringLiveData
import com.gartanix.mars.CGITask
import com.gartanix.mars.MarsServiceProfile
import com.gartanix.mars.MarsServiceProfileFactory
import com.gartanix.mswbframework.GlobalDataManager
import com.gartanix.mswbframework.MSWhiteboard
import com.gartanix.mswbframework.action.MSAction
import com.gartanix.mswbframework.action.MSActionClearAll
import com.gartanix.mswbframework.action.MSActionRedo4Remote
import com.gartanix.mswbframework.action.MSActionType
import com.gartanix.mswbframework.action.MSActionUndo4Remote
import com.gartanix.mswbframework.action.MSClearAllEnum
import com.gartanix.mswbframework.bg.AbsBgDrawable
import com.gartanix.mswbframework.bg.CoordinateGridDrawable
import com.gartanix.mswbframework.bg.DefaultBgColors
import com.gartanix.mswbframework.bg.DotDrawable
import com.gartanix.mswbframework.bg.EmptyBgDrawable
import com.gartanix.mswbframework.bg.EnglishDrawable
import com.gartanix.mswbframework.bg.FourLineStaffDrawable
import com.gartanix.mswbframework.bg.GridDenseDrawable
import com.gartanix.mswbframework.bg.GridDrawable
import com.gartanix.mswbframework.bg.HorizontalStripesDrawable
import com.gartanix.mswbframework.bg.TianzigeDrawable
import com.gartanix.mswbframework.bg.VerticalStripesDrawable
import com.gartanix.mswbframework.bg.WBBgType
import com.gartanix.mswbframework.generator.MSActionAppGenerator
import com.gartanix.mswbframework.gesture.LineType
import com.gartanix.mswbframework.gesture.MSGestureDrawArrowLine
import com.gartanix.mswbframework.gesture.MSGestureDrawCapsuleRect
import com.gartanix.mswbframework.gesture.MSGestureDrawCircle
import com.gartanix.mswbframework.gesture.MSGestureDrawEquilateralHexagon
import com.gartanix.mswbframework.gesture.MSGestureDrawEquilateralTriangle
import com.gartanix.mswbframework.gesture.MSGestureDrawLine
import com.gartanix.mswbframework.gesture.MSGestureDrawParallelogram
import com.gartanix.mswbframework.gesture.MSGestureDrawPentagon
import com.gartanix.mswbframework.gesture.MSGestureDrawRect
import com.gartanix.mswbframework.gesture.MSGestureDrawRhombus
import com.gartanix.mswbframework.gesture.MSGestureDrawShape
import com.gartanix.mswbframework.gesture.MSGestureDrawTrace
import com.gartanix.mswbframework.gesture.MSGestureDrawTraceWithRecognize
import com.gartanix.mswbframework.gesture.MSGestureIndexs
import com.gartanix.mswbframework.gesture.MSGestureLaserTrace
import com.gartanix.mswbframework.gesture.MSGestureMultiTouch
import com.gartanix.mswbframework.gesture.MSGestureTrace
import com.gartanix.mswbframework.graphic.MSGraphicType
import com.gartanix.mswbframework.graphic.MSShapeTransparentType
import com.gartanix.mswbframework.graphic.pen.PenType
import com.gartanix.mswbframework.page.MSPage
import com.gartanix.mswbframework.page.MSPageBgDrawable
import com.gartanix.mswbframework.page.MSPageBgType
import com.gartanix.mswbframework.page.MSPageManager
import com.gartanix.mswbframework.page.MSPagePathBitmapDrawable
import com.gartanix.mswbframework.page.MSPageThumbnailGeneratorCallback
import com.gartanix.mswhiteboardsdk.api.WhiteboardRepository
import com.gartanix.mswhiteboardsdk.bean.SnapshotModel
import com.gartanix.mswhiteboardsdk.extension.setUrl4Background
import com.gartanix.mswhiteboardsdk.fragment.RoleType
import com.gartanix.mswhiteboardsdk.fragment.WhiteboardType
import com.gartanix.mswhiteboardsdk.interfaces.IViewModelInterface
import com.gartanix.mswhiteboardsdk.interfaces.IWhiteboardViewModelListener
import com.gartanix.mswhiteboardsdk.interfaces.ShareFailureReason
import com.gartanix.mswhiteboardsdk.interfaces.ShareOperationResult
import com.gartanix.mswhiteboardsdk.interfaces.SnapshotLoadResult
import com.gartanix.mswhiteboardsdk.interfaces.WhiteboardOperation
import com.gartanix.mswhiteboardsdk.interfaces.WhiteboardOperationGate
import com.gartanix.mswhiteboardsdk.manager.IMarsManagerListener
import com.gartanix.mswhiteboardsdk.manager.LaserMouseMoveEvent
import com.gartanix.mswhiteboardsdk.manager.MarsManager
import com.gartanix.mswhiteboardsdk.manager.MarsServerStatus
import com.gartanix.mswhiteboardsdk.manager.UserManager
import com.gartanix.mswhiteboardsdk.manager.ViiTalkMarsServiceProfile
import com.gartanix.mswhiteboardsdk.paraser.MSNetLoaderContext
import com.gartanix.mswhiteboardsdk.paraser.MSNetSaverContext
import com.gartanix.mswhiteboardsdk.paraser.page.MSSimpleLoader4Deserialization
import com.gartanix.mswhiteboardsdk.paraser.page.MSSimpleLoader4Remote
import com.gartanix.mswhiteboardsdk.paraser.page.MSSimpleSaver4Remote
import com.gartanix.mswhiteboardsdk.utils.FileManager
import com.gartanix.mswhiteboardsdk.utils.WhiteboardShareExporter
import com.gartanix.mswhiteboardsdk.view.ColorConstants
import com.gartanix.mswhiteboardsdk.view.LineConstants
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Serves as the IViewModelInterface backend for the UI and also as the Mars listener: the init
 * block passes this instance to marsManager.setDelegate, so creating it also wires it to the
 * shared MarsManager.instance.
 */
class WhiteboardViewModel(application: Application) : BaseViewModel(application), IMarsManagerListener,
    IViewModelInterface {
    /**
     * The single UI listener. Every outward notification goes through a null-safe call on this
     * field, so events that arrive while it is null are dropped, not queued.
     */
    private var delegate: IWhiteboardViewModelListener? = null
    fun setDelegate(delegate: IWhiteboardViewModelListener) {
        this.delegate = delegate
    }
    /**
     * Clears the listener only when the caller is the one currently set. A screen being torn down
     * therefore cannot detach a newer listener that has already replaced it.
     */
    fun clearDelegateIf(delegate: IWhiteboardViewModelListener) {
        if (this.delegate == delegate) {
            this.delegate = null
        }
    }
    private val TAG = "WhiteboardViewModel"

    /**
     * Current tool settings. The select*Tool and update*ToolProps methods copy these into the
     * gesture objects, so assigning a field alone does not change drawing until one of those
     * methods runs.
     */
    var penType = PenType.NORMALPEN
    var penColor = 1
    var penStrokeWidth = 0

    var shapeColor = 1

    var lineColor = 1
    var lineStrokeWidth = 0

    var markerColor = 1
    var markerStrokeWidth = 0

    var shapeStrokeWidth = 0
    var shapeType = MSGraphicType.TYPE_CIRCLE // 图形类型，

    var shapeTransparentType =
        MSShapeTransparentType.FULLY_TRANSPARENT // 透明度全透

    var lineType = LineType.SOLID_SINGLE // 线条格式，默认为单实线

    /**
     * createNewPage returns null once pageCount reaches this value; with 12 pages already present,
     * no thirteenth is created.
     */
    val maxPageCount = 12


    // 连接相关的属性

    var profile: MarsServiceProfile? = null
    /**
     * Read by startConnect and both loadDataFromLocalWhiteboard variants when they build a
     * ViiTalkMarsServiceProfile, so they must be set before any of those calls.
     */
    var longLinkPorts: ArrayList<Int> = arrayListOf()
    var shortLinkPort = -1
    var linkAddr = ""

    // 获取各种数据
    var pageString = StringLiveData()
    /**
     * Page model for the whole board. During init, initPageManager sizes it to the screen, creates
     * the first page and selects index 0.
     */
    var pageManager = MSPageManager()
    val marsManager = MarsManager.instance
    val userManager = UserManager.getInstance()
    val gson = Gson()

    /**
     * Handles to the running share, snapshot and time coroutines, kept so the cancel methods and
     * onCleared can stop them; each share or snapshot job sets its handle back to null in its own
     * finally block.
     */
    private var shareJob: Job? = null
    private var snapshotJob: Job? = null
    private var timeJob: Job? = null
    // Serializes snapshot generation.
    private val snapshotGenerationLock = Any()
    /**
     * Kept apart from snapshotGenerationLock, so getSnapshots and the thumbnail callback wait only
     * for a list read or swap, not for a whole generation pass.
     */
    private val snapshotsLock = Any()
    /**
     * Lets only one long operation run at a time: makeShareQRCode and requestSnapshots both call
     * tryStart and report Busy when it refuses.
     */
    private val operationGate = WhiteboardOperationGate()
    /**
     * Last complete thumbnail sheet, one entry per page position. loadSnapshotsInBackground
     * replaces it as a whole, and the thumbnail callback patches single entries by page index.
     */
    private val snapshots = arrayListOf<SnapshotModel>()
    internal val shareExporter = WhiteboardShareExporter(application)

    var isClearItemEnable = true
    var isClearItemOnlySelf = true

    // 是否深色模式
    var isDarkMode: Boolean = true
    /**
     * Background state mirrored from the selected page by changeAutoColorByBgType and written by
     * the background setters; createNewPage copies backgroundColor onto each new page.
     */
    var bgDrawableType: Int = WBBgType.EMPTY_TYPE
    var backgroundColor = DefaultBgColors.DarkBgColor
    var picBgDownloadUrl = ""


    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * The order matters. initProps must initialise ColorConstants and LineConstants before the
     * tool defaults are read from them, and initPageManager creates and selects the first page
     * before any tool or background method uses the selected page.
     */
    init {
        initProps()
        updateTime()
        initPageManager()
        initGestureManager()
        initMarsManager()
    }

    /**
     * Returns a copy taken under the lock, so the caller can iterate it while background loading
     * or the thumbnail callback replaces entries.
     */
    override fun getSnapshots(): ArrayList<SnapshotModel> {
        synchronized(snapshotsLock) {
            return ArrayList(snapshots)
        }
    }

    private fun initMarsManager() {
        marsManager.setDelegate(this)
    }

    /**
     * Builds a new profile from longLinkPorts, shortLinkPort and linkAddr and stores it in
     * profile. It then gives marsManager a factory that returns that same instance on every call.
     */
    fun startConnect() {
        Log.i(TAG, "startConnect 被赋值 -> 打印一下 类型 -> ${marsManager.whiteboardType}")
        val profile = ViiTalkMarsServiceProfile()
        profile.setLongLinkPorts(longLinkPorts.toIntArray())
        profile.setShortLinkPort(shortLinkPort)
        profile.setLongLinkHost(linkAddr)
        this.profile = profile

        val gFactory = MarsServiceProfileFactory {
            profile
        }
        marsManager.startConnection(getApplication<Application>().applicationContext, gFactory)
        Log.i(TAG, "startConnect 被赋值 -> 打印一下 类型 -> ${marsManager.whiteboardType}")
    }


    /**
     * Turns off the framework's local mode and initialises the colour, line and file helpers
     * before any default below reads from them. The defaults are pen colour one, line and shape
     * colour three, and marker colour six, all at stroke size two, with circle as the shape.
     */
    private fun initProps() {
        GlobalDataManager.getInstance().isLocalMode = false
        ColorConstants.init(getApplication())
        LineConstants.init(getApplication())
        FileOperator.init(getApplication(), false)
        lineColor = ColorConstants.colorTypeThree
        lineStrokeWidth = LineConstants.strokeSizeTwo

        penColor = ColorConstants.colorTypeOne
        penStrokeWidth = LineConstants.strokeSizeTwo
        markerStrokeWidth = LineConstants.strokeSizeTwo
        markerColor = ColorConstants.colorTypeSix

        shapeColor = ColorConstants.colorTypeThree
        shapeType = MSGraphicType.TYPE_CIRCLE
        shapeStrokeWidth = LineConstants.strokeSizeTwo
    }

    /**
     * Owners keep the initProps defaults. Any other role gets line and shape colour six and pen
     * colour three. It reads currentUserInfo, so call it only once the user's role is known.
     */
    fun updateProps() {
        val userInfo = userManager.currentUserInfo
        if(userInfo.roleType == RoleType.Owner) return
        lineColor = ColorConstants.colorTypeSix
        penColor = ColorConstants.colorTypeThree
        shapeColor = ColorConstants.colorTypeSix
    }

    /**
     * Laser pens use the laser trace gesture; every other pen kind, the default normal pen
     * included, draws through the multi-touch gesture. The pen settings are then pushed so the
     * newly active gesture uses the current colour and width.
     */
    fun selectPenTool() {
        // 笔类型 8 使用激光笔手势
        if (penType == PenType.TOOL_LASER) {
            userManager.currentUserInfo.msGestureDispatcher
                .setActiveGesture(MSGestureIndexs.GESTURE_LASERTRACE)
        } else {
            userManager.currentUserInfo.msGestureDispatcher
                .setActiveGesture(MSGestureIndexs.GESTURE_MULTITOUCH)
        }
        updatePenToolProps()
    }

    /**
     * Maps shapeType to a drawing gesture. Any type not listed keeps the circle gesture from the
     * initial value; for example, TYPE_QUADRILATERAL selects the rectangle gesture. Shape settings
     * are then pushed to all shape gestures.
     */
    fun selectShapeTool() {
        var id = MSGestureIndexs.GESTURE_DRAWCIRCLE
        if (shapeType == MSGraphicType.TYPE_CIRCLE) {
            id = MSGestureIndexs.GESTURE_DRAWCIRCLE
        } else if (shapeType == MSGraphicType.TYPE_TRIANGLE) {
            id = MSGestureIndexs.GESTURE_DRAWEQUILATERALTRIANGLE
        } else if (shapeType == MSGraphicType.TYPE_QUADRILATERAL) {
            id = MSGestureIndexs.GESTURE_DRAWRECT
        } else if (shapeType == MSGraphicType.TYPE_PENTAGON) {
            id = MSGestureIndexs.GESTURE_DRAWPENTAGON
        } else if (shapeType == MSGraphicType.TYPE_PARALLELOGRAME) {
            id = MSGestureIndexs.GESTURE_DRAWPARALLELOGRAM
        } else if (shapeType == MSGraphicType.TYPE_CAPSULERECT) {
            id = MSGestureIndexs.GESTURE_CAPSULERECT
        } else if (shapeType == MSGraphicType.TYPE_RHOMBUS) {
            id = MSGestureIndexs.GESTURE_RHOMBUS
        } else if (shapeType == MSGraphicType.TYPE_HEXAGON) {
            id = MSGestureIndexs.GESTURE_DRAWEQUILATERALHEXAGON
        }
        userManager.currentUserInfo.msGestureDispatcher
            .setActiveGesture(id)
        updateShapeToolProps()
    }

    /**
     * Only LineType.LINE uses the plain line gesture. Every other line type, including the default
     * SOLID_SINGLE, goes to the arrow-line gesture, where updateLineToolProps stores the style.
     */
    fun selectLineTool() {
        if (lineType == LineType.LINE) {
            userManager.currentUserInfo.msGestureDispatcher
                .setActiveGesture(MSGestureIndexs.GESTURE_DRAWLINE)
        } else {
            userManager.currentUserInfo.msGestureDispatcher
                .setActiveGesture(MSGestureIndexs.GESTURE_DRAWARROWLINE)
        }
        updateLineToolProps()
    }

    /**
     * The marker shares the multi-touch gesture with the normal pen. updateMarkerPenToolProps then
     * overwrites that gesture's big-pen fields, so a later updatePenToolProps call writes the pen
     * values back over them.
     */
    fun selectMarkerPenTool() {
        userManager.currentUserInfo.msGestureDispatcher
            .setActiveGesture(MSGestureIndexs.GESTURE_MULTITOUCH)
        updateMarkerPenToolProps()
    }

    fun selectEraserTool() {
        userManager.currentUserInfo.msGestureDispatcher
            .setActiveGesture(MSGestureIndexs.GESTURE_RECTERASURE)
    }

    fun selectSelectTool() {
        userManager.currentUserInfo.msGestureDispatcher
            .setActiveGesture(MSGestureIndexs.GESTURE_SELECT)
    }

    /**
     * Matches exact classes, not is-checks, so subclasses of these gestures are skipped. Every
     * matching shape gesture is updated, not just the active one, so switching shapes keeps the
     * same colour, width, transparency and LineConstants size code.
     */
    fun updateShapeToolProps() {
        userManager.currentUserInfo.msGestureDispatcher.gestureList.forEach {
            if (it.javaClass == MSGestureDrawCircle::class.java ||
                it.javaClass == MSGestureDrawEquilateralTriangle::class.java
                || it.javaClass == MSGestureDrawRect::class.java
                || it.javaClass == MSGestureDrawEquilateralHexagon::class.java
                || it.javaClass == MSGestureDrawPentagon::class.java
                || it.javaClass == MSGestureDrawParallelogram::class.java
                || it.javaClass == MSGestureDrawRhombus::class.java
                || it.javaClass == MSGestureDrawCapsuleRect::class.java
            ) {

                if (it is MSGestureDrawShape) {
                    it.bigPenSize = shapeStrokeWidth.toFloat()
                    it.bigPenColor = shapeColor
                    it.msShapeTransparentType = shapeTransparentType
                    it.bigPenSizeOrigin=LineConstants.getCodeByPx(shapeStrokeWidth).toFloat()
                }

            }
        }
    }

    /**
     * Writes to both line gestures whatever is active, always at alpha 255. The arrow gesture's
     * lineType changes only when lineType is not LINE, so it keeps its last style while the plain
     * line is chosen.
     */
    fun updateLineToolProps() {
        userManager.currentUserInfo.msGestureDispatcher.gestureList.forEach {
            if (it.javaClass == MSGestureDrawLine::class.java ||
                it.javaClass == MSGestureDrawArrowLine::class.java
            ) {
                if (it is MSGestureTrace) {
                    it.bigPenSize = lineStrokeWidth.toFloat()
                    it.bigPenColor = lineColor
                    it.bigPenAlpha = 255
                    it.bigPenSizeOrigin=LineConstants.getCodeByPx(lineStrokeWidth).toFloat()

                    if (lineType != LineType.LINE && it is MSGestureDrawArrowLine) {
                        it.lineType = lineType
                    }
                }
            }
        }
    }

    /**
     * Updates only the first gesture whose class is exactly MSGestureDrawTraceWithRecognize. The
     * return inside the inline forEach leaves this whole function, so any later match is not
     * reached.
     */
    private fun updatePenRecognizeToolProps() {
        userManager.currentUserInfo.msGestureDispatcher.gestureList.forEach {
            if (it.javaClass == MSGestureDrawTraceWithRecognize::class.java) {
                if (it is MSGestureTrace) {
                    it.bigPenSize = penStrokeWidth.toFloat()
                    it.bigPenColor = penColor
                    it.bigPenBrush = penType
                    it.bigPenAlpha = 255
                    it.bigPenSizeOrigin=LineConstants.getCodeByPx(penStrokeWidth).toFloat()

                    it.smallPenColor = penColor
                    it.smallPenAlpha = 255
                    it.smallPenSize = penStrokeWidth.toFloat()
                    it.smallPenBrush = penType
                }

                return
            }
        }
    }

    /**
     * Gives the free-draw, multi-touch and laser gestures the same colour, width and brush for
     * both the big and the small pen, all at full alpha 255.
     */
    fun updatePenToolProps() {
        userManager.currentUserInfo.msGestureDispatcher.gestureList.forEach {
            if (it.javaClass == MSGestureDrawTrace::class.java ||
                it.javaClass == MSGestureMultiTouch::class.java || it.javaClass == MSGestureLaserTrace::class.java
            ) {
                if (it is MSGestureTrace) {
                    it.bigPenSize = penStrokeWidth.toFloat()
                    it.bigPenColor = penColor
                    it.bigPenBrush = penType
                    it.bigPenAlpha = 255
                    it.bigPenSizeOrigin=LineConstants.getCodeByPx(penStrokeWidth).toFloat()

                    it.smallPenColor = penColor
                    it.smallPenAlpha = 255
                    it.smallPenSize = penStrokeWidth.toFloat()
                    it.smallPenBrush = penType
                }
            }
        }
    }

    /**
     * Unlike the other update methods, this changes only the active gesture, so it must run after
     * selectMarkerPenTool has made multi-touch active. Alpha 127 out of 255 makes the marker
     * stroke roughly half opaque.
     */
    fun updateMarkerPenToolProps() {
        val fGesture = userManager.currentUserInfo.msGestureDispatcher.activeGesture
        if (fGesture is MSGestureTrace) {
            fGesture.bigPenSize = markerStrokeWidth.toFloat()
            fGesture.bigPenColor = markerColor
            fGesture.bigPenBrush = 2
            fGesture.bigPenAlpha = 127
            fGesture.bigPenSizeOrigin=LineConstants.getCodeByPx(penStrokeWidth).toFloat()
        }
    }

    /**
     * Sets the page size to the display's full real size, so a 1920 by 1080 display gives 1920 by
     * 1080 pages. It then creates and selects page 0, roots the thumbnail cache in the app cache
     * directory and installs the thumbnail callback.
     */
    private fun initPageManager() {
        var windowManager: WindowManager =
            appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val point = Point()
        windowManager.defaultDisplay.getRealSize(point)
        val width = point.x

        windowManager =
            appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val point1 = Point()
        windowManager.defaultDisplay.getRealSize(point1)
        val height = point1.y

        // Initialization screen and page size are set to the same size
        // 初始化屏幕和页面大小设置为相同大小
        pageManager.setPageSize(width, height)
        pageManager.generatePage()
        pageManager.selectPage(0)

        pageManager.setThumbnailCacheRoot(cacheThumbnailDir)

        updateThumbnailCallback()
    }

    /**
     * Installs the callback that refreshes one entry of snapshots whenever a page's thumbnail is
     * regenerated. Failures are ignored and leave the sheet unchanged.
     */
    fun updateThumbnailCallback() {
        pageManager?.setThumbnailGeneratorCallback(object : MSPageThumbnailGeneratorCallback {
            override fun onThumbnailGenerateFailed(page: MSPage?) {
            }

            override fun onThumbnailGenerateSuccess(page: MSPage?) {
                Log.i(TAG, "onThumbnailGenerateSuccess")
                if (page == null) {
                    return
                }
                // A page that pageManager no longer holds gives -1 and is ignored without
                // notifying.
                val index = pageManager.getPageIndex(page)
                if (index == -1) return
                // Decides under the lock whether to notify. An empty sheet, meaning nothing loaded
                // or already cleared, still notifies. An index past the sheet's end, such as a
                // page added after the sheet was built, is skipped silently. Otherwise the entry
                // is replaced and its selection flag is kept.
                val notifyListener = synchronized(snapshotsLock) {
                    if (snapshots.isEmpty()) {
                        true
                    } else if (index >= snapshots.size) {
                        false
                    } else {
                        val item = snapshots[index]
                        // Prefers a cached thumbnail URL that is not dirty, then the drawer's
                        // current draw cache, and otherwise stores an empty model that still has
                        // the selection flag.
                        val snapshotModel = if (page.pageThumbnail.thumbnailUrl != null && !page.pageThumbnail.isThumbnailDirty) {
                            Log.i(TAG, "onThumbnailGenerateSuccess cached thumbnail index -> $index")
                            SnapshotModel(null, page.pageThumbnail.thumbnailUrl, item.isSelected)
                        } else if (page.drawer != null) {
                            Log.i(TAG, "onThumbnailGenerateSuccess draw cache index -> $index")
                            SnapshotModel(page.drawer.currentOnDrawCache, null, item.isSelected)
                        } else {
                            SnapshotModel(null, null, item.isSelected)
                        }
                        snapshots[index] = snapshotModel
                        true
                    }
                }
                // Called after the synchronized block, so the lock is not held while listener code
                // runs.
                if (notifyListener) delegate?.onThumbnailGenerateSuccess()
            }

        })
    }

    private fun initGestureManager() {

    }

    /**
     * Stops the active gesture, and also the select gesture when select is the current index.
     * createNewPage, goPage, undo, redo and deletePage call this first, so an unfinished stroke or
     * selection ends before the page changes.
     */
    fun stopActiveGesture() {
        val fGestureDispatcher = userManager.currentUserInfo.msGestureDispatcher
        fGestureDispatcher.activeGesture?.apply {
            stop()
        }
        if (fGestureDispatcher.currentGestureIndex == MSGestureIndexs.GESTURE_SELECT) {
            fGestureDispatcher.getGesture(MSGestureIndexs.GESTURE_SELECT).stop()
        }
    }

    /**
     * Acts on page 0 only, with dark mode on; setPageBackgroundDrawable decides whether that
     * page's drawable is actually replaced.
     */
    fun setDefaultPageBgDrawable() {
        this.setPageBackgroundDrawable(0, WBBgType.DOT_TYPE, true)
    }

    // 自动颜色
    fun changeAutoColorByBgType() {
        // Copies the colour and type, plus the download URL for image backgrounds, from the
        // selected page's drawable into this model; dark mode is any colour other than
        // LightBgColor. Other drawable kinds leave these fields as they are, but updateAutoColor
        // still runs.
        if (pageManager.selectedPage != null) {
            if (pageManager.selectedPage.background is AbsBgDrawable) {
                backgroundColor = (pageManager.selectedPage.background as AbsBgDrawable).bgColor
                isDarkMode = backgroundColor != DefaultBgColors.LightBgColor
                bgDrawableType = (pageManager.selectedPage.background as AbsBgDrawable).type
            } else if (pageManager.selectedPage.background is MSPagePathBitmapDrawable) {
                backgroundColor =
                    (pageManager.selectedPage.background as MSPagePathBitmapDrawable).bgColor
                isDarkMode = backgroundColor != DefaultBgColors.LightBgColor
                bgDrawableType =
                    (pageManager.selectedPage.background as MSPagePathBitmapDrawable).type
                picBgDownloadUrl =
                    (pageManager.selectedPage.background as MSPagePathBitmapDrawable).downloadUrlString
            }
            updateAutoColor()
        }
    }

    /**
     * Switches only colours that are set to colour one or its black twin; for example, penColor
     * colorTypeOne becomes colorTypeOne_black when isDarkMode turns false, and other colours stay.
     * The three update calls then push the results into the gestures.
     */
    private fun updateAutoColor() {
        if (lineColor == ColorConstants.colorTypeOne || lineColor == ColorConstants.colorTypeOne_black) {
            lineColor = if (isDarkMode) ColorConstants.colorTypeOne else ColorConstants.colorTypeOne_black
        }
        if (penColor == ColorConstants.colorTypeOne || penColor == ColorConstants.colorTypeOne_black) {
            penColor = if (isDarkMode) ColorConstants.colorTypeOne else ColorConstants.colorTypeOne_black
        }
        if (shapeColor == ColorConstants.colorTypeOne || shapeColor == ColorConstants.colorTypeOne_black) {
            shapeColor = if (isDarkMode) ColorConstants.colorTypeOne else ColorConstants.colorTypeOne_black
        }

        updatePenToolProps()
        updateLineToolProps()
        updateShapeToolProps()
    }

    /**
     * Only the exact light colour counts as light; any other value, a custom pale colour included,
     * is treated as dark.
     */
    private fun computeDarkMode(bgColor: Int): Boolean = bgColor != DefaultBgColors.LightBgColor

    /**
     * Returns false for an unknown page index before changing anything. Otherwise it sets
     * isDarkMode and refreshes tool colours, then swaps in a new default DotDrawable only when the
     * page already has a DotDrawable whose background or dot colour differs from the defaults. In
     * every other case the page keeps its drawable and the result is false.
     */
    fun setPageBackgroundDrawable(
        pageIndex: Int,
        bgDrawableType: Int,
        isDarkMode: Boolean,
        backgroundColor: Int = this.backgroundColor,
    ): Boolean {
        val msPage = pageManager.getPage(pageIndex) ?: return false
        val dotDrawable = DotDrawable()
        this.isDarkMode = isDarkMode
        updateAutoColor()
        if (msPage.background is DotDrawable) {
            val tempBg = msPage.background as DotDrawable
            val isDiff = tempBg.bgColor != dotDrawable.bgColor ||
                tempBg.dotColor != dotDrawable.dotColor
            if (isDiff && dotDrawable is MSPageBgDrawable) {
                msPage.background = dotDrawable
                return true
            }
        }
        return false
    }

    /**
     * Records an image background in the model, with dark mode taken from the current
     * backgroundColor. It then passes the URL, the repository, the context, that colour and
     * success on to the page extension, always for the selected page.
     */
    fun setUrl4Background(
        imageUrl: String,
        ctx: Context,
        success: () -> Unit
    ) {
        bgDrawableType = MSPageBgType.PATHBITMAP_BG
        picBgDownloadUrl = imageUrl
        isDarkMode = computeDarkMode(backgroundColor)

        pageManager.selectedPage.setUrl4Background(
            imageUrl,
            whiteboardRepository,
            ctx,
            backgroundColor,
            success
        )
    }

    /**
     * The model fields change before the page lookup, so they are updated even when the index or
     * type is invalid and false is returned. isDarkMode is set first because createBgDrawable
     * reads it for the dot colour. A grid page asked for DOT_TYPE gets a new DotDrawable and
     * returns true, while a request with the same grid type and colour returns false.
     */
    fun setPageBackgroundDrawable02(
        pageIndex: Int,
        bgDrawableType: Int,
        backgroundColor: Int = this.backgroundColor,
    ): Boolean {
        isDarkMode = computeDarkMode(backgroundColor)
        this.bgDrawableType = bgDrawableType
        this.backgroundColor = backgroundColor
        val page = pageManager.getPage(pageIndex) ?: return false
        val newDrawable = createBgDrawable(page, bgDrawableType, backgroundColor) ?: return false

        updateAutoColor()

        val oldDrawable = page.background
        val shouldReplace = when {
            oldDrawable == null -> true
            oldDrawable::class.java != newDrawable::class.java -> true
            oldDrawable.isSame(newDrawable).not() -> true
            else -> false
        }
        if (!shouldReplace) return false
        page.background = newDrawable
        return true
    }

    /** 根据背景类型创建 [MSPageBgDrawable] 实例 */
    private fun createBgDrawable(
        page: MSPage,
        type: Int,
        backgroundColor: Int = this.backgroundColor,
    ): MSPageBgDrawable? = when (type) {
        // The dot colour depends on isDarkMode, so callers must set it before this call, as
        // setPageBackgroundDrawable02 does. Line-based types all use the same foreground line
        // colour, and the empty type sets only the background colour.
        WBBgType.DOT_TYPE -> DotDrawable().apply {
            bgColor = backgroundColor
            dotColor = if (isDarkMode) DefaultBgColors.DotColor else DefaultBgColors.DotColorForLightBg
        }
        WBBgType.STAFF_TYPE -> EnglishDrawable().apply {
            bgColor = backgroundColor
            setLineColor(DefaultBgColors.ForegroundColor)
        }
        WBBgType.FOUR_LINE_THREE_GRID_TYPE -> FourLineStaffDrawable().apply {
            bgColor = backgroundColor
            setLineColor(DefaultBgColors.ForegroundColor)
        }
        WBBgType.HORIZONTAL_STRIPES_TYPE -> HorizontalStripesDrawable().apply {
            bgColor = backgroundColor
            setLineColor(DefaultBgColors.ForegroundColor)
        }
        WBBgType.VERTICAL_STRIPES_TYPE -> VerticalStripesDrawable().apply {
            bgColor = backgroundColor
            setLineColor(DefaultBgColors.ForegroundColor)
        }
        WBBgType.GRIDLINE_DENSE_TYPE -> GridDenseDrawable().apply {
            bgColor = backgroundColor
            setLineColor(DefaultBgColors.ForegroundColor)
        }
        WBBgType.GRIDLINE_TYPE -> GridDrawable().apply {
            bgColor = backgroundColor
            setLineColor(DefaultBgColors.ForegroundColor)
        }
        WBBgType.TIANZHI_TYPE -> TianzigeDrawable().apply {
            bgColor = backgroundColor
            setLineColor(DefaultBgColors.ForegroundColor)
        }
        WBBgType.CARTESIAN_PLANE_TYPE -> CoordinateGridDrawable().apply {
            bgColor = backgroundColor
            setLineColor(DefaultBgColors.ForegroundColor)
        }
        WBBgType.EMPTY_TYPE -> EmptyBgDrawable().apply {
            bgColor = backgroundColor
        }
        // Takes the URL from picBgDownloadUrl and carries over the local bitmap path when the page
        // already has an image background. Unknown types fall to the else branch and give null,
        // which makes setPageBackgroundDrawable02 return false.
        MSPageBgType.PATHBITMAP_BG -> MSPagePathBitmapDrawable().apply {
            downloadUrlString = picBgDownloadUrl
            if (page.background is MSPagePathBitmapDrawable) {
                setBitmapPath((page.background as MSPagePathBitmapDrawable).path)
            }
            bgColor = backgroundColor
        }
        else -> null
    }

    /**
     * Serialises the action with its timestamp through saver4Remote; when the saver returns null,
     * nothing is sent.
     */
    fun sendActionDataAsync(fAction: MSAction, ts: Long) {
        val map = saver4Remote.saveAction4Remote(fAction, ts)
        map?.let {
            Log.i(TAG, "打印一下 -> $it")
            marsManager.sendAction4RemoteAsync(it)
        }
    }

    /**
     * Builds the same profile as startConnect, then tries to start the session from a saved file.
     * If the file gives no map, or the map gives no messages, it falls back to a plain connection;
     * otherwise the messages go to startConnectionFromLocal. An exception thrown before either
     * start call is only printed, and no connection is started.
     */
    fun loadDataFromLocalWhiteboard(path: Uri) {
        val profile = ViiTalkMarsServiceProfile()
        profile.setLongLinkPorts(longLinkPorts.toIntArray())
        profile.setShortLinkPort(shortLinkPort)
        profile.setLongLinkHost(linkAddr)
        this.profile = profile
        val gFactory = MarsServiceProfileFactory {
            profile
        }
        try {
            val wbMap = FileManager.readHashMapFromUri(appContext, path)
            if (wbMap == null) {
                Log.e(TAG, "加载本地白板数据失败1，转为正常进入")
                marsManager.startConnection(getApplication<Application>().applicationContext, gFactory)
                return
            }
            val cacheMsgList = loader4Local.makeMessageList(marsManager.infoModel, wbMap)
            if (cacheMsgList.isNotEmpty()) {
                Log.e(TAG, "上传数据方式进入")
                marsManager.startConnectionFromLocal(getApplication<Application>().applicationContext, gFactory, cacheMsgList)
            } else {
                Log.e(TAG, "加载本地白板数据失败2，转为正常进入")
                marsManager.startConnection(getApplication<Application>().applicationContext, gFactory)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Follows the same flow as loadDataFromLocalWhiteboard, with the map parsed from a JSON string
     * by FileManager.debugStringToHashMap instead of read from a file.
     */
    fun loadDataFromLocalWhiteboard4Test(jsonString: String) {
        val profile = ViiTalkMarsServiceProfile()
        profile.setLongLinkPorts(longLinkPorts.toIntArray())
        profile.setShortLinkPort(shortLinkPort)
        profile.setLongLinkHost(linkAddr)
        this.profile = profile
        val gFactory = MarsServiceProfileFactory {
            profile
        }
        try {
            val wbMap = FileManager.debugStringToHashMap(jsonString)
            if (wbMap == null) {
                Log.e(TAG, "加载本地白板数据失败1，转为正常进入")
                marsManager.startConnection(getApplication<Application>().applicationContext, gFactory)
                return
            }
            val cacheMsgList = loader4Local.makeMessageList(marsManager.infoModel, wbMap)
            if (cacheMsgList.isNotEmpty()) {
                Log.e(TAG, "上传数据方式进入")
                marsManager.startConnectionFromLocal(getApplication<Application>().applicationContext, gFactory, cacheMsgList)
            } else {
                Log.e(TAG, "加载本地白板数据失败2，转为正常进入")
                marsManager.startConnection(getApplication<Application>().applicationContext, gFactory)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Serialises the board status; a null map from the saver means nothing is sent.
     */
    fun sendWBStatusDataAsync(whiteboard: MSWhiteboard) {
        val map = saver4Remote.saveWBStatus4Remote(whiteboard)
        map?.let {
            Log.i(TAG, "打印一下 -> $it")
            marsManager.sendWBStatus4RemoteAsync(it)
        }
    }

    /**
     * Serialises the canvas size and passes the map to marsManager as it is.
     */
    fun sendWBCanvasSizeAsync(whiteboard: MSWhiteboard) {
        val map = saver4Remote.saveWBCanvasSize4Remote(whiteboard)
        Log.i(TAG, "打印一下 -> $map")
        marsManager.sendWBCanvasSizeAsync(map)
    }

    /**
     * Attaches pen settings only for the multi-touch gesture and line settings only for the two
     * line gestures; every other gesture sends an empty extra map. The action name is erase only
     * for the rectangle eraser and draw otherwise, and the selected page index travels with the
     * event.
     */
    fun sendMotionEventDataAsync(event: MotionEvent) {
        val extraMap = linkedMapOf<String, Any>()
        val currentGestureIndex = userManager.currentUserInfo.msGestureDispatcher.currentGestureIndex
        if (currentGestureIndex == MSGestureIndexs.GESTURE_MULTITOUCH) {
            extraMap.put("penColor", penColor)
            extraMap.put("penStroke", penStrokeWidth)
            extraMap.put("penType", penType)
        } else if (
            currentGestureIndex == MSGestureIndexs.GESTURE_DRAWLINE ||
            currentGestureIndex == MSGestureIndexs.GESTURE_DRAWARROWLINE
        ) {
            extraMap.put("lineColor", lineColor)
            extraMap.put("lineStroke", lineStrokeWidth)
            extraMap.put("lineType", lineType.value)
        }
        Log.i(TAG, "wm sendMotionEventDataAsync -> ${event.action and event.actionMasked}")
        val action = if (userManager.currentUserInfo.msGestureDispatcher.currentGestureIndex == MSGestureIndexs.GESTURE_RECTERASURE) {
            "erase"
        } else {
            "draw"
        }
        marsManager.sendMotionEventDataAsync(
            action,
            this.selectedPageIndex,
            userManager.currentUserInfo.msGestureDispatcher.currentGestureIndex,
            event,
            extraMap
        )
    }

    fun updateCurrentPageIndex() {
    }


    /**
     * Both values are read from pageManager on every access, so they always reflect its current
     * state.
     */
    val pageCounts: Int
        get() = pageManager.pageCount
    val selectedPageIndex: Int
        get() = pageManager.activePageIndex

    /**
     * Returns null at maxPageCount or when generatePage gives no page. The new page takes the
     * current backgroundColor, and the last index is selected; with three pages, the new page is
     * index 3 and becomes active.
     */
    fun createNewPage(isFromRemote:Boolean = false): MSPage? {
        if (pageManager.pageCount >= maxPageCount) {
            return null
        }
        stopActiveGesture()
        val fPage = pageManager.generatePage() ?: return null
        if (fPage!!.background is AbsBgDrawable) {
            (fPage.background as AbsBgDrawable).bgColor = backgroundColor
        } else if (fPage.background is MSPagePathBitmapDrawable) {
            (fPage.background as MSPagePathBitmapDrawable).bgColor = backgroundColor
        }
        pageManager.selectPage(pageManager.pageCount - 1)
        return fPage
    }

    fun goPrePage() {
    }

    fun goNextPage() {
    }

    /**
     * Ends any gesture in progress before switching, so a stroke does not continue on the newly
     * selected page.
     */
    fun goPage(pageIndex: Int,isFromRemote:Boolean = false) {
        stopActiveGesture()
        pageManager.selectPage(pageIndex)
    }

    /**
     * Undoes on the selected page. Only a successful local undo is sent on: an MSActionUndo4Remote
     * carrying the undone action's id and original user info is built and completed with
     * end(null). If that action cannot be found by id, nothing is sent. Callers handling a remote
     * undo pass isFromRemote as true, so it is not echoed back.
     */
    fun undo(isFromRemote:Boolean = false) {
        stopActiveGesture()
        val fUndoActionResult = pageManager.selectedPage.actionManager.undoAction()
        // 只有自己点击的时候需要更新远程
        if (fUndoActionResult.isSuccess && !isFromRemote) {
            // 发送消息到远程
            val undoAction = MSActionUndo4Remote(pageManager.selectedPage)
            val originUndoAction = pageManager.selectedPage.actionManager.getActionById(fUndoActionResult.actionId) ?: return
            undoAction.userInfo = originUndoAction.userInfo
            undoAction.undoActionId = fUndoActionResult.actionId
            undoAction.end(null)
        }
    }

    /**
     * Mirrors undo: a successful local redo builds an MSActionRedo4Remote with the redone action's
     * id and user info, and a remote redo skips that step.
     */
    fun redo(isFromRemote:Boolean = false) {
        stopActiveGesture()
        val fRedoActionResult = pageManager.selectedPage.actionManager.redoAction()
        if (fRedoActionResult.isSuccess && !isFromRemote) {
            // 发送消息到远程
            val redoAction = MSActionRedo4Remote(pageManager.selectedPage)
            val originRedoAction =
                pageManager.selectedPage.actionManager.getActionById(fRedoActionResult.actionId) ?: return
            redoAction.userInfo = originRedoAction.userInfo
            redoAction.redoActionId = fRedoActionResult.actionId
            redoAction.end(null)
        }
    }

    /**
     * Stops the active gesture before removing the page at the given index.
     */
    fun deletePage(deletePageIndex: Int,isFromRemote:Boolean = false) {
        stopActiveGesture()
        Log.e(TAG, deletePageIndex.toString())
        pageManager.removePage(deletePageIndex).isSuccess
    }

    /**
     * Runs a clear-all action on the selected page through the full start, doing and end cycle as
     * the global current user. clearType is set only when the generated action is an
     * MSActionClearAll, and the user's selection is dropped afterwards.
     */
    fun clearAll(isFromRemote:Boolean = false,clearType:MSClearAllEnum) {
        val fAction = MSActionAppGenerator.generateAction(
            pageManager.selectedPage, MSActionType.ACTION_CLEARALL,
            GlobalDataManager.getInstance().currentUserInfo
        )
        if (fAction is MSActionClearAll) {
            fAction.actionClearAllType=clearType
        }
        fAction.start(null)
        fAction.doing(null)
        fAction.end(null)
        userManager.unSelect()
    }
    /**
     * Returns Busy at once when another operation holds the gate. The page list is copied on the
     * calling thread before launch, so later page changes do not alter what is exported.
     * Cancellation becomes Cancelled and any other Exception becomes Failure UNKNOWN. Because
     * nothing suspends after the catch, the callback still runs after a cancel, and the gate is
     * already released by then.
     */
    override fun makeShareQRCode(type: Int, callback: (ShareOperationResult) -> Unit) {
        if (!operationGate.tryStart(WhiteboardOperation.SHARING)) {
            callback(ShareOperationResult.Busy)
            return
        }
        val pageSnapshots = pageManager.pages.toList()
        shareJob = viewModelScope.launch {
            val result = try {
                try {
                    withContext(Dispatchers.IO) {
                        shareQRCodeInBackground(type, pageSnapshots)
                    }
                } catch (e: CancellationException) {
                    ShareOperationResult.Cancelled
                } catch (error: Exception) {
                    ShareOperationResult.Failure(ShareFailureReason.UNKNOWN, error)
                }
            } finally {
                shareJob = null
                operationGate.finish(WhiteboardOperation.SHARING)
            }
            callback(result)
        }
    }

    /**
     * Cancelling makes the running job report Cancelled through its callback; with no job running,
     * this does nothing.
     */
    override fun cancelShareQRCode() {
        shareJob?.cancel()
    }

    private fun updateTime() {
    }

    override fun getPageCount(): Int = pageManager.pageCount

    /**
     * Returns Busy at once when another operation holds the gate. Loading runs on the IO
     * dispatcher. Cancellation, out-of-memory and any other Exception each become a result, and
     * only those paths release the gate in finally; a successful load keeps holding it.
     */
    override fun requestSnapshots(callback: (SnapshotLoadResult) -> Unit) {
        if (!operationGate.tryStart(WhiteboardOperation.LOADING_THUMBNAILS)) {
            callback(SnapshotLoadResult.Busy)
            return
        }
        snapshotJob = viewModelScope.launch {
            var keepGateWhileDisplayed = false
            val result = try {
                val loadedSnapshots = withContext(Dispatchers.IO) {
                    loadSnapshotsInBackground()
                }
                // On success the gate stays held; clearSnapshots releases it.
                keepGateWhileDisplayed = true
                SnapshotLoadResult.Success(loadedSnapshots)
            } catch (e: CancellationException) {
                SnapshotLoadResult.Cancelled
            } catch (error: OutOfMemoryError) {
                SnapshotLoadResult.Failure(error)
            } catch (error: Exception) {
                SnapshotLoadResult.Failure(error)
            } finally {
                snapshotJob = null
                if (!keepGateWhileDisplayed) {
                    operationGate.finish(WhiteboardOperation.LOADING_THUMBNAILS)
                }
            }
            callback(result)
        }
    }

    override fun cancelSnapshotRequest() {
        snapshotJob?.cancel()
    }

    /**
     * Empties the sheet and releases the thumbnail gate. This is where a successful
     * requestSnapshots finally lets go of the gate, and onCleared calls it as well.
     */
    override fun clearSnapshots() {
        synchronized(snapshotsLock) {
            snapshots.clear()
        }
        operationGate.finish(WhiteboardOperation.LOADING_THUMBNAILS)
    }

    override fun getActiveOperation(): WhiteboardOperation = operationGate.current()

    /**
     * The whole pass runs under snapshotGenerationLock, so two passes never interleave, and a
     * second caller blocks its IO thread until the first ends. Cancellation is checked before each
     * page. Each entry is a clean cached thumbnail URL, else a bitmap generated now from the
     * drawer, else an empty model, and only the active page is marked selected.
     */
    internal suspend fun loadSnapshotsInBackground(): ArrayList<SnapshotModel> {
        synchronized(snapshotGenerationLock) {
            val result = ArrayList<SnapshotModel>()
            try {
                for (i in 0 until pageCounts) {
                    coroutineContext.ensureActive()
                    val isSelected = i == selectedPageIndex
                    val page = pageManager.getPage(i)
                    val snapshotModel = when {
                        page.pageThumbnail.thumbnailUrl != null && !page.pageThumbnail.isThumbnailDirty -> {
                            Log.i(TAG, "loadSnapshots cached thumbnail index -> $i")
                            SnapshotModel(null, page.pageThumbnail.thumbnailUrl, isSelected)
                        }

                        page.drawer != null -> {
                            Log.i(TAG, "loadSnapshots generate thumbnail index -> $i")
                            SnapshotModel(page.pageThumbnail.generateThumbnailImmdeiately(), null, isSelected)
                        }

                        else -> {
                            SnapshotModel(null, null, isSelected)
                        }
                    }
                    result.add(snapshotModel)
                }
                coroutineContext.ensureActive()
                // Clear only after the whole generation succeeds. A failed attempt must
                // not erase the previous complete thumbnail sheet.
                synchronized(snapshotsLock) {
                    snapshots.clear()
                    snapshots.addAll(result)
                }
                // Returns a copy, so the caller and the stored sheet do not share one list object.
                return ArrayList(result)
            } catch (error: Throwable) {
                // On any failure, cancellation included, the bitmaps generated in this pass are
                // recycled before rethrowing. Entries that hold only a cached URL have no bitmap,
                // and the stored sheet is left as it was.
                result.forEach { it.bitmap?.takeIf { bitmap -> !bitmap.isRecycled }?.recycle() }
                throw error
            }
        }
    }

    private fun shareQRCodeInBackground(
        type: Int,
        pages: List<MSPage>
    ): ShareOperationResult {
        return ShareOperationResult.Busy
    }

    /**
     * Resolved again on every read; initPageManager uses it during init as the thumbnail cache
     * root.
     */
    val cacheThumbnailDir: String
        get() {
            return FileDirectory.getCacheDir().absolutePath
        }

    /**
     * Doubles the factor for as long as the halved source, divided by the factor, still meets both
     * requested sides. For a 1920 by 1080 source and a 400 by 300 request, the halves are 960 and
     * 540: factor 1 passes, factor 2 gives 270, which fails the height, so the result is 2. A
     * source no larger than the request returns 1.
     */
    private fun calculateInSampleSize(
        screenWidth: Int, screenHeight: Int, reqWidth: Int,
        reqHeight: Int
    ): Int {
        // 源图片的高度和宽度
        var height = screenHeight
        var width = screenWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            // 在保证解析出的bitmap宽高分别大于目标尺寸宽高的前提下，取可能的inSampleSize的最大值
            while (halfHeight / inSampleSize >= reqHeight
                && (halfWidth / inSampleSize) >= reqWidth
            ) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Cancels both jobs and then clears the sheet directly, so the thumbnail gate is released even
     * if a finished load was still holding it.
     */
    override fun onCleared() {
        cancelShareQRCode()
        cancelSnapshotRequest()
        clearSnapshots()
        timeJob?.cancel()
        super.onCleared()
    }

    // Mars 监听到的各种变化回调
    override fun onHistoryMessageAccepted(
        statu: Map<String, Any>?,
        list: List<Map<String, Any>?>,
        fetchType: CGITask.FetchType
    ) {
        // A full fetch builds a new page manager inside loader4Remote and hands it to the
        // listener; this method's own pageManager is not replaced here. An incremental fetch
        // merges into the current pageManager and only asks for a redraw. Other fetch types are
        // ignored.
        when (fetchType) {
            CGITask.FetchType.FULL -> {
                loader4Remote.loadDataFromServer(statu, list)
                delegate?.onPageManagerChangedFromHistoryData(loader4Remote.msPageManager)
            }
            CGITask.FetchType.INCREMENTAL -> {
                loader4Remote.loadIncrementDataFromServer(statu, list, pageManager)
                delegate?.onWhiteboardRedraw()
            }
            else -> { }
        }
    }

    /**
     * Looks only at the last undo entry and the last redo entry of each page and returns the
     * largest timestamp, or -1 when no page has any. For example, a last undo of 100 on page 0 and
     * a last redo of 150 on page 1 give 150.
     */
    override fun fetchLatestActionTimestamp(): Long {
        var maxTimestamp = -1L
        for (fPage in pageManager.pages) {
            val undoLastAction = fPage.actionManager.undoActions.lastOrNull()
            if (undoLastAction != null && undoLastAction.timestamp > maxTimestamp) {
                maxTimestamp = undoLastAction.timestamp
            }
            val redoLastAction = fPage.actionManager.redoActions.lastOrNull()
            if (redoLastAction != null && redoLastAction.timestamp > maxTimestamp) {
                maxTimestamp = redoLastAction.timestamp
            }
        }
        return maxTimestamp
    }

    /**
     * Size type 0 goes to the plain canvas callback; any other value goes to the screen-mode
     * callback.
     */
    override fun onWhiteboardCanvasUpdated(size: Map<String, Any?>?) {
        val newSize = loader4Remote.loadWBCanvasSizeData(size)
        if (loader4Remote.loadWBCanvasSizeType(size) == 0) {
            delegate?.onWhiteboardCanvasUpdated(newSize)
        } else {
            delegate?.onWhiteboardCanvasUpdated4ScreenMode(newSize)
        }
    }

    /**
     * Only type 1 is forwarded, to the screen-mode callback with the extra flag set to true; every
     * other type is ignored.
     */
    override fun onWhiteboardGraphicsFrameUpdated(map: Map<String, Any>?) {
        val newSize = loader4Remote.loadWBCanvasSizeData(map)
        if (loader4Remote.loadWBCanvasSizeType(map) == 1) {
            delegate?.onWhiteboardCanvasUpdated4ScreenMode(newSize, true)
        }
    }

    /**
     * A count of zero or less means nothing was flushed, so no redraw is requested.
     */
    override fun onHistoryGateFlushCompleted(flushedCount: Int) {
        if (flushedCount <= 0) return
        Log.i(TAG, "[history_gate] flush completed, request redraw, count=$flushedCount")
        delegate?.onWhiteboardRedraw()
    }

    override fun onWBStatusInitial() {
        delegate?.onWBStatusInitial()
    }

    /**
     * Dispatches on the action name; names it does not know are only logged.
     */
    override fun onMarsMessageActionChanged(action: String, contentMap: Map<String, Any?>, isCacheMsg: Boolean) {
        when (action) {
            "laserPen" -> {
                // Turns the loose map into JSON and parses it back, to get a typed
                // LaserMouseMoveEvent from Gson.
                val json = gson.toJson(contentMap)
                val event = gson.fromJson(json, LaserMouseMoveEvent::class.java)
                delegate?.onLaserPenAction(event)
            }
            "joinBoard" -> {
                Log.i(TAG, "打印一下版本不一致的返回 ->$contentMap")
                @Suppress("UNCHECKED_CAST")
                delegate?.onVersionConflict(contentMap as Map<String, Any>)
            }
            "syncActionData" -> {
                // Checked before loading, because loading adds the action, and after that the
                // target page would no longer be empty.
                val shouldRedrawAfterFirstRealtimeAction = shouldForceRedrawOnFirstRealtimeAction(contentMap)
                loader4Remote.loadDataForAsync(contentMap, pageManager, true)
                // In screen mode, redraw once when the first realtime action reaches a page without actions.
                if (shouldRedrawAfterFirstRealtimeAction) {
                    Log.i(TAG, "[history_gate] first realtime sync action in screen mode, request redraw")
                    delegate?.onWhiteboardRedraw()
                }
            }
            "updateCanvasSize" -> {
                val newSize = loader4Remote.loadWBCanvasSizeData(contentMap)
                // 先看是哪种回调
                if (loader4Remote.loadWBCanvasSizeType(contentMap) == 0) {
                    delegate?.onWhiteboardCanvasUpdated(newSize)
                } else {
                    delegate?.onWhiteboardCanvasUpdated4ScreenMode(newSize)
                }
            }
            "updateWbStatus" -> {
                // Calls wbStatusAsyncRecv only when marsManager is not waiting for async action
                // data. The status is then applied to the pages, and the background-driven colours
                // are refreshed from the selected page.
                if (!marsManager.isWaitAsyncActionRecv) {
                    marsManager.wbStatusAsyncRecv()
                }
                loader4Remote.loadDataForWBStatus(contentMap, pageManager)
                // 更新颜色
                changeAutoColorByBgType()
            }
            "changeScreenSource" -> {
                delegate?.onScreenSourceChanged()
            }
            else -> {
                Log.i(TAG, "收到没有处理的 action -> $action")
            }
        }
    }

    /**
     * True only in Screen whiteboards, when a_cp_id is a string naming a known page that has no
     * actions yet. A missing or non-string id, or an unknown page, gives false.
     */
    private fun shouldForceRedrawOnFirstRealtimeAction(contentMap: Map<String, Any?>): Boolean {
        if (marsManager.whiteboardType != WhiteboardType.Screen) return false
        val pageId = contentMap["a_cp_id"] as? String ?: return false
        val targetPage = pageManager.getPageById(pageId) ?: return false
        return targetPage.actionManager.actions.isEmpty()
    }

    /*******************************************远端实现 B*****************************/
    private val saver4Remote = MSSimpleSaver4Remote(MSNetSaverContext(appContext))
    /**
     * These are declared after the init block, so Kotlin initialises them only after it has run;
     * no init step can use them.
     */
    private val loader4Remote = MSSimpleLoader4Remote(MSNetLoaderContext(appContext))

    /*******************************************远端实现 E*****************************/

    /*******************************************本地文件实现 B*****************************/
    private val loader4Local = MSSimpleLoader4Deserialization(MSNetLoaderContext(appContext))

    /*******************************************本地文件实现 E*****************************/


    /*******************************************网络实现 B*****************************/
    var whiteboardRepository = WhiteboardRepository()
    /**
     * Forwards on the main thread by posting to the main looper, whatever thread calls it. The
     * delegate is read when the post runs, so a listener cleared in the meantime receives nothing.
     */
    override fun onServerConnectStatus(status: MarsServerStatus) {
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post {
            delegate?.onServerConnectStatus(status)
        }
    }

    /**
     * Returns false when no listener is set.
     */
    override fun onWhiteboardStatusCheck(): Boolean {
        return delegate?.onWhiteboardStatusCheck()?:false;
    }

    /*******************************************网络实现 E*****************************/
}
