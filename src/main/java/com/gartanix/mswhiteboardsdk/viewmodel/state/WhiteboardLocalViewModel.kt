/*
 * Local whiteboard view model: it holds the pen, line and shape tool settings, a page manager with
 * its thumbnail list, page backgrounds, and the steps for saving and opening local files. Each
 * tool setter changes a field, pushes the values into the gesture objects of the current user's
 * gesture dispatcher, and saves the settings to the tool setting store. Loading thumbnails and
 * sharing each run in viewModelScope. They are bracketed by operationGate, and a refused start is
 * reported as Busy. Local save and open are guarded by an AtomicBoolean and reported through a
 * StateFlow of document state. Edits that change content call markLocalWbDirty, which bumps
 * localWbRevision so a finished save can tell whether the board changed after it was captured.
 */
package com.gartanix.mswhiteboardsdk.viewmodel.state

import ando.file.core.FileDirectory
import ando.file.core.FileOperator
import android.app.Application
import android.content.Context
import android.graphics.Point
import android.net.Uri
import android.util.Log
import android.view.WindowManager
import androidx.lifecycle.viewModelScope
import com.gartanix.basefoundation.base.appContext
import com.gartanix.basefoundation.base.viewmodel.BaseViewModel
import com.gartanix.basefoundation.callback.livedata.StringLiveData
import com.gartanix.mswbframework.GlobalDataManager
import com.gartanix.mswbframework.action.MSAction
import com.gartanix.mswbframework.action.MSActionClearAll
import com.gartanix.mswbframework.action.MSActionType
import com.gartanix.mswbframework.action.MSClearAllEnum
import com.gartanix.mswbframework.bg.AbsBgDrawable
import com.gartanix.mswbframework.bg.CoordinateGridDrawable
import com.gartanix.mswbframework.bg.DefaultBackgroundConfig
import com.gartanix.mswbframework.bg.DefaultBgColors
import com.gartanix.mswbframework.bg.DotDrawable
import com.gartanix.mswbframework.bg.EmptyBgDrawable
import com.gartanix.mswbframework.bg.EnglishDrawable
import com.gartanix.mswbframework.bg.FourLineStaffDrawable
import com.gartanix.mswbframework.bg.GridDenseDrawable
import com.gartanix.mswbframework.bg.GridDrawable
import com.gartanix.mswbframework.bg.HorizontalStripesDrawable
import com.gartanix.mswbframework.bg.MizigeDrawable
import com.gartanix.mswbframework.bg.MizigeWithBoxDrawable
import com.gartanix.mswbframework.bg.TianzigeDrawable
import com.gartanix.mswbframework.bg.VerticalStripesDrawable
import com.gartanix.mswbframework.bg.WBBgType
import com.gartanix.mswbframework.generator.MSActionAppGenerator
import com.gartanix.mswbframework.gesture.LineType
import com.gartanix.mswbframework.gesture.MSGesture
import com.gartanix.mswbframework.gesture.MSGestureCompositeTrace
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
import com.gartanix.mswbframework.gesture.MSGestureDrawTraceWithAiPic
import com.gartanix.mswbframework.gesture.MSGestureDrawTraceWithRecognize
import com.gartanix.mswbframework.gesture.MSGestureDrawTraceWithShape
import com.gartanix.mswbframework.gesture.MSGestureIndexs
import com.gartanix.mswbframework.gesture.MSGestureLaserTrace
import com.gartanix.mswbframework.gesture.MSGestureMultiTouch
import com.gartanix.mswbframework.gesture.MSGestureTrace
import com.gartanix.mswbframework.graphic.MSGraphic
import com.gartanix.mswbframework.graphic.MSGraphicPic
import com.gartanix.mswbframework.graphic.MSGraphicType
import com.gartanix.mswbframework.graphic.MSShapeTransparentType
import com.gartanix.mswbframework.graphic.PicLoadListener
import com.gartanix.mswbframework.graphic.pen.PenType
import com.gartanix.mswbframework.instrument.scene.MSInstrumentSceneSnapshot
import com.gartanix.mswbframework.page.MSPage
import com.gartanix.mswbframework.page.MSPageBgDrawable
import com.gartanix.mswbframework.page.MSPageBgType
import com.gartanix.mswbframework.page.MSPageManager
import com.gartanix.mswbframework.page.MSPagePathBitmapDrawable
import com.gartanix.mswbframework.page.MSPageThumbnailGeneratorCallback
import com.gartanix.mswbframework.utils.penthresholder.PenThresSetting
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.api.ApiResponse
import com.gartanix.mswhiteboardsdk.api.CustomWhiteboardBGPicModel
import com.gartanix.mswhiteboardsdk.api.UploadWhiteboardPicResult
import com.gartanix.mswhiteboardsdk.api.WhiteboardRepository
import com.gartanix.mswhiteboardsdk.bean.SnapshotModel
import com.gartanix.mswhiteboardsdk.extension.setUrl4Background
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.fragment.RoleType
import com.gartanix.mswhiteboardsdk.interfaces.IViewModelInterface
import com.gartanix.mswhiteboardsdk.interfaces.IWhiteboardViewModelListener
import com.gartanix.mswhiteboardsdk.interfaces.ShareFailureReason
import com.gartanix.mswhiteboardsdk.interfaces.ShareOperationResult
import com.gartanix.mswhiteboardsdk.interfaces.SnapshotLoadResult
import com.gartanix.mswhiteboardsdk.interfaces.WhiteboardOperation
import com.gartanix.mswhiteboardsdk.interfaces.WhiteboardOperationGate
import com.gartanix.mswhiteboardsdk.localfile.MSLocalWbService
import com.gartanix.mswhiteboardsdk.localfile.session.MSLocalWbDocumentState
import com.gartanix.mswhiteboardsdk.localfile.session.MSLocalWbOperationResult
import com.gartanix.mswhiteboardsdk.localfile.session.MSLocalWbPreparedOpen
import com.gartanix.mswhiteboardsdk.localfile.session.MSLocalWbPreparedSave
import com.gartanix.mswhiteboardsdk.localfile.storage.MSLocalWbStorageRepository
import com.gartanix.mswhiteboardsdk.manager.BgCacheManager
import com.gartanix.mswhiteboardsdk.manager.LocalWhiteboardToolSettingStore
import com.gartanix.mswhiteboardsdk.manager.LocalWhiteboardToolSettings
import com.gartanix.mswhiteboardsdk.manager.UserManager
import com.gartanix.mswhiteboardsdk.paraser.MSNetSaverContext
import com.gartanix.mswhiteboardsdk.paraser.page.MSSimpleSaver4Serialization
import com.gartanix.mswhiteboardsdk.utils.WhiteboardShareExporter
import com.gartanix.mswhiteboardsdk.view.ColorConstants
import com.gartanix.mswhiteboardsdk.view.LineConstants
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import retrofit2.Call

/**
 * Base file name used when the current document has no display name, or when its name minus the
 * extension is blank.
 */
private const val DEFAULT_LOCAL_WB_FILE_NAME = "whiteboard"
/**
 * Internal, so other classes in the module can use it; this class does not refer to it.
 */
internal const val LOCAL_WB_ASSET_CACHE_DIRECTORY = "local_wb"

/**
 * Property initializers and the init block run in the order they are written. The init block comes
 * after toolSettingStore and the other fields, so initProps can read them. Keep that order when
 * you add fields.
 */
class WhiteboardLocalViewModel(application: Application) : BaseViewModel(application), IViewModelInterface {

    /**
     * Log tag for this class. The upload logs use a separate "Flow" tag.
     */
    private val TAG = "WhiteboardLocalViewModel"

    // 画笔相关属性
    var penType = PenType.INK_PEN
    /**
     * Every color and width below stays 0 until initProps assigns the ColorConstants and
     * LineConstants defaults. Stored settings then overwrite those defaults.
     */
    var penColor = 0
    var penStrokeWidth = 0
    // 细笔参数
    var smallPenType = PenType.TOOL_PENCIL
    var smallPenColor = 0
    var smallPenStrokeWidth = 0
    // 荧光笔参数
    var markerColor = 0
    var markerStrokeWidth = 0
    // 画线工具
    var lineType = LineType.SOLID_SINGLE
    var lineColor = 0
    var lineStrokeWidth = 0
    // 画图工具
    var shapeType = MSGraphicType.TYPE_CIRCLE
    var shapeColor = 0
    var shapeStrokeWidth = 0
    /**
     * Applied to the shape gestures by updateShapeToolProps, and saved with the other tool
     * settings.
     */
    var shapeTransparentType: MSShapeTransparentType = MSShapeTransparentType.FULLY_TRANSPARENT

    /**
     * Upper limit on pages. createNewPage returns null once pageCount reaches 12.
     */
    val maxPageCount = 12

    // 页码提示，如1/2
    var pageString: StringLiveData = StringLiveData()
    /**
     * A var, because commitLocalWbOpen swaps in the opened document's manager. After a swap, the
     * thumbnail cache root and callback must be set again on the new instance.
     */
    var pageManager: MSPageManager = MSPageManager()
    // 缩略图列表
    private val snapshots = ArrayList<SnapshotModel>()
    /**
     * Lets only one buildSnapshots pass walk the pages and generate bitmaps at a time.
     */
    private val snapshotGenerationLock = Any()
    /**
     * Guards the snapshots list. The thumbnail callback, buildSnapshots, getSnapshots and
     * clearSnapshots all touch that list, possibly from different threads.
     */
    private val snapshotsLock = Any()
    /**
     * Brackets snapshot loading and sharing with tryStart and finish. A false from tryStart makes
     * the caller report Busy.
     */
    private val operationGate = WhiteboardOperationGate()
    internal val localWbService = MSLocalWbService()
    internal val localWbStorageRepository = MSLocalWbStorageRepository(application)
    /**
     * Set with compareAndSet by prepareLocalWbSave and prepareLocalWbOpen. A second save or open
     * that overlaps the first returns Busy at once and does not wait.
     */
    private val localWbOperationRunning = AtomicBoolean(false)
    /**
     * Holds the document id, file, dirty flag and busy flag. Every change replaces the value with
     * a copy, so collectors of the StateFlow see each update.
     */
    private val _localWbDocumentState = MutableStateFlow(MSLocalWbDocumentState())
    /**
     * Goes up by one on each markLocalWbDirty and is reset to 0 by commitLocalWbOpen. A save
     * compares it with the revision it captured to decide whether the document is still dirty.
     */
    internal var localWbRevision = 0L

