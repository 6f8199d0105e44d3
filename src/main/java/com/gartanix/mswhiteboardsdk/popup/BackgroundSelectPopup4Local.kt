/*
 * Shows a bubble popup for picking a whiteboard background: a pattern, a preset or wheel-chosen
 * color, or a picture from a three-column grid of system pictures and locally cached custom
 * pictures. On create, the views are bound and the pattern and color groups are pre-selected from
 * the constructor values. A shimmer placeholder is then shown while loadData builds the grid after
 * a short delay. The first load also reconciles the local custom list with the server copy, and it
 * reloads when anything changed. A manage toggle switches edit mode, where the Add tile disappears
 * and custom pictures can be deleted. Every choice is reported through
 * BackgroundSelectedPopupListener.
 */
package com.gartanix.mswhiteboardsdk.popup

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import com.lxj.xpopup.XPopup
import com.gartanix.basefoundation.base.appContext
import com.gartanix.mswbframework.bg.DefaultBgColors
import com.gartanix.mswbframework.bg.WBBgType
import com.gartanix.mswbframework.page.MSPageBgType
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.api.CustomWhiteboardBGPicModel
import com.gartanix.mswhiteboardsdk.api.WhiteboardBGPicModel
import com.gartanix.mswhiteboardsdk.api.WhiteboardRepository
import com.gartanix.mswhiteboardsdk.base.BaseBubbleAttachPopupView
import com.gartanix.mswhiteboardsdk.manager.BgCacheManager
import com.gartanix.mswhiteboardsdk.view.ColorItemView
import com.gartanix.mswhiteboardsdk.view.MaxHeightNestedScrollView
import com.gartanix.mswhiteboardsdk.view.OnColorSelectedListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.math.ceil

/**
 * colorValue and bgType decide which color and pattern start highlighted, and downloadPicImgUrl
 * seeds the picture highlighted in the grid.
 */