    val localWbDocumentState: StateFlow<MSLocalWbDocumentState> = _localWbDocumentState.asStateFlow()
    /**
     * Running share export. It is set when the coroutine starts and cleared in its finally block.
     */
    private var shareJob: Job? = null
    /**
     * Running thumbnail load. cancelSnapshotRequest cancels it through this reference.
     */
    private var snapshotJob: Job? = null

    /**
     * Exports the pages and uploads them for makeShareQRCode. It is called on the IO dispatcher.
     */
    internal val shareExporter = WhiteboardShareExporter(application)

    // 清除按钮使能
    var isClearItemEnable = true
    // 清除按钮是否只允许自己
    var isClearItemOnlySelf = true

    // 标记是否是深色画笔标志
    var isDarkMode = true

    // 背景
    // 默认背景模式
    var bgDrawableType: Int = WBBgType.EMPTY_TYPE
    // 背景颜色默认为此
    var backgroundColor = DefaultBgColors.DarkBgColor
    // 背景新增一个下载Url的属性
    var picBgDownloadUrl = ""

    // 白板本地用户管理器
    val userManager: UserManager = UserManager.getInstance()

    // 白板与服务器通信仓库
    var whiteboardRepository = WhiteboardRepository()

    // 单点还是多点模式
    var isSingleMode = true

    // 三体账号
    var viitalkNumber: String = ""

    // 背景缓存管理
    val bgCacheManager: BgCacheManager = BgCacheManager.getInstance(appContext)

    /**
     * Receives thumbnail updates. clearDelegateIf clears it only when the caller is still the
     * registered listener.
     */
    private var delegate: IWhiteboardViewModelListener? = null
    /**
     * Serializes pageManager for saveWbAsPic2File and saveWb2File.
     */
    private val saver4Serialize: MSSimpleSaver4Serialization = MSSimpleSaver4Serialization(
        MSNetSaverContext(appContext)
    )
    /**
     * Set to null in onCleared. Nothing else in this class reads it.
     */
    var instrumentSceneSnapshot: MSInstrumentSceneSnapshot? = null
    /**
     * Stored tool settings. initProps loads from it, and each tool setter saves the current values
     * to it.
     */
    private val toolSettingStore =
        LocalWhiteboardToolSettingStore.getInstance(application)

    /**
     * Copies the list while holding the lock, so callers can iterate safely while the thumbnail
     * callback replaces entries.
     */
    override fun getSnapshots(): ArrayList<SnapshotModel> {
        synchronized(snapshotsLock) {
            return ArrayList(snapshots)
        }
    }

    /**
     * Cancels the share and snapshot jobs before clearing snapshots. clearSnapshots also releases
     * the thumbnail gate that a successful load leaves held.
     */
    override fun onCleared() {
        instrumentSceneSnapshot = null
        cancelShareQRCode()
        cancelSnapshotRequest()
        clearSnapshots()
        super.onCleared()
    }

    /**
     * Replaces any earlier listener. Only the thumbnail success path calls it.
     */
    fun setDelegate(delegate: IWhiteboardViewModelListener) {
        this.delegate = delegate
    }

    /**
     * 仅当当前监听者为 [delegate] 时才将其清除
     */
    fun clearDelegateIf(delegate: IWhiteboardViewModelListener) {
        // Compares by reference, so an old screen that detaches late cannot remove a listener
        // registered after it.
        if (this.delegate === delegate) {
            this.delegate = null
        }
    }

    /**
     * 保存背景到本地文件列表
     */
    fun saveToCacheDir(localPath: String) {
        // The local entry gets a random "temp_" id. uploadToServer later links the server url and
        // id to the same localPath through linkUrlToLocalPath.
        val tempId = "temp_" + UUID.randomUUID()
        val localModel = CustomWhiteboardBGPicModel(tempId, viitalkNumber, localPath)
        bgCacheManager.saveToLocalList(localModel)
    }

    /**
     * 上传图片到服务器
     */
    fun uploadToServer(
        file: File,
        localPath: String,
        callback: (success: Boolean, realUrl: String?, serverId: String?, error: String?, canceled: Boolean) -> Unit
    ): Call<ApiResponse<UploadWhiteboardPicResult>> {
        // Returns the Retrofit Call so the caller can cancel the upload. On success the url and id
        // are linked to localPath before the callback runs. On failure the canceled flag from the
        // repository is passed on unchanged.
        return whiteboardRepository.uploadCustomWhiteboardBG(file, viitalkNumber) { result, error, canceled ->
            if (result != null) {
                bgCacheManager.linkUrlToLocalPath(result.url, localPath, result.id)
                Log.d("Flow", "上传并关联成功: ${result.url}")
                callback(true, result.url, result.id, null, false)
            } else {
                Log.e("Flow", "上传失败: $error 地址 -> $localPath")
                callback(false, null, null, error, canceled)
            }
        }
    }

    init {
        // initProps must run first: it sets local mode and initializes ColorConstants and
        // LineConstants before the page manager and gestures are used.
        initProps()
        initPageManager()
    }

    private fun initProps() {
        // Sets hardcoded defaults, then overlays stored settings. The defaults act as the fallback
        // because currentToolSettings() is passed to load.
        val application = getApplication<Application>()
        GlobalDataManager.getInstance().setLocalMode(true)
        // ColorConstants and LineConstants must be initialized here, before the default
        // assignments below read their values.
        ColorConstants.init(application)
        LineConstants.init(application)
        FileOperator.init(application, false)
        lineColor = ColorConstants.colorTypeThree
        lineStrokeWidth = LineConstants.strokeSizeTwo
        penColor = ColorConstants.colorTypeOne
        penStrokeWidth = LineConstants.strokeSizeFour

        smallPenColor = ColorConstants.colorTypeOne
        smallPenStrokeWidth = LineConstants.strokeSizeTwo

        // Marker color and width are not part of LocalWhiteboardToolSettings, so these defaults
        // apply on every start and are never saved.
        markerStrokeWidth = LineConstants.strokeSizeTwo
        markerColor = ColorConstants.colorTypeSix

        shapeColor = ColorConstants.colorTypeThree
        shapeType = MSGraphicType.TYPE_CIRCLE
        shapeStrokeWidth = LineConstants.strokeSizeTwo
        // Stored values overwrite every field in the settings object. Widths come back as codes
        // and are converted to pixels in applyToolSettings.
        applyToolSettings(toolSettingStore.load(currentToolSettings()))
    }

    /**
     * Widths are saved as LineConstants codes rather than pixels. applyToolSettings turns them
     * back into pixels with getPxByCode.
     */
    private fun currentToolSettings(): LocalWhiteboardToolSettings {
        return LocalWhiteboardToolSettings(
            penType = penType,
            penColor = penColor,
            penStrokeCode = LineConstants.getCodeByPx(penStrokeWidth),
            smallPenType = smallPenType,
            smallPenColor = smallPenColor,
            smallPenStrokeCode = LineConstants.getCodeByPx(smallPenStrokeWidth),
            lineType = lineType,
            lineColor = lineColor,
            lineStrokeCode = LineConstants.getCodeByPx(lineStrokeWidth),
            shapeType = shapeType,
            shapeColor = shapeColor,
            shapeStrokeCode = LineConstants.getCodeByPx(shapeStrokeWidth),
            shapeTransparentType = shapeTransparentType
        )
    }

    /**
     * Inverse of currentToolSettings. It assigns fields only; callers must refresh the gestures
     * themselves.
     */
    private fun applyToolSettings(settings: LocalWhiteboardToolSettings) {
        penType = settings.penType
        penColor = settings.penColor
        penStrokeWidth = LineConstants.getPxByCode(settings.penStrokeCode)
        smallPenType = settings.smallPenType
        smallPenColor = settings.smallPenColor
        smallPenStrokeWidth = LineConstants.getPxByCode(settings.smallPenStrokeCode)
        lineType = settings.lineType
        lineColor = settings.lineColor
        lineStrokeWidth = LineConstants.getPxByCode(settings.lineStrokeCode)
        shapeType = settings.shapeType
        shapeColor = settings.shapeColor
        shapeStrokeWidth = LineConstants.getPxByCode(settings.shapeStrokeCode)
        shapeTransparentType = settings.shapeTransparentType
    }

    /**
     * Called after every tool change and at the end of updateAutoColor, so mode-driven color swaps
     * are saved as well.
     */
    private fun persistToolSettings() {
        toolSettingStore.save(currentToolSettings())
    }

    /**
     * [smallPenType]
     */
    fun updateSmallPenType(type: Int) {
        // Every pen setter follows the same order: change the field, rebuild the composite trace
        // gesture's properties, then save. The small pen and big pen values live in that one
        // composite gesture.
        smallPenType = type
        updateCompositeTraceProps()
        persistToolSettings()
    }

    /**
     * [penType]
     */
    fun updateBigPenType(type: Int) {
        // A new big pen type can make updateCompositeTraceProps swap the composite's big pen
        // gesture object, not just its attributes.
        penType = type
        updateCompositeTraceProps()
        persistToolSettings()
    }

    /**
     * [smallPenStrokeWidth]
     */
    fun updateSmallPenStrokeWidth(strokeWidth: Int) {
        smallPenStrokeWidth = strokeWidth
        updateCompositeTraceProps()
        persistToolSettings()
    }

    /**
     * [penStrokeWidth]
     */
    fun updateBigPenStrokeWidth(strokeWidth: Int) {
        penStrokeWidth = strokeWidth
        updateCompositeTraceProps()
        persistToolSettings()
    }

    /**
     * [smallPenColor]
     */
    fun updateSmallPenColor(color: Int) {
        smallPenColor = color
        updateCompositeTraceProps()
        persistToolSettings()
    }

    /**
     * [penColor]
     */
    fun updateBigPenColor(color: Int) {
        penColor = color
        updateCompositeTraceProps()
        persistToolSettings()
    }

    /**
     * [lineType]
     */
    fun updateLineType(lineType: LineType) {
        // Unlike the width and color setters, changing the line type also makes the line tool
        // active through selectLineTool.
        this.lineType = lineType
        selectLineTool()
        persistToolSettings()
    }

    /**
     * [lineStrokeWidth]
     */
    fun updateLineStrokeWidth(strokeWidth: Int) {
        // Refreshes both line gestures, so the width applies whichever one is active.
        lineStrokeWidth = strokeWidth
        updateLineToolProps()
        persistToolSettings()
    }

    /**
     * [lineColor]
     */
    fun updateLineColor(color: Int) {
        lineColor = color
        updateLineToolProps()
        persistToolSettings()
    }

    /**
     * [shapeType]
     */
    fun updateShapeType(shapeType: Int) {
        // Changing the shape type switches the active gesture to the matching shape tool. Width,
        // color and transparency setters only refresh properties.
        this.shapeType = shapeType
        selectShapeTool()
        persistToolSettings()
    }

    /**
     * [shapeTransparentType]
     */
    fun updateShapeTransparentType(type: MSShapeTransparentType) {
        // Refreshes every shape gesture without changing the active tool.
        shapeTransparentType = type
        updateShapeToolProps()
        persistToolSettings()
    }

    /**
     * [shapeStrokeWidth]
     */
    fun updateShapeStrokeWidth(strokeWidth: Int) {
        shapeStrokeWidth = strokeWidth
        updateShapeToolProps()
        persistToolSettings()
    }

    /**
     * [shapeColor]
     */
    fun updateShapeColor(color: Int) {
        shapeColor = color
        updateShapeToolProps()
        persistToolSettings()
    }

    /**
     * save wb as a pic file
     */
    fun saveWbAsPic2File(uriCallback: (Uri) -> Unit) {
        // Variant that delivers its result as a Uri callback.
        saver4Serialize.serialize(pageManager, uriCallback)
    }

    /**
     * save wb to a file
     */
    fun saveWb2File(): Uri {
        // Variant that returns the Uri directly to the caller.
        return saver4Serialize.serialize(pageManager)
    }

    /**
     * 默认属性
     */
    fun updateProps() {
        // 绘制属性
        if (userManager.currentUserInfo.roleType == RoleType.Owner) {
            // Owners keep their current colors. Every other role gets the fixed defaults below,
            // and this change is not saved.
            return
        }
        lineColor = ColorConstants.colorTypeSix
        penColor = ColorConstants.colorTypeThree
        shapeColor = ColorConstants.colorTypeSix
    }

    // 画笔
    fun selectPenTool() {
        // Activates the composite trace gesture, then pushes the current big and small pen
        // settings into it.
        userManager.currentUserInfo.msGestureDispatcher.setActiveGesture(MSGestureIndexs.GESTURE_COMPOSITE_TRACE)
        updateCompositeTraceProps()
    }

    /**
     * 检测是否是单指模式
     */
    fun configSingleMode(): Boolean {
        // Scans the gestures for an object of exactly MSGestureCompositeTrace. It returns false as
        // soon as one has both its big and small pen gestures of exactly MSGestureDrawTrace,
        // MSGestureMultiTouch or MSGestureLaserTrace, and returns true otherwise. The exact class
        // test skips subclasses.
        val dispatcher = userManager.currentUserInfo.msGestureDispatcher
        dispatcher.gestureList.forEach {
            if (it.javaClass == MSGestureCompositeTrace::class.java) {
                if (it is MSGestureCompositeTrace
                    && (it.bigPenGesture.javaClass == MSGestureDrawTrace::class.java
                            || it.bigPenGesture.javaClass == MSGestureMultiTouch::class.java
                            || it.bigPenGesture.javaClass == MSGestureLaserTrace::class.java)
                    && (it.smallPenGesture.javaClass == MSGestureDrawTrace::class.java
                            || it.smallPenGesture.javaClass == MSGestureMultiTouch::class.java
                            || it.smallPenGesture.javaClass == MSGestureLaserTrace::class.java)
                ) {
                    Log.i(TAG, "多指")
                    return false
                }
            }
        }
        Log.i(TAG, "单指")
        return true
    }

    fun selectTextPenTool() {
        // The text pen and the marker pen both activate GESTURE_RECOGINIZE_DRAWTRACE and use the
        // same recognition properties.
        userManager.currentUserInfo.msGestureDispatcher.setActiveGesture(MSGestureIndexs.GESTURE_RECOGINIZE_DRAWTRACE)
        updatePenRecognizeToolProps()
    }

    //图形
    fun selectShapeTool() {
        // Types with no matching branch keep the circle gesture index.
        var fGestureIndex = MSGestureIndexs.GESTURE_DRAWCIRCLE
        when (shapeType) {
            MSGraphicType.TYPE_CIRCLE -> { // 画圆
                fGestureIndex = MSGestureIndexs.GESTURE_DRAWCIRCLE
            }
            MSGraphicType.TYPE_TRIANGLE -> { // 三角形
                fGestureIndex = MSGestureIndexs.GESTURE_DRAWEQUILATERALTRIANGLE
            }
            MSGraphicType.TYPE_QUADRILATERAL -> { // 矩形
                fGestureIndex = MSGestureIndexs.GESTURE_DRAWRECT
            }
            MSGraphicType.TYPE_PENTAGON -> { // 五边形
                fGestureIndex = MSGestureIndexs.GESTURE_DRAWPENTAGON
            }
            MSGraphicType.TYPE_PARALLELOGRAME -> { // 平行四边形
                fGestureIndex = MSGestureIndexs.GESTURE_DRAWPARALLELOGRAM
            }
            MSGraphicType.TYPE_CAPSULERECT -> { // 胶囊形
                fGestureIndex = MSGestureIndexs.GESTURE_CAPSULERECT
            }
            MSGraphicType.TYPE_RHOMBUS -> { // 菱形
                fGestureIndex = MSGestureIndexs.GESTURE_RHOMBUS
            }
            MSGraphicType.TYPE_HEXAGON -> { // 六边形
                fGestureIndex = MSGestureIndexs.GESTURE_DRAWEQUILATERALHEXAGON
            }
        }
        userManager.currentUserInfo.msGestureDispatcher.setActiveGesture(fGestureIndex)
        updateShapeToolProps()
    }

    //线条
    fun selectLineTool() {
        // LineType.LINE uses the plain line gesture. Every other type uses the arrow gesture,
        // which gets the type in updateLineToolProps.
        if (lineType == LineType.LINE) {
            userManager.currentUserInfo.msGestureDispatcher.setActiveGesture(MSGestureIndexs.GESTURE_DRAWLINE)
        } else {
            userManager.currentUserInfo.msGestureDispatcher.setActiveGesture(MSGestureIndexs.GESTURE_DRAWARROWLINE)
        }
        updateLineToolProps()
    }

    //荧光笔
    fun selectMarkerPenTool() {
        userManager.currentUserInfo.msGestureDispatcher.setActiveGesture(MSGestureIndexs.GESTURE_RECOGINIZE_DRAWTRACE)
        updatePenRecognizeToolProps()
    }

    //橡皮擦
    fun selectEraserTool() {
        // The eraser has no settings of its own here, so only the active gesture changes.
        userManager.currentUserInfo.msGestureDispatcher.setActiveGesture(MSGestureIndexs.GESTURE_RECTERASURE)
    }

    /**
     * 选择工具
     */
    fun selectSelectTool() {
        userManager.currentUserInfo.msGestureDispatcher.setActiveGesture(MSGestureIndexs.GESTURE_SELECT)
    }

    fun changeTouchMode() {
        // Reselecting the pen rebuilds the composite gesture. For pencil, highlight and ink,
        // updateGestureType then creates MSGestureDrawTrace in single mode or MSGestureMultiTouch
        // otherwise.
        isSingleMode = !isSingleMode
        selectPenTool()
    }

    fun sanitizePenTypeForOcrAvailability(ocrEnabled: Boolean) {
        // When recognition is available nothing changes. For example, with ocrEnabled false, a
        // TOOL_SHAPE_PEN big pen becomes TOOL_PENCIL. This method does not call
        // persistToolSettings, so the stored settings keep the recognition pen.
        if (ocrEnabled) return
        // 识别不可用时，文字/图形识别笔回退为普通笔
        if (penType == PenType.TOOL_TEXT_PEN || penType == PenType.TOOL_SHAPE_PEN) {
            penType = PenType.TOOL_PENCIL
        }
        if (smallPenType == PenType.TOOL_TEXT_PEN || smallPenType == PenType.TOOL_SHAPE_PEN) {
            smallPenType = PenType.TOOL_PENCIL
        }
        updateCompositeTraceProps()
    }