class BackgroundSelectPopup4Local(
    context: Context,
    private val colorValue: Int,
    private val bgType: Int,
    private val viitalkNumber: String, // 传入 viitalkNumber
    val downloadPicImgUrl: String
) : BaseBubbleAttachPopupView(context) {

    private val TAG = "BackgroundSelectPopup"

    private val whiteboardRepository = WhiteboardRepository()
    /**
     * Grid order is system pictures, then custom pictures, then the Add tile outside edit mode;
     * loadData rebuilds it, deleteImage trims it, and its size drives the list height.
     */
    private val fullDataList = mutableListOf<BgItem>()

    // 协程作用域，在 onDestroy 中取消
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Selection group for pattern views; clicking one clears the others.
     */
    private val patternsImgs = ArrayList<ImageView>()
    /**
     * Selection group for the preset color views plus the wheel view, so picking a preset also
     * clears the wheel highlight.
     */
    private val colorItems = ArrayList<View>()

    private var backgroundSelectedPopupListener: BackgroundSelectedPopupListener? = null
    private var isEditMode = false

    /**
     * URL the adapter highlights; an empty string means no picture is highlighted, after a pattern
     * pick or after deleting the selected custom picture.
     */
    private var latestUrl: String? =  downloadPicImgUrl

    private val bgCacheManager: BgCacheManager = BgCacheManager.getInstance(appContext)

    private lateinit var shimmerLayout: ShimmerFrameLayout
    private var uploadLifecycleEndListener: (() -> Unit)? = null
    // UI Adapter with Listener
    private val adapter: BackgroundAdapter by lazy {
        // Item clicks are ignored in edit mode; a Normal item yields its originalUrl, a Custom
        // item its url, and the Add tile keeps the previous value.
        BackgroundAdapter(
            onItemClick = { item ->
                if (!isEditMode) {
                    latestUrl = when (item) {
                        is BgItem.Normal -> item.model.originalUrl
                        is BgItem.Custom -> item.model.url
                        else -> latestUrl
                    }
                    handleItemClick(item)
                }
            },
            onDeleteClick = { item -> deleteImage(item) },
            onAddClick = { backgroundSelectedPopupListener?.onAddCustomImageRequested() },
            onLongClick = { enterEditMode() }
        )
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvManage: TextView

    override fun getImplLayoutId(): Int = R.layout.popup_backgroundselect4local

    override fun onCreate() {
        super.onCreate()
        // Views are bound before initListener and showLoading, which use these lateinit fields.
        recyclerView = findViewById(R.id.recyclerView)
        tvManage = findViewById(R.id.tvManage)
        shimmerLayout = findViewById(R.id.shimmerLayout)

        // Three columns; updateLayoutHeight and getPopupHeight assume the same span count of 3.
        recyclerView.layoutManager = GridLayoutManager(context, 3)
        recyclerView.adapter = adapter
        recyclerView.overScrollMode = android.view.View.OVER_SCROLL_NEVER
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.itemAnimator = null

        tvManage.setOnClickListener {
            if (isEditMode) exitEditMode() else enterEditMode()
        }

        initListener()

        showLoading()
        fetchData()
    }

    /**
     * Waits 300 ms on the popup scope, then loads with firstTime true, so a server sync follows.
     */
    private fun fetchData(){
        scope.launch {
            delay(300)
            loadData(true)
        }
    }

    /**
     * Two independent parts: a coroutine rebuilds the grid, and only when firstTime is true a
     * server sync starts right away in parallel with it.
     */
    fun loadData(firstTime: Boolean = false) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // 1. 获取系统背景图
                val bgPics = withContext(Dispatchers.IO) { fetchBgPics() }

                // 2. 从缓存管理器获取本地自定义列表
                val customPics = bgCacheManager.getLocalCustomList()

                fullDataList.clear()
                bgPics?.forEach { fullDataList.add(BgItem.Normal(it)) }
                customPics?.forEach { fullDataList.add(BgItem.Custom(it)) }

                // The Add tile exists only outside edit mode, so the row count differs between
                // modes.
                if (!isEditMode) fullDataList.add(BgItem.Add)

                // Passes the same list object the popup keeps mutating, along with the current
                // highlight URL.
                adapter.setData(fullDataList, isEditMode , latestUrl)

                // 投送到下一帧更新 UI
                recyclerView.post {
                    // Runs in a later message, after setData, so the height uses the rebuilt
                    // fullDataList.
                    updateLayoutHeight()
                    hideLoading() // Ensure loading hidden
                }
            } catch (e: Exception) {
                // On failure the shimmer is still removed and the grid keeps whatever it showed
                // before.
                hideLoading() // Ensure loading hidden on error
                Log.e(TAG, "Data Load Error: ${e.message}")
            }
        }

        if (!firstTime) return
        // ==================== Sync Logic ====================
        Log.i(TAG, "打印一下 viitalk number -> $viitalkNumber")
        // Sync step: the remote custom list is compared with the local cache, and a null remote
        // list leaves the cache untouched.
        whiteboardRepository.fetchCustomWhiteboardBGPics(viitalkNumber) { remoteList, _ ->
            if (remoteList != null) {
                val remotes = remoteList
                val currentLocal = bgCacheManager.getLocalCustomList()
                var hasChanged = false

                Log.i(TAG, "打印自定义列表 -> $remotes")

                // --- 1. 云端 -> 本地同步 (Sync Missing Items) ---
                for (remote in remotes) {
                    // Items match by id or by the last path segment, so ".../a/bg1.png" and
                    // "/cache/bg1.png" match on "bg1.png".
                    val remoteFileName = remote.url.substringAfterLast("/")
                    val existingLocalItem = currentLocal.find {
                        it.id == remote.id || it.url.substringAfterLast("/") == remoteFileName
                    }

                    if (existingLocalItem == null) {
                        bgCacheManager.saveToLocalList(remote)
                        hasChanged = true
                    } else if (existingLocalItem.id.startsWith("temp_") || existingLocalItem.id != remote.id) {
                        bgCacheManager.saveToLocalList(remote)
                        hasChanged = true
                    }
                }

                // --- 2. 移除云端已删除的本地项 (Sync Deleted Items) ---
                val remoteIds = remotes.map { it.id }.toSet()
                // Uses the snapshot taken before step 1; any non-temp local id missing remotely is
                // removed by its url, while temp_ entries are always kept.
                for (local in currentLocal) {
                    if (!local.id.startsWith("temp_") && !remoteIds.contains(local.id)) {
                        bgCacheManager.removeFromLocalListByPath(local.url)
                        hasChanged = true
                    }
                }

                // --- 3. 只要有增删改，重绘 UI ---
                if (hasChanged) {
                    // The reload uses firstTime true, so the sync runs again, and reloading stops
                    // once a pass finds nothing to change.
                    fetchData()
                }
            }
        }
    }

    private fun setupLottie() {
    }

    /**
     * The list is hidden with alpha 0 rather than visibility, so it stays laid out behind the
     * placeholder.
     */
    fun showLoading() {
        // 使用动画或者硬设置，确保 loading 显示出来
        shimmerLayout.animate()
            .alpha(1f)
            .setDuration(250)
            .start()
        shimmerLayout.visibility = View.VISIBLE
        shimmerLayout.startShimmer()
        setupLottie()
        // 隐藏真实列表
        recyclerView.alpha = 0f
    }
    fun setUploadLifecycleEndListener(listener: (() -> Unit)?) {
        uploadLifecycleEndListener = listener
    }
    /**
     * The shimmer becomes GONE only in the end action of its 250 ms fade, while the list fades in
     * over the same duration.
     */
    fun hideLoading() {
        shimmerLayout.stopShimmer()

        shimmerLayout.animate()
            .alpha(0f)
            .setDuration(250)
            .withEndAction {
                shimmerLayout.visibility = View.GONE
            }
            .start()

        recyclerView.animate()
            .alpha(1f)
            .setDuration(250)
            .start()
    }
    // 根据条目数量计算列表高度
    private fun updateLayoutHeight() {


        // 1. 基础数据计算
        val totalItems = fullDataList.size
        // With an empty list the previous height, padding and scroll setup stay as they were.
        if (totalItems == 0) return

        val spanCount = 3
        // Ceiling division, for example 10 items give (10 + 2) / 3 = 4 rows, so the height is 4 ×
        // (xm72 + xm3) + xm40.
        val rows = (totalItems + spanCount - 1) / spanCount

        // 2. 获取 item 的高度信息
        val itemHeight = context.resources.getDimension(R.dimen.xm72).toInt()
        val itemMargin = context.resources.getDimension(R.dimen.xm3).toInt()

        // 3. 计算 RecyclerView 的实际高度
        val rowHeight = itemHeight + itemMargin
        val bottomSafeGap = context.resources.getDimension(R.dimen.xm40).toInt()
        val targetRvHeight = (rowHeight * rows) + bottomSafeGap

        // 4. 强制设置 RecyclerView 的高度
        val params = recyclerView.layoutParams
        // Layout params are reassigned only when the height differs, which avoids a relayout on
        // every reload.
        if (params.height != targetRvHeight) {
            params.height = targetRvHeight
            recyclerView.layoutParams = params
        }

        // 给 RecyclerView 添加底部 Padding，防止最后一行贴边
        recyclerView.setPadding(
            recyclerView.paddingLeft,
            recyclerView.paddingTop,
            recyclerView.paddingRight,
            bottomSafeGap
        )
        // With clipToPadding off, items draw into the bottom gap instead of being cut at the
        // padding.
        recyclerView.clipToPadding = false

        recyclerView.isNestedScrollingEnabled = false

        val scrollView = findViewById<MaxHeightNestedScrollView>(R.id.rootScrollView)

        // 行数不超过 4 时消耗触摸事件，外层 ScrollView 不滚动
        scrollView.setOnTouchListener { _, _ -> rows <= 4 }

        val canScroll = rows > 4
        scrollView.isVerticalScrollBarEnabled = canScroll
    }
    private fun clearPatternSelection() {
        patternsImgs.forEach { it.isSelected = false }
    }

    /**
     * Turns the repository callback into a suspend call; the error argument is ignored and resume
     * happens only while the continuation is still active.
     */
    suspend fun fetchBgPics(): List<WhiteboardBGPicModel>? = suspendCancellableCoroutine { cont ->
        whiteboardRepository.fetchWhiteboardBGPics { data, _ -> if (cont.isActive) cont.resume(data) }
    }

    /**
     * Same callback bridge for custom pictures of the given number.
     */
    private suspend fun fetchCustomPics(mz: String): List<CustomWhiteboardBGPicModel>? = suspendCancellableCoroutine { cont ->
        whiteboardRepository.fetchCustomWhiteboardBGPics(mz) { data, _ -> if (cont.isActive) cont.resume(data) }
    }

    fun handleItemClick(item: BgItem) {
        // A picture choice replaces any pattern, so the pattern highlights are cleared first; the
        // Add tile triggers no callback here.
        clearPatternSelection()
        when (item) {
            is BgItem.Normal -> backgroundSelectedPopupListener?.onPicItemClicked(item.model)
            is BgItem.Custom -> backgroundSelectedPopupListener?.onCustomPicClicked(item.model)
            else -> {}
        }
    }

    fun enterEditMode() {
        isEditMode = true
        tvManage.text = context.getString(R.string.popip_title03_comp)
        // Reloads without firstTime, so the grid drops the Add tile but no server sync runs.
        loadData()
    }

    private fun exitEditMode() {
        isEditMode = false
        tvManage.text = context.getString(R.string.popip_title02_manager)
        loadData()
    }

    /**
     * Local state changes first (cache, list, adapter, height, listener) and the server delete
     * follows; the server reply is only logged and never undoes the local removal.
     */
    fun deleteImage(item: BgItem.Custom) {

        // 先处理 latestUrl，再删除
        val isDeletingSelected = item.model.url.trim() == latestUrl?.trim()

        if (isDeletingSelected) {
            // 如果删除的是选中的背景，将其重置为空，表示不再使用自定义背景
            latestUrl = ""
        }

        // 从本地缓存移除
        bgCacheManager.removeFromLocalListByPath(item.model.url)

        // Removes every Custom entry with this url, duplicates included.
        fullDataList.removeAll { it is BgItem.Custom && it.model.url == item.model.url }
        adapter.setData(fullDataList, isEditMode , latestUrl)
        updateLayoutHeight()

        backgroundSelectedPopupListener?.onCustomPicDeleted(item.model)

        whiteboardRepository.deleteCustomWhiteboardBG(item.model.id) { success, _ ->
            if (success) {
                Log.i(TAG, "自定义背景图删除成功")
            }
        }
    }

    private fun initListener(){
        // 图案背景：控件 id 对应 WBBgType
        val imageViewList = listOf(
            R.id.imageItemOne to WBBgType.EMPTY_TYPE,
            R.id.imageItemTwo to WBBgType.DOT_TYPE,
            R.id.imageItemThree to WBBgType.HORIZONTAL_STRIPES_TYPE,
            R.id.imageItemFour to WBBgType.VERTICAL_STRIPES_TYPE,
            R.id.imageItemFive to WBBgType.GRIDLINE_DENSE_TYPE,
            R.id.imageItemSix to WBBgType.GRIDLINE_TYPE,
            R.id.imageItemSven to WBBgType.STAFF_TYPE,
            R.id.imageItemEight to WBBgType.TIANZHI_TYPE,         // 田字格
            R.id.imageItemNine to WBBgType.FOUR_LINE_THREE_GRID_TYPE, // 四线三格
            R.id.imageItemTen to WBBgType.CARTESIAN_PLANE_TYPE,   // 笛卡尔坐标系
            R.id.imageItemEleven to WBBgType.MIZI_BOX_GRID_TYPE,  // 米字盒
            R.id.imageItemTwelve to WBBgType.MIZI_GRID_TYPE       // 米字格
        )

        // Pattern views missing from the layout are skipped and never join patternsImgs.
        for ((id, type) in imageViewList) {
            val img = findViewById<ImageView>(id)
            if (img != null) {
                patternsImgs.add(img)
                img.setOnClickListener {
                    patternsImgs.forEach { it.isSelected = false }
                    img.isSelected = true
                    // Choosing a pattern clears the highlight URL and refreshes the adapter with
                    // "", so no picture stays highlighted.
                    latestUrl = ""
                    adapter.setData(fullDataList, isEditMode , "")
                    backgroundSelectedPopupListener?.onPatternItemClicked(type)
                }

                // A pattern is preselected only when the page background is not a bitmap
                // background.
                if (bgType != MSPageBgType.PATHBITMAP_BG && type == bgType) {
                    img.isSelected = true
                }
            }
        }

        // 纯色背景：控件 id 对应颜色值
        val colorItemList = listOf(
            R.id.colorItemOne to DefaultBgColors.DarkBgColor,
            R.id.colorItemTwo to DefaultBgColors.LightBgColor,
            R.id.colorItemThree to context.getColor(R.color.color00643C),
            R.id.colorItemFour to context.getColor(R.color.color204B78),
            R.id.colorItemFive to context.getColor(R.color.color000000)
        )

        for ((id, color) in colorItemList) {
            val item = findViewById<ColorItemView>(id)

            if (item != null) {
                colorItems.add(item)
                item.setOnClickListener {
                    colorItems.forEach { it.isSelected = false }
                    item.isSelected = true
                    backgroundSelectedPopupListener?.onColorItemClicked(color)

                }
                // A preset is highlighted only on an exact color match, including alpha.
                if (colorValue == color) {
                    item.isSelected = true
                }
            }
        }

        val item = findViewById<View>(R.id.colorItemWheel)
        if (item != null) {
            colorItems.add(item)

            item.setOnClickListener {
                showColorWheelPopup(item)
            }
            // 仅当选中的颜色不在预设列表中时才高亮 wheel 本身
            val isPresetColor = colorItemList.any { (_, presetColor) -> presetColor == colorValue }

            if (!isPresetColor) {
                item.isSelected = true
            }
        }
    }

    /**
     * The wheel popup is anchored to rootScrollView when present and shifted by xm10, and a chosen
     * color highlights the wheel and is reported like a preset color.
     */
    private fun showColorWheelPopup(attachView: View) {
        val colorWheelPopup = ColorWheelPopup(context)

        colorWheelPopup.setOnColorSelectedListener(object : OnColorSelectedListener {
            override fun onColorSelected(color: Int) {
                colorItems.forEach { it.isSelected = false }
                attachView.isSelected = true

                // 颜色通过回调传出
                backgroundSelectedPopupListener?.onColorItemClicked(color)
            }
        })

        val popupAttachView = findViewById<View>(R.id.rootScrollView) ?: attachView

        XPopup.Builder(context)
            .offsetX(context.resources.getDimension(R.dimen.xm10).toInt())
            .atView(popupAttachView)
            .asCustom(colorWheelPopup)
            .show()
    }

    override fun onDestroy() {
        // The upload-end listener runs at most once, because it is cleared right after the call.
        uploadLifecycleEndListener?.invoke()
        uploadLifecycleEndListener = null
        super.onDestroy()
        // Cancelling the scope drops any pending fetchData delay.
        scope.cancel()
    }

    override fun getPopupWidth(): Int = context.resources.getDimension(R.dimen.xm442).toInt()
    /**
     * Counts a fixed 7 system pictures plus the cached custom ones plus Add outside edit mode; for
     * example 8 items give 3 rows and xm680, while 10 items give 4 rows and xm760.
     */
    override fun getPopupHeight(): Int {
        val spanCount = 3
        val normalCount = 7
        val customCount = bgCacheManager.getLocalCustomList().size
        val totalCount = normalCount + customCount + (if (!isEditMode) 1 else 0)
        return if (ceil(totalCount.toDouble() / spanCount).toInt() <= 3) context.resources.getDimension(R.dimen.xm680).toInt()
        else context.resources.getDimension(R.dimen.xm760).toInt()
    }

    /**
     * Every callback is null-safe, so events before this call are dropped.
     */
    fun setBackgroundSelectedPopupListener(delegate: BackgroundSelectedPopupListener) {
        backgroundSelectedPopupListener = delegate
    }
}