    /**
     * Matches exact classes only, then applies width, color and transparency to each shape
     * gesture. The size origin holds the LineConstants code, not pixels.
     */
    fun updateShapeToolProps() {
        val dispatcher = userManager.currentUserInfo.msGestureDispatcher
        dispatcher.gestureList.forEach {
            // Each shape type that selectShapeTool can activate has a class in this list, so every
            // one of them gets the same settings.
            if (it.javaClass == MSGestureDrawCircle::class.java || it.javaClass == MSGestureDrawEquilateralTriangle::class.java
                || it.javaClass == MSGestureDrawRect::class.java
                || it.javaClass == MSGestureDrawEquilateralHexagon::class.java
                || it.javaClass == MSGestureDrawPentagon::class.java
                || it.javaClass == MSGestureDrawParallelogram::class.java
                || it.javaClass == MSGestureDrawRhombus::class.java
                || it.javaClass == MSGestureDrawCapsuleRect::class.java
            ) {
                if (it is MSGestureDrawShape) {
                    val gesture = it
                    gesture.setBigPenSize(shapeStrokeWidth.toFloat())
                    gesture.setBigPenColor(shapeColor)
                    gesture.setMsShapeTransparentType(shapeTransparentType)
                    gesture.setBigPenSizeOrigin(LineConstants.getCodeByPx(shapeStrokeWidth).toFloat())
                }
            }
        }
    }

    /**
     * Lines are always drawn fully opaque (alpha 255), whatever the pen settings are.
     */
    fun updateLineToolProps() {
        val dispatcher = userManager.currentUserInfo.msGestureDispatcher
        dispatcher.gestureList.forEach {
            if ((it.javaClass == MSGestureDrawLine::class.java
                        || it.javaClass == MSGestureDrawArrowLine::class.java)
            ) {
                if (it is MSGestureTrace) {
                    val gesture = it
                    gesture.setBigPenSize(lineStrokeWidth.toFloat())
                    gesture.setBigPenColor(lineColor)
                    gesture.setBigPenAlpha(255)
                    gesture.setBigPenSizeOrigin(LineConstants.getCodeByPx(lineStrokeWidth).toFloat())

                    // Only the arrow gesture gets the line type. The plain line gesture ignores
                    // it.
                    if (lineType != LineType.LINE && it is MSGestureDrawArrowLine) {
                        val arrowLineType = lineType
                        (gesture as MSGestureDrawArrowLine).setLineType(arrowLineType)
                    }
                }
            }
        }
    }

    /**
     * For each exact MSGestureCompositeTrace, this sets the pen-tip hold options, picks the big
     * and small sub-gestures from penType and smallPenType, and writes their attributes. For
     * example, INK_PEN with a TOOL_HIGHLIGHT small pen gives a big brush of FOUNTAINPEN_WITHSPEED
     * at alpha 255 and a small brush of NORMALPEN at alpha 128.
     */
    fun updateCompositeTraceProps() {
        val dispatcher = userManager.currentUserInfo.msGestureDispatcher
        dispatcher.gestureList.forEach {
            if (it.javaClass == MSGestureCompositeTrace::class.java) {
                if (it is MSGestureCompositeTrace) {
                    // With no threshold data, hold is off and the delay defaults to 200 ms.
                    val penThresData = PenThresSetting.get().thresHolderData
                    it.setLocalPenTipHoldConfig(
                        penThresData?.isLocalPenTipHoldEnabled == true,
                        penThresData?.localPenTipHoldMs ?: 200L
                    )
                    val bigGestureObj = updateGestureType(penType)
                    val bigGesture = if (bigGestureObj is MSGestureTrace) bigGestureObj else null
                    val smallGestureObj = updateGestureType(smallPenType)
                    val smallGesture = if (smallGestureObj is MSGestureTrace) smallGestureObj else null

                    // A type that resolves to a gesture that is not an MSGestureTrace leaves the
                    // composite's current gesture in place.
                    if (bigGesture != null) {
                        it.setBigPenGesture(bigGesture)
                    }
                    if (smallGesture != null) {
                        it.setSmallPenGesture(smallGesture)
                    }

                    // The big pen gesture also carries the small pen's color, alpha, size and
                    // brush in its small-pen slots.
                    it.bigPenGesture.let { bigPen ->
                        bigPen.setBigPenSize(penStrokeWidth.toFloat())
                        bigPen.setBigPenColor(penColor)
                        bigPen.setBigPenBrush(updatePenType(penType))
                        bigPen.setBigPenAlpha(updatePenAlpha(penType))
                        bigPen.setBigPenSizeOrigin(LineConstants.getCodeByPx(penStrokeWidth).toFloat())
                        bigPen.setSmallPenColor(smallPenColor)
                        bigPen.setSmallPenAlpha(updatePenAlpha(smallPenType))
                        bigPen.setSmallPenSize(smallPenStrokeWidth.toFloat())
                        bigPen.setSmallPenBrush(updatePenType(smallPenType))
                    }

                    // When both types resolve to the same shared dispatcher gesture, such as
                    // TOOL_LASER for both, this block is skipped so the big pen values are not
                    // overwritten. Pencil, highlight and ink always get fresh objects, so this
                    // block runs for them.
                    if (it.smallPenGesture !== it.bigPenGesture) {
                        it.smallPenGesture.let { smallPen ->
                            smallPen.setBigPenSize(smallPenStrokeWidth.toFloat())
                            smallPen.setBigPenColor(smallPenColor)
                            smallPen.setBigPenBrush(updatePenType(smallPenType))
                            smallPen.setBigPenAlpha(updatePenAlpha(smallPenType))
                            smallPen.setBigPenSizeOrigin(LineConstants.getCodeByPx(smallPenStrokeWidth).toFloat())

                            smallPen.setSmallPenColor(smallPenColor)
                            smallPen.setSmallPenAlpha(updatePenAlpha(smallPenType))
                            smallPen.setSmallPenSize(smallPenStrokeWidth.toFloat())
                            smallPen.setSmallPenBrush(updatePenType(smallPenType))
                        }
                    }
                }
            }
        }
    }

    /**
     * Pencil, highlight and ink get a new gesture object on every call. Laser, recognition and AI
     * pens reuse the dispatcher's shared instance. Any other value falls back to
     * GESTURE_DRAWTRACE.
     */
    private fun updateGestureType(penType: Int): MSGesture {
        return when (penType) {
            PenType.TOOL_PENCIL,
            PenType.TOOL_HIGHLIGHT,
            PenType.INK_PEN -> {
                if (isSingleMode) {
                    MSGestureDrawTrace()
                } else {
                    MSGestureMultiTouch()
                }
            }
            PenType.TOOL_LASER -> { // 激光笔
                userManager.currentUserInfo.msGestureDispatcher.getGesture(MSGestureIndexs.GESTURE_LASERTRACE)
            }
            PenType.TOOL_TEXT_PEN -> { // 文字识别
                userManager.currentUserInfo.msGestureDispatcher.getGesture(MSGestureIndexs.GESTURE_RECOGINIZE_DRAWTRACE)
            }
            PenType.TOOL_SHAPE_PEN -> { // 图形识别
                userManager.currentUserInfo.msGestureDispatcher.getGesture(MSGestureIndexs.GESTURE_RECOGINIZE_SHAPE)
            }
            PenType.TOOL_AI_PEN -> { // AI图片识别
                userManager.currentUserInfo.msGestureDispatcher.getGesture(MSGestureIndexs.GESTURE_RECOGINIZE_AIPIC)
            }
            else -> {
                userManager.currentUserInfo.msGestureDispatcher.getGesture(MSGestureIndexs.GESTURE_DRAWTRACE)
            }
        }
    }

    /**
     * Only INK_PEN maps to the speed-sensitive fountain brush. Every other tool type draws with
     * NORMALPEN.
     */
    private fun updatePenType(penType: Int): Int {
        val resolvedPenType = when (penType) {
            PenType.INK_PEN -> PenType.FOUNTAINPEN_WITHSPEED
            else -> PenType.NORMALPEN
        }
        Log.d(TAG, "updatePenType source=$penType mapped=$resolvedPenType")
        return resolvedPenType
    }

    /**
     * Highlight pens draw at 128 of 255 so strokes beneath show through. Every other type draws
     * opaque.
     */
    private fun updatePenAlpha(penType: Int): Int {
        return when (penType) {
            PenType.TOOL_HIGHLIGHT -> 128
            else -> 255
        }
    }

    /**
     * Unlike updateCompositeTraceProps, this passes penType to setBigPenBrush unmapped and sets
     * the small pen slots to the big pen's values.
     */
    fun updatePenToolProps() {
        val dispatcher = userManager.currentUserInfo.msGestureDispatcher
        dispatcher.gestureList.forEach {
            if (it.javaClass == MSGestureDrawTrace::class.java
                || it.javaClass == MSGestureMultiTouch::class.java
                || it.javaClass == MSGestureLaserTrace::class.java
            ) {
                if (it is MSGestureTrace) {
                    val gesture = it
                    gesture.setBigPenSize(penStrokeWidth.toFloat())
                    gesture.setBigPenColor(penColor)
                    gesture.setBigPenBrush(penType)
                    gesture.setBigPenAlpha(255)
                    gesture.setBigPenSizeOrigin(LineConstants.getCodeByPx(penStrokeWidth).toFloat())

                    gesture.setSmallPenColor(penColor)
                    gesture.setSmallPenAlpha(255)
                    gesture.setSmallPenSize(penStrokeWidth.toFloat())
                    gesture.setSmallPenBrush(penType)
                }
            }
        }
    }

    /**
     * 更新形状识别工具属性
     * 当暗黑模式和浅色模式切换时应该更新一下形状识别的画笔颜色
     */
    private fun updateShapeRecognizeToolProps() {
        val dispatcher = userManager.currentUserInfo.msGestureDispatcher
        dispatcher.gestureList.forEach {
            if (it.javaClass == MSGestureDrawTraceWithShape::class.java) {
                if (it is MSGestureTrace) {
                    val gesture = it
                    gesture.setBigPenSize(appContext.resources.getDimension(R.dimen.xm6))
                    gesture.setBigPenColor(if (isDarkMode) ColorConstants.colorTypeOne else ColorConstants.colorTypeOne_black)
                    gesture.setBigPenBrush(2)
                    gesture.setBigPenAlpha(255)
                    gesture.setBigPenSizeOrigin(LineConstants.getCodeByPx(LineConstants.strokeSizeThree).toFloat())

                    gesture.setSmallPenColor(if (isDarkMode) ColorConstants.colorTypeOne else ColorConstants.colorTypeOne_black)
                    gesture.setSmallPenAlpha(255)
                    gesture.setSmallPenSize(appContext.resources.getDimension(R.dimen.xm6))
                    gesture.setSmallPenBrush(2)
                }
                return
            }
        }
    }

    /**
     * Same fixed settings as the shape recognizer, applied to the AI picture gesture. It also
     * stops after the first exact match.
     */
    private fun updateAIPicRecognizeToolProps() {
        val dispatcher = userManager.currentUserInfo.msGestureDispatcher
        dispatcher.gestureList.forEach {
            if (it.javaClass == MSGestureDrawTraceWithAiPic::class.java) {
                if (it is MSGestureTrace) {
                    val gesture = it
                    gesture.setBigPenSize(appContext.resources.getDimension(R.dimen.xm6))
                    gesture.setBigPenColor(if (isDarkMode) ColorConstants.colorTypeOne else ColorConstants.colorTypeOne_black)
                    gesture.setBigPenBrush(2)
                    gesture.setBigPenAlpha(255)
                    gesture.setBigPenSizeOrigin(LineConstants.getCodeByPx(LineConstants.strokeSizeThree).toFloat())

                    gesture.setSmallPenColor(if (isDarkMode) ColorConstants.colorTypeOne else ColorConstants.colorTypeOne_black)
                    gesture.setSmallPenAlpha(255)
                    gesture.setSmallPenSize(appContext.resources.getDimension(R.dimen.xm6))
                    gesture.setSmallPenBrush(2)
                }
                return
            }
        }
    }

    /**
     * Applied when the text or marker pen is selected, and again from updateAutoColor when that
     * gesture is current, so its color follows the mode.
     */
    private fun updatePenRecognizeToolProps() {
        val dispatcher = userManager.currentUserInfo.msGestureDispatcher
        dispatcher.gestureList.forEach {
            if (it.javaClass == MSGestureDrawTraceWithRecognize::class.java) {
                if (it is MSGestureTrace) {
                    val gesture = it
                    gesture.setBigPenSize(appContext.resources.getDimension(R.dimen.xm6))
                    gesture.setBigPenColor(if (isDarkMode) ColorConstants.colorTypeOne else ColorConstants.colorTypeOne_black)
                    gesture.setBigPenBrush(2)
                    gesture.setBigPenAlpha(255)
                    gesture.setBigPenSizeOrigin(LineConstants.getCodeByPx(LineConstants.strokeSizeThree).toFloat())

                    gesture.setSmallPenColor(if (isDarkMode) ColorConstants.colorTypeOne else ColorConstants.colorTypeOne_black)
                    gesture.setSmallPenAlpha(255)
                    gesture.setSmallPenSize(appContext.resources.getDimension(R.dimen.xm6))
                    gesture.setSmallPenBrush(2)
                }
                return
            }
        }
    }

    /**
     * Changes only the active gesture, and only when it is an MSGestureTrace. Marker strokes use
     * alpha 127 for translucency.
     */
    fun updateMarkerPenToolProps() {
        val fDispatcher = userManager.currentUserInfo.msGestureDispatcher
        val fGesture = fDispatcher.activeGesture
        if (fGesture is MSGestureTrace) {
            val fPenGesture = fGesture
            fPenGesture.setBigPenSize(markerStrokeWidth.toFloat())
            fPenGesture.setBigPenColor(markerColor)
            fPenGesture.setBigPenBrush(2)
            fPenGesture.setBigPenAlpha(127)
            fPenGesture.setBigPenSizeOrigin(LineConstants.getCodeByPx(penStrokeWidth).toFloat())
        }
    }

    /**
     * 白板单个页面初始化，主要是MSPageManager的设置
     */
    private fun initPageManager() {
        // 页面尺寸设置
        val wm = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The page size is the display's real size in pixels, including system bar areas.
        val size = Point()
        wm.defaultDisplay.getRealSize(size)
        val screenWidth = size.x

        val wm1 = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size1 = Point()
        wm1.defaultDisplay.getRealSize(size1)
        val screenHeight = size1.y
        pageManager.setPageSize(screenWidth, screenHeight)

        // 默认创建一页
        pageManager.generatePage()
        pageManager.selectPage(0)
        pageManager.setThumbnailCacheRoot(getCacheThumbnailDir())
        updateThumbnailCallback()
    }

    /**
     * 获取缩略图缓存目录
     *
     * @return 目录路径
     */
    fun getCacheThumbnailDir(): String {
        // Thumbnails are cached under FileOperator's cache directory, which initProps initialized
        // earlier.
        return FileDirectory.getCacheDir().absolutePath
    }

    /**
     * 更新缩略图回调
     */
    fun updateThumbnailCallback() {
        if (pageManager != null) {
            // Registered on the current manager instance. commitLocalWbOpen calls this again after
            // swapping managers.
            pageManager.setThumbnailGeneratorCallback(object : MSPageThumbnailGeneratorCallback {
                // Replaces only the entry for the page that changed, keeping its selection flag. A
                // clean cached url is preferred over generating a bitmap.
                override fun onThumbnailGenerateSuccess(fPage: MSPage?) {
                    // 更新snapshots中对应页面的缩略图数据
                    Log.i(TAG, "onThumbnailGenerateSuccess")
                    if (fPage != null) {
                        val fPageIndex = pageManager.getPageIndex(fPage)
                        // Pages not found in the current manager are ignored, and the listener is
                        // not notified.
                        if (fPageIndex == -1) {
                            return
                        }
                        // When the list is empty, nothing is replaced but the listener is still
                        // notified. An index past the end of a non-empty list skips the
                        // notification.
                        var shouldNotify = true
                        synchronized(snapshotsLock) {
                            if (snapshots.isNotEmpty()) {
                                if (fPageIndex >= snapshots.size) {
                                    shouldNotify = false
                                } else {
                                    val successModel = snapshots[fPageIndex]
                                    val snapshotModel = when {
                                        fPage.pageThumbnail.thumbnailUrl != null && !fPage.pageThumbnail.isThumbnailDirty -> {
                                            Log.i(TAG, "onThumbnailGenerateSuccess cached thumbnail index -> $fPageIndex")
                                            SnapshotModel(null, fPage.pageThumbnail.thumbnailUrl, successModel.isSelected)
                                        }
                                        fPage.drawer != null -> {
                                            Log.i(TAG, "onThumbnailGenerateSuccess generated thumbnail index -> $fPageIndex")
                                            SnapshotModel(fPage.pageThumbnail.generateThumbnailImmdeiately(), null, successModel.isSelected)
                                        }
                                        else -> {
                                            SnapshotModel(null, null, successModel.isSelected)
                                        }
                                    }
                                    snapshots[fPageIndex] = snapshotModel
                                }
                            }
                        }
                        if (shouldNotify) {
                            delegate?.onThumbnailGenerateSuccess()
                        }
                    }
                }

                // Failures leave the existing snapshot entry unchanged.
                override fun onThumbnailGenerateFailed(fPage: MSPage?) {

                }
            })
        }
    }

    /**
     * Same value as getPageCounts, exposed through the interface.
     */
    override fun getPageCount(): Int = pageManager.pageCount

    /**
     * Reports Busy when the gate refuses. After a successful load the gate stays held while the
     * thumbnails are on screen, so later loads and shares are refused until clearSnapshots
     * releases it. Cancellation and failures release it in finally.
     */
    override fun requestSnapshots(callback: (SnapshotLoadResult) -> Unit) {
        if (!operationGate.tryStart(WhiteboardOperation.LOADING_THUMBNAILS)) {
            callback(SnapshotLoadResult.Busy)
            return
        }

        snapshotJob = viewModelScope.launch {
            var keepGateWhileDisplayed = false
            val result = try {
                // Bitmap generation runs on IO. The callback is called back on viewModelScope's
                // dispatcher.
                val loadedSnapshots = withContext(Dispatchers.IO) { buildSnapshots() }
                keepGateWhileDisplayed = true
                SnapshotLoadResult.Success(loadedSnapshots)
            } catch (_: CancellationException) {
                SnapshotLoadResult.Cancelled
            } catch (throwable: OutOfMemoryError) {
                SnapshotLoadResult.Failure(throwable)
            } catch (throwable: Exception) {
                SnapshotLoadResult.Failure(throwable)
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
     * Also finishes LOADING_THUMBNAILS, which releases the gate that a successful requestSnapshots
     * kept held.
     */
    override fun clearSnapshots() {
        synchronized(snapshotsLock) {
            snapshots.clear()
        }
        operationGate.finish(WhiteboardOperation.LOADING_THUMBNAILS)
    }

    /**
     * Reports which gated operation, if any, is currently running.
     */
    override fun getActiveOperation(): WhiteboardOperation = operationGate.current()

    /**
     * The coroutine context is read before synchronized, because a suspend call is not allowed
     * inside the lock. ensureActive is checked between pages, so a cancel stops work at the next
     * page. The shared list is replaced only after the final check passes.
     */
    internal suspend fun buildSnapshots(): ArrayList<SnapshotModel> {
        val context = currentCoroutineContext()
        return synchronized(snapshotGenerationLock) {
            val loadedSnapshots = ArrayList<SnapshotModel>()
            try {
                for (i in 0 until getPageCounts()) {
                    context.ensureActive()
                    // Marks the page that is active at build time, using
                    // pageManager.activePageIndex.
                    val isSelected = i == selectedPageIndex
                    val page = pageManager.getPage(i)
                    val snapshotModel = when {
                        // Same priority as the thumbnail callback: a clean cached url first, then
                        // a freshly generated bitmap if the page has a drawer, otherwise an empty
                        // model.
                        page.pageThumbnail.thumbnailUrl != null && !page.pageThumbnail.isThumbnailDirty -> {
                            Log.i(TAG, "loadSnapshots cached thumbnail index -> $i")
                            SnapshotModel(null, page.pageThumbnail.thumbnailUrl, isSelected)
                        }
                        page.drawer != null -> {
                            Log.i(TAG, "loadSnapshots generate thumbnail index -> $i")
                            SnapshotModel(page.pageThumbnail.generateThumbnailImmdeiately(), null, isSelected)
                        }
                        else -> SnapshotModel(null, null, isSelected)
                    }
                    loadedSnapshots.add(snapshotModel)
                }
                context.ensureActive()
                synchronized(snapshotsLock) {
                    snapshots.clear()
                    snapshots.addAll(loadedSnapshots)
                }
                // Returns a separate copy, so the caller's list and the shared list do not alias.
                ArrayList(loadedSnapshots)
            } catch (throwable: Throwable) {
                // Recycles bitmaps already generated in this pass so a cancelled or failed build
                // does not keep them in memory, then rethrows. Entries built from a url have no
                // bitmap.
                loadedSnapshots.forEach { it.bitmap?.takeIf { bitmap -> !bitmap.isRecycled }?.recycle() }
                throw throwable
            }
        }
    }

    /**
     * 获取页面数量
     *
     * @return 页面数量
     */
    fun getPageCounts(): Int = pageManager.pageCount

    /**
     * 获取当前选中的页面索引
     *
     * @return 页面索引
     */
    val selectedPageIndex: Int get() = pageManager.activePageIndex

    /**
     * Stops any gesture in progress before undo, page changes and similar actions. The select
     * gesture is also stopped when it is the current index.
     */
    fun stopActiveGesture() {
        val fDispatcher = userManager.currentUserInfo.msGestureDispatcher
        // 将可能存在的手势stop一下
        if (fDispatcher.activeGesture != null) {
            fDispatcher.activeGesture.stop()
        }
        if (fDispatcher.currentGestureIndex == MSGestureIndexs.GESTURE_SELECT) {
            val fSelectGesture = fDispatcher.getGesture(MSGestureIndexs.GESTURE_SELECT)
            fSelectGesture.stop()
        }
    }

    /**
     * The revision grows even if the document is already dirty, so a save in progress notices
     * edits made after its capture.
     */
    fun markLocalWbDirty() {
        localWbRevision += 1L
        _localWbDocumentState.value = _localWbDocumentState.value.copy(isDirty = true)
    }

    /**
     * Captures the board on the main thread, collects assets on IO, and builds the write content.
     * Nothing is written to a file here. The captured revision travels with the result to
     * completeLocalWbSave. Cancellation is rethrown; any other error becomes Failure. finally
     * always clears the busy flags.
     */
    suspend fun prepareLocalWbSave(canvasWidth: Int, canvasHeight: Int): MSLocalWbOperationResult<MSLocalWbPreparedSave> {
        if (!localWbOperationRunning.compareAndSet(false, true)) return MSLocalWbOperationResult.Busy
        setLocalWbBusy(true)
        return try {
            require(canvasWidth > 0 && canvasHeight > 0) { "Whiteboard canvas is not ready" }
            val state = _localWbDocumentState.value
            // Main.immediate runs at once when the caller is already on the main thread, avoiding
            // an extra dispatch.
            val (revision, snapshot) = withContext(Dispatchers.Main.immediate) {
                LocalWbCapture(this@WhiteboardLocalViewModel, canvasWidth, canvasHeight, state).execute()
            }
            val result = withContext(Dispatchers.IO) {
                LocalWbAssetCollector(this@WhiteboardLocalViewModel, snapshot).execute()
            }
            // Drops the last extension, or keeps the whole name if it has no dot. For example,
            // "notes.mswb" becomes "notes" and "report" stays "report". ".mswb" gives a blank
            // name, which falls back to "whiteboard".
            val baseName = state.file?.displayName?.substringBeforeLast('.', state.file.displayName)
                ?.ifBlank { DEFAULT_LOCAL_WB_FILE_NAME }
                ?: DEFAULT_LOCAL_WB_FILE_NAME
            MSLocalWbOperationResult.Success(
                MSLocalWbPreparedSave(
                    documentId = snapshot.documentId,
                    capturedRevision = revision,
                    baseName = baseName,
                    content = localWbService.createWriteContent(result)
                )
            )
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            MSLocalWbOperationResult.Failure(throwable)
        } finally {
            setLocalWbBusy(false)
            localWbOperationRunning.set(false)
        }
    }

    /**
     * Stays dirty if edits happened while writing. For example, a save captured at revision 5
     * finishes after one more stroke made the revision 6, so isDirty stays true.
     */
    fun completeLocalWbSave(preparedSave: MSLocalWbPreparedSave, savedFile: MSFileReference) {
        _localWbDocumentState.value = _localWbDocumentState.value.copy(
            documentId = preparedSave.documentId,
            file = savedFile,
            isDirty = localWbRevision != preparedSave.capturedRevision
        )
    }

    /**
     * Builds the opened page manager off the main thread without touching the current board.
     * commitLocalWbOpen applies it. The user info is cloned first so the loaded pages do not share
     * the live dispatcher's object.
     */
    suspend fun prepareLocalWbOpen(
        source: MSFileReference?,
        canvasWidth: Int,
        canvasHeight: Int
    ): MSLocalWbOperationResult<MSLocalWbPreparedOpen> {
        if (!localWbOperationRunning.compareAndSet(false, true)) return MSLocalWbOperationResult.Busy
        setLocalWbBusy(true)
        return try {
            require(canvasWidth > 0 && canvasHeight > 0) { "Whiteboard canvas is not ready" }
            val localUserInfo = userManager.currentUserInfo
                .msGestureDispatcher.userInfo.clone()
            val opened = withContext(Dispatchers.IO) {
                LocalWbOpener(
                    this@WhiteboardLocalViewModel,
                    checkNotNull(source) { "Local whiteboard file no longer exists" },
                    canvasWidth,
                    canvasHeight,
                    localUserInfo
                ).execute()
            }
            MSLocalWbOperationResult.Success(
                MSLocalWbPreparedOpen(source, opened.snapshot, opened.pageManager)
            )
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            MSLocalWbOperationResult.Failure(throwable)
        } finally {
            setLocalWbBusy(false)
            localWbOperationRunning.set(false)
        }
    }

    /**
     * Must run after a successful prepareLocalWbOpen. It swaps the manager, points its thumbnail
     * root and callback at this view model, drops stale snapshots and releases their gate, and
     * resets the revision and state to a clean, idle document.
     */
    fun commitLocalWbOpen(preparedOpen: MSLocalWbPreparedOpen) {
        pageManager = preparedOpen.pageManager
        pageManager.setThumbnailCacheRoot(getCacheThumbnailDir())
        updateThumbnailCallback()
        clearSnapshots()
        localWbRevision = 0L
        _localWbDocumentState.value = MSLocalWbDocumentState(
            documentId = preparedOpen.snapshot.documentId,
            file = preparedOpen.source,
            isDirty = false,
            isBusy = false
        )
    }

    /**
     * Works on the manager current at call time. Pictures that finish loading later mark their
     * page's thumbnail dirty and regenerate it, but only while that manager is still current.
     */
    fun generateLocalWbRestoredThumbnails(pageWidth: Int, pageHeight: Int) {
        val restoredPageManager = pageManager
        restoredPageManager.setPageSize(pageWidth, pageHeight)
        restoredPageManager.pages.forEach { page ->
            page.setSize(pageWidth, pageHeight)
            page.graphicManager.graphics
                .filterIsInstance<MSGraphicPic>()
                .forEach { picture ->
                    picture.addPicLoadListener(object : PicLoadListener {
                        override fun onPicLoadSuccess(msGraphic: MSGraphic) {
                            // 页面管理器已被替换时不再刷新
                            if (pageManager !== restoredPageManager) return
                            page.pageThumbnail.dirtyThumbnail()
                            restoredPageManager.pageThumbnailGenerator.generate(page)
                        }

                        override fun onPicLoadFailed(msGraphic: MSGraphic, failResultString: String) = Unit

                        override fun onPicLoadRemoved(msGraphic: MSGraphic) = Unit
                    })
                }
            // Generates an initial thumbnail right away. Pictures still loading refresh it later
            // through the listener above.
            restoredPageManager.pageThumbnailGenerator.generate(page)
        }
    }

    /**
     * Copies the current state, so the other fields are kept.
     */
    private fun setLocalWbBusy(isBusy: Boolean) {
        _localWbDocumentState.value = _localWbDocumentState.value.copy(isBusy = isBusy)
    }

    /**
     * Collects the composite's big and small pen gestures, or just the active gesture. distinct
     * keeps a shared instance from being cancelled twice. The cancel call sits on the left of ||,
     * so every gesture is cancelled even after one has already returned true.
     */
    private fun cancelPendingRecognitionForUndo(): Boolean {
        val activeGesture = userManager.currentUserInfo.msGestureDispatcher.activeGesture
            ?: return false
        return (if (activeGesture is MSGestureCompositeTrace) {
            listOf(activeGesture.bigPenGesture, activeGesture.smallPenGesture)
        } else {
            listOf(activeGesture)
        }).distinct().fold(false) { cancelled, gesture ->
            when (gesture) {
                is MSGestureDrawTraceWithRecognize -> gesture.cancelPendingRecognition() || cancelled
                is MSGestureDrawTraceWithShape -> gesture.cancelPendingRecognition() || cancelled
                is MSGestureDrawTraceWithAiPic -> gesture.cancelPendingRecognition() || cancelled
                else -> cancelled
            }
        }
    }

    // 更多操作
    // 撤销
    fun undo() {
        // A pending recognition counts as the thing to undo, so the page history is left alone.
        if (cancelPendingRecognitionForUndo()) {
            return
        }
        stopActiveGesture()
        val undoActionResult = pageManager.selectedPage.actionManager.undoAction()
        // The board is marked dirty only when an action was actually undone. The same holds for
        // redo.
        if (undoActionResult.isSuccess) {
            markLocalWbDirty()
        }
    }

    // 恢复
    fun redo() {
        stopActiveGesture()

        val fRedoActionResult = pageManager.selectedPage.actionManager.redoAction()
        if (fRedoActionResult.isSuccess) {
            markLocalWbDirty()
        }
    }

    // 下一页
    fun createNewPage(): MSPage? {
        // Returns null at the limit, or when generatePage produces nothing. Otherwise it selects
        // the page at the last index and returns the new page.
        if (pageManager.pageCount >= maxPageCount) {
            return null
        }

        stopActiveGesture()

        val fPage = pageManager
            .generatePage()

        if (fPage == null) {
            return null
        }
        fPage.id
        pageManager.selectPage(
            pageManager.pageCount - 1
        )

        return fPage;
    }

    //选择页
    fun goPage(pageIndex: Int) {
        // Switching pages does not mark the document dirty.
        stopActiveGesture()
        pageManager?.selectPage(
            pageIndex
        )
    }

    //删除页
    fun deletePage(deletePageIndex: Int) {
        // Stops any gesture in progress before removing the page.
        stopActiveGesture()
        Log.e(TAG, deletePageIndex.toString());
        pageManager.removePage(
            deletePageIndex
        ).isSuccess
    }

    //清除所有
    fun clearAll() {
        // Builds a clear-all action for the selected page as the GlobalDataManager user, sets it
        // to clear everything, runs start, doing and end in that order, then clears the user's
        // selection.
        val fAction: MSAction = MSActionAppGenerator.generateAction(
            pageManager.selectedPage,
            MSActionType.ACTION_CLEARALL, GlobalDataManager.getInstance().currentUserInfo
        )
        if (fAction is MSActionClearAll) {
            val fActionClearAll = fAction
            fActionClearAll.setActionClearAllType(MSClearAllEnum.ALL_TYPE)
        }
        fAction.start(null)
        fAction.doing(null)
        fAction.end(null)

        userManager.unSelect()
    }

    /**
     * 更新画笔颜色的方法
     * 现在只有画笔和线条画图的默认颜色是自适应颜色
     */
    private fun updateAutoColor() {
        // Only colors equal to either variant of colorTypeOne follow the mode; custom colors are
        // left alone. For example, with isDarkMode false, a penColor of colorTypeOne becomes
        // colorTypeOne_black. The method then pushes the colors to the gestures and saves.
        if (lineColor == ColorConstants.colorTypeOne || lineColor == ColorConstants.colorTypeOne_black) {
            lineColor = if (isDarkMode) ColorConstants.colorTypeOne else ColorConstants.colorTypeOne_black
        }
        if (penColor == ColorConstants.colorTypeOne || penColor == ColorConstants.colorTypeOne_black) {//画笔默认颜色
            penColor = if (isDarkMode) ColorConstants.colorTypeOne else ColorConstants.colorTypeOne_black
        }
        if (smallPenColor == ColorConstants.colorTypeOne || smallPenColor == ColorConstants.colorTypeOne_black) {//画笔默认颜色
            smallPenColor = if (isDarkMode) ColorConstants.colorTypeOne else ColorConstants.colorTypeOne_black
        }
        if (shapeColor == ColorConstants.colorTypeOne || shapeColor == ColorConstants.colorTypeOne_black) {
            shapeColor = if (isDarkMode) ColorConstants.colorTypeOne else ColorConstants.colorTypeOne_black
        }
        updateCompositeTraceProps()
        updateLineToolProps()
        updateShapeToolProps()

        // The recognition gesture is refreshed only while it is current, because its color depends
        // on isDarkMode.
        if (userManager.currentUserInfo.msGestureDispatcher.currentGestureIndex == MSGestureIndexs.GESTURE_RECOGINIZE_DRAWTRACE) {
            updatePenRecognizeToolProps()
        }
        persistToolSettings()
    }

    /**
     * 根据当前页背景更换画笔属性
     */
    fun changeAutoColorByBgType() {
        // Updates the background fields from the selected page. Any color other than LightBgColor
        // counts as dark. Background types other than these two leave the fields as they were, but
        // colors are still refreshed.
        if (pageManager?.selectedPage != null) {
            // 获取背景的颜色
            if (pageManager.selectedPage.background is AbsBgDrawable) {
                backgroundColor = (pageManager.selectedPage.background as AbsBgDrawable).bgColor
                isDarkMode = backgroundColor != DefaultBgColors.LightBgColor // 非浅色背景即为深色模式
                bgDrawableType = (pageManager.selectedPage.background as AbsBgDrawable).type
                picBgDownloadUrl = "" // 此时不是图片背景的时候没有下载url
            } else if (pageManager.selectedPage.background is MSPagePathBitmapDrawable) {
                backgroundColor = (pageManager.selectedPage.background as MSPagePathBitmapDrawable).bgColor
                isDarkMode = backgroundColor != DefaultBgColors.LightBgColor // 非浅色背景即为深色模式
                bgDrawableType = (pageManager.selectedPage.background as MSPagePathBitmapDrawable).type
                picBgDownloadUrl = (pageManager.selectedPage.background as MSPagePathBitmapDrawable).downloadUrlString
            }
            updateAutoColor()
        }
    }

    // 背景设置
    // 设置背景
    fun setPageBackgroundDrawable(pageIndex: Int, bgDrawableType: Int, isDarkMode: Boolean): Boolean {
        // Always builds a dot background colored for the requested mode. The mode and pen colors
        // change even when the page is left as it is. It replaces the background and returns true
        // only when the page already has a dot background whose colors differ.
        val msPage: MSPage = pageManager.getPage(pageIndex)
        val tempBg = DotDrawable()
        if (isDarkMode) {
            tempBg.setBgColor(DefaultBgColors.DarkBgColor)
            tempBg.setDotColor(DefaultBgColors.DotColor)
        } else {
            tempBg.setBgColor(DefaultBgColors.LightBgColor)
            tempBg.setDotColor(DefaultBgColors.DotColorForLightBg)
        }
        this@WhiteboardLocalViewModel.isDarkMode = isDarkMode
        updateAutoColor()
        // 生成背景，存入
        if (msPage.background is DotDrawable) {
            val bg = msPage.background as DotDrawable
            if (bg.bgColor != tempBg.bgColor || bg.dotColor != tempBg.dotColor) {
                if (tempBg is MSPageBgDrawable) {
                    msPage.setBackground(tempBg)
                    markLocalWbDirty()
                    return true
                }
            }
        }
        return false
    }

    /**
     * Copies the page list before launching, so pages added or removed during the export do not
     * affect it. Unlike snapshot loading, the SHARING gate is always released in finally, and
     * cancellation reaches the callback as Cancelled.
     */
    override fun makeShareQRCode(type: Int, callback: (ShareOperationResult) -> Unit) {
        if (!operationGate.tryStart(WhiteboardOperation.SHARING)) {
            callback(ShareOperationResult.Busy)
            return
        }

        val pagesSnapshot = pageManager.pages.toList()
        shareJob = viewModelScope.launch {
            val result = try {
                withContext(Dispatchers.IO) {
                    shareExporter.exportAndUpload(type, pagesSnapshot)
                }
            } catch (_: CancellationException) {
                ShareOperationResult.Cancelled
            } catch (throwable: Exception) {
                ShareOperationResult.Failure(ShareFailureReason.UNKNOWN, throwable)
            } finally {
                shareJob = null
                operationGate.finish(WhiteboardOperation.SHARING)
            }
            callback(result)
        }
    }

    /**
     * Cancelling the job makes the callback receive Cancelled.
     */
    override fun cancelShareQRCode() {
        shareJob?.cancel()
    }

    /**
     * 设置背景Url
     */
    fun setUrl4Background(imageUrl: String, ctx: Context, success: () -> Unit) {
        // The view model's fields change as soon as this is called. Only the completion lambda
        // marks the document dirty and calls success.
        bgDrawableType = MSPageBgType.PATHBITMAP_BG
        picBgDownloadUrl = imageUrl
        isDarkMode = computeDarkMode(backgroundColor)
        val selectedPage = pageManager.selectedPage
        selectedPage.setUrl4Background(
            imageUrl,
            whiteboardRepository,
            ctx,
            backgroundColor
        ) {
            markLocalWbDirty()
            success()
        }
    }

    private fun computeDarkMode(bgColor: Int): Boolean {
        // Only the exact LightBgColor counts as light. Any other color, including other light
        // ones, counts as dark.
        return bgColor != DefaultBgColors.LightBgColor
    }

    /**
     * Every page whose bitmap background matches the deleted url gets the default background back.
     * Thumbnails are regenerated for pages that are not selected. Only the selected page updates
     * the view model's background fields. Returns true when the selected page was affected;
     * otherwise the colors are recomputed from the selected page's own background.
     */
    fun handleDeletedCustomBackground(model: CustomWhiteboardBGPicModel): Boolean {
        val selectedPage = pageManager.selectedPage
        val affectedPages = pageManager.pages.filter { page ->
            val pageBgDrawable = page.background as? MSPagePathBitmapDrawable
            pageBgDrawable?.let { bg ->
                isDeletedCustomBackgroundInUse(bg, model.url)
            } ?: false
        }
        if (affectedPages.isEmpty()) {
            return false
        }

        affectedPages.forEach { page ->
            val isSelectedPage = page === selectedPage
            restoreBusinessDefaultBackground(page, syncUiState = isSelectedPage)
            if (!isSelectedPage) {
                pageManager.pageThumbnailGenerator.generate(page)
            }
        }

        markLocalWbDirty()

        if (selectedPage != null && affectedPages.none { it === selectedPage }) {
            changeAutoColorByBgType()
        }
        return affectedPages.any { it === selectedPage }
    }

    /**
     * Compares trimmed strings, first in full and then by the last path segment. For example,
     * deleting "dir/bg1.png" matches a path of "/cache/bg1.png". An empty url, or one ending in
     * "/", returns false unless the full text matches exactly.
     */
    private fun isDeletedCustomBackgroundInUse(currentBg: MSPagePathBitmapDrawable, deletedUrl: String): Boolean {
        val normalizedDeletedUrl = deletedUrl.trim()
        if (normalizedDeletedUrl.isEmpty()) return false

        val currentDownloadUrl = currentBg.downloadUrlString?.trim().orEmpty()
        val currentPath = currentBg.path?.trim().orEmpty()

        if (currentDownloadUrl == normalizedDeletedUrl || currentPath == normalizedDeletedUrl) {
            return true
        }

        val deletedFileName = normalizedDeletedUrl.substringAfterLast("/")
        if (deletedFileName.isEmpty()) return false

        return currentDownloadUrl.substringAfterLast("/") == deletedFileName ||
            currentPath.substringAfterLast("/") == deletedFileName
    }

    private fun restoreBusinessDefaultBackground(page: MSPage, syncUiState: Boolean) {
        // Uses a clone() of the configured default background. With no default configured, it uses
        // a dark dot background.
        val fallbackDrawable = DefaultBackgroundConfig.getBackgroundDrawable()?.clone() ?: run {
            DotDrawable().apply {
                setBgColor(DefaultBgColors.DarkBgColor)
                setDotColor(DefaultBgColors.DotColor)
            }
        }

        // Only the selected page updates the view model's background fields and recolors the
        // tools. The else branch keeps the current backgroundColor.
        if (syncUiState) {
            picBgDownloadUrl = ""
            when (fallbackDrawable) {
                is AbsBgDrawable -> {
                    backgroundColor = fallbackDrawable.bgColor
                    bgDrawableType = fallbackDrawable.type
                    isDarkMode = computeDarkMode(backgroundColor)
                }
                is MSPagePathBitmapDrawable -> {
                    backgroundColor = fallbackDrawable.bgColor
                    bgDrawableType = fallbackDrawable.type
                    picBgDownloadUrl = fallbackDrawable.downloadUrlString
                    isDarkMode = computeDarkMode(backgroundColor)
                }
                else -> {
                    bgDrawableType = fallbackDrawable.type
                    isDarkMode = computeDarkMode(backgroundColor)
                }
            }
            updateAutoColor()
        }

        page.setBackground(fallbackDrawable)
    }

    /**
     * 创建背景
     *
     * @param type 背景类型
     * @param bgColorAndroid 背景颜色
     * @return 画板对象
     */
    private fun createBgDrawable(msPage: MSPage, type: Int, bgColorAndroid: Int = backgroundColor): MSPageBgDrawable? {
        // Returns null for an unknown type, which makes setPageBackgroundDrawable02 return false.
        // The dot color reads isDarkMode, so callers must set that field first. A bitmap
        // background keeps the page's earlier bitmap path when the page already has one.
        var targetBg: MSPageBgDrawable? = null
        if (type == WBBgType.DOT_TYPE) {
            val bg = DotDrawable()
            bg.setBgColor(bgColorAndroid)
            bg.setDotColor(if (this@WhiteboardLocalViewModel.isDarkMode)
                DefaultBgColors.DotColor else DefaultBgColors.DotColorForLightBg)
            targetBg = bg
        } else if (type == WBBgType.STAFF_TYPE) {
            val bg = EnglishDrawable()
            bg.setBgColor(bgColorAndroid)
            bg.setLineColor(DefaultBgColors.ForegroundColor)
            targetBg = bg
        } else if (type == WBBgType.FOUR_LINE_THREE_GRID_TYPE) {
            val bg: FourLineStaffDrawable = FourLineStaffDrawable()
            bg.setBgColor(bgColorAndroid)
            bg.setLineColor(DefaultBgColors.ForegroundColor)
            targetBg = bg
        } else if (type == WBBgType.HORIZONTAL_STRIPES_TYPE) {
            val bg: HorizontalStripesDrawable = HorizontalStripesDrawable()
            bg.bgColor = bgColorAndroid
            bg.setLineColor(DefaultBgColors.ForegroundColor)
            targetBg = bg
        } else if (type == WBBgType.VERTICAL_STRIPES_TYPE) {
            val bg: VerticalStripesDrawable = VerticalStripesDrawable()
            bg.bgColor = bgColorAndroid
            bg.setLineColor(DefaultBgColors.ForegroundColor)
            targetBg = bg
        } else if (type == WBBgType.GRIDLINE_DENSE_TYPE) {
            val bg: GridDenseDrawable = GridDenseDrawable()
            bg.bgColor = bgColorAndroid
            bg.setLineColor(DefaultBgColors.ForegroundColor)
            targetBg = bg
        } else if (type == WBBgType.MIZI_BOX_GRID_TYPE) {
            val bg: MizigeWithBoxDrawable = MizigeWithBoxDrawable()
            bg.bgColor = bgColorAndroid
            bg.setLineColor(DefaultBgColors.ForegroundColor)
            targetBg = bg
        } else if (type == WBBgType.MIZI_GRID_TYPE) {
            val bg: MizigeDrawable = MizigeDrawable()
            bg.bgColor = bgColorAndroid
            bg.setLineColor(DefaultBgColors.ForegroundColor)
            targetBg = bg
        } else if (type == WBBgType.GRIDLINE_TYPE) {
            val bg: GridDrawable = GridDrawable()
            bg.bgColor = bgColorAndroid
            bg.setLineColor(DefaultBgColors.ForegroundColor)
            targetBg = bg
        } else if (type == WBBgType.TIANZHI_TYPE) {
            val bg: TianzigeDrawable = TianzigeDrawable()
            bg.bgColor = bgColorAndroid
            bg.setLineColor(DefaultBgColors.ForegroundColor)
            targetBg = bg
        } else if (type == WBBgType.CARTESIAN_PLANE_TYPE) {
            val bg: CoordinateGridDrawable = CoordinateGridDrawable()
            bg.bgColor = bgColorAndroid
            bg.setLineColor(DefaultBgColors.ForegroundColor)
            targetBg = bg
        } else if (type == WBBgType.EMPTY_TYPE) {
            val bg: EmptyBgDrawable = EmptyBgDrawable()
            bg.setBgColor(bgColorAndroid)
            targetBg = bg
        } else if (type == MSPageBgType.PATHBITMAP_BG) {
            val bg = MSPagePathBitmapDrawable()
            bg.setDownloadUrlString(picBgDownloadUrl) // 下载的URL
            // Carrying over the earlier path means changing only the color of a picture background
            // keeps the picture the page already has.
            if (msPage?.background != null && msPage.background is MSPagePathBitmapDrawable) {
                // 沿用原背景保存的path
                bg.setBitmapPath((msPage.background as MSPagePathBitmapDrawable).path)
            }
            bg.setBgColor(bgColorAndroid)
            targetBg = bg
        }
        return targetBg
    }

    /**
     * 设置背景
     */
    fun setPageBackgroundDrawable02(pageIndex: Int, bgDrawableType: Int, backgroundColor: Int = this.backgroundColor): Boolean {
        // The mode must be set before createBgDrawable, which reads it for dot colors. These
        // fields are updated even when the method later returns false.
        this@WhiteboardLocalViewModel.isDarkMode = computeDarkMode(backgroundColor)
        bgDrawableType.also {
            this.bgDrawableType = it
            if (bgDrawableType != MSPageBgType.PATHBITMAP_BG) {
                this.picBgDownloadUrl = ""
            }
        }
        this.backgroundColor = backgroundColor
        val msPage = pageManager.getPage(pageIndex) ?: return false
        val targetPageBgDrawable = createBgDrawable(msPage, bgDrawableType, backgroundColor) ?: return false
        updateAutoColor()
        val sourceBgDrawable = msPage.background
        // Replaces the background when the page has none, when the class changes (for example dot
        // to grid), or when isSame reports a difference. Each replacement marks the document dirty
        // and returns true.
        when {
            sourceBgDrawable == null -> {
                msPage.setBackground(targetPageBgDrawable)
                markLocalWbDirty()
                return true
            }
            sourceBgDrawable.javaClass != targetPageBgDrawable.javaClass -> {
                // 背景类型不同，需要设置新背景
                msPage.setBackground(targetPageBgDrawable)
                markLocalWbDirty()
                return true
            }
            !sourceBgDrawable.isSame(targetPageBgDrawable) -> {
                // 背景属性不同，需要更新背景
                msPage.setBackground(targetPageBgDrawable)
                markLocalWbDirty()
                return true
            }
            else -> return false
        }
    }

}
