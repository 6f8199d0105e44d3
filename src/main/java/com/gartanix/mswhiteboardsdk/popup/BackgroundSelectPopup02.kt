/*
 * Shows a popup for choosing a page background from three groups: ten fixed pattern views in the
 * layout, four color swatches, and a grid of picture previews fetched through
 * WhiteboardRepository. onCreate first wires the patterns and colors, then finds the grid and
 * starts the fetch, whose result rebuilds the grid. Patterns and pictures share one selection
 * group across patternsImgs and dynamicImages, while colors keep a separate group in colorItems.
 * Each pick is forwarded to the listener given to setBackgroundSelectedPopupListener. The
 * constructor values decide which items start out selected, and dismissing the popup cancels any
 * pending fetch.
 */
package com.gartanix.mswhiteboardsdk.popup

import android.content.Context
import android.util.Log
import android.widget.GridLayout
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.gartanix.mswbframework.bg.DefaultBgColors
import com.gartanix.mswbframework.bg.WBBgType
import com.gartanix.mswbframework.page.MSPageBgType
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.api.WhiteboardBGPicModel
import com.gartanix.mswhiteboardsdk.api.WhiteboardRepository
import com.gartanix.mswhiteboardsdk.base.BaseBubbleAttachPopupView
import com.gartanix.mswhiteboardsdk.view.ColorItemView

/**
 * colorValue and bgType describe the current page and are used only to preselect items;
 * downloadPicImgUrl is compared with each picture's originalUrl, and only when bgType is
 * PATHBITMAP_BG.
 */
class BackgroundSelectPopup02(
    context: Context,
    private val colorValue: Int,
    private val bgType: Int,
    val downloadPicImgUrl: String
) : BaseBubbleAttachPopupView(context) {
    private val TAG = "BackgroundSelectPopup02"
    private lateinit var gridLayout: GridLayout
    /**
     * The fixed pattern views from the layout; they share one selection group with dynamicImages.
     */
    private val patternsImgs: MutableList<ImageView> = mutableListOf()
    private val colorItems: MutableList<ColorItemView> = mutableListOf()
    private val dynamicImages: MutableList<ImageView> = mutableListOf()
    private var backgroundSelectedPopupListener: BackgroundSelectedPopupListener? = null
    private val whiteboardRepository = WhiteboardRepository()
    private val isLocalMode = true

    fun setBackgroundSelectedPopupListener(delegate: BackgroundSelectedPopupListener) {
        backgroundSelectedPopupListener = delegate
    }

    override fun onCreate() {
        super.onCreate()
        initListener()

        // gridLayout must be assigned before loadData, because updateGridLayout reads it; an
        // unassigned lateinit would throw.
        gridLayout = findViewById(R.id.dynamicGridLayout)
        loadData()
    }

    override fun getImplLayoutId(): Int {
        return R.layout.popup_backgroundselect02
    }

    private fun loadData() {
        Log.i(TAG, "loadData")
        // 使用回调处理数据
        whiteboardRepository.fetchWhiteboardBGPics { backgroundPictures, errorMessage ->
            if (backgroundPictures != null) {
                Log.i(TAG, "背景图数据：${backgroundPictures}")
                // Only a non-null list rebuilds the grid; on failure the grid is left as it was
                // and the message is logged.
                updateGridLayout(backgroundPictures)
            } else {
                Log.e(TAG, "错误信息：${errorMessage}")
            }
        }
    }

    // 更新GridLayout中的ImageView
    private fun updateGridLayout(bgList: List<WhiteboardBGPicModel>) {
        // Clears the views of any earlier build, so a second result replaces the grid rather than
        // appending to it.
        gridLayout.removeAllViews()
        bgList.forEach { bgPic ->
            val imageView = ImageView(context).apply {
                layoutParams = GridLayout.LayoutParams().apply {
                    width = resources.getDimensionPixelSize(R.dimen.xm128) // Fixed width
                    height = resources.getDimensionPixelSize(R.dimen.xm72) // Fixed height
                    setMargins(
                        resources.getDimensionPixelSize(R.dimen.xm3),
                        resources.getDimensionPixelSize(R.dimen.xm3),
                        resources.getDimensionPixelSize(R.dimen.xm3),
                        resources.getDimensionPixelSize(R.dimen.xm3)
                    )
                }
                // The xm2 padding insets the image, so the background resource set below shows as
                // a frame around it.
                val borderWidth = context.resources.getDimension(R.dimen.xm2).toInt()
                setPadding(borderWidth, borderWidth, borderWidth, borderWidth)
                // Load the preview image
                Glide.with(context)
                    .load(bgPic.previewUrl)
                    .into(this)
                // A second tap on the selected item does nothing; otherwise every pattern and
                // picture is deselected before this one is marked, and the color selection is left
                // alone.
                setOnClickListener {
                    if (this.isSelected) {
                        return@setOnClickListener
                    }
                    patternsImgs.forEach {
                        it.isSelected = false
                    }
                    dynamicImages.forEach {
                        it.isSelected = false
                    }
                    this.isSelected = true
                    Log.i(TAG, "Selected Model: ${bgPic}")
                    backgroundSelectedPopupListener?.onPicItemClicked(bgPic)
                }
                setBackgroundResource(R.drawable.item_view_rect_border)
            }
            gridLayout.addView(imageView)
            // 调整为填充模式
            imageView.scaleType = ImageView.ScaleType.FIT_XY
            imageView.isSelected = false
            dynamicImages.add(imageView)

            // 回显背景图
            if (bgType == MSPageBgType.PATHBITMAP_BG && downloadPicImgUrl == bgPic.originalUrl) {
                imageView.isSelected = true
            }
        }
    }

    /**
     * Binds the pattern and color views, gives each a click handler, and marks the ones matching
     * the current page.
     */
    private fun initListener() {
        // Corresponding model for each image
        val imageViewList = mutableListOf(
            R.id.imageItemOne to WBBgType.EMPTY_TYPE,
            R.id.imageItemTwo to WBBgType.DOT_TYPE,
            R.id.imageItemThree to WBBgType.HORIZONTAL_STRIPES_TYPE,
            R.id.imageItemFour to WBBgType.VERTICAL_STRIPES_TYPE,
            R.id.imageItemFive to WBBgType.GRIDLINE_DENSE_TYPE,
            R.id.imageItemSix to WBBgType.GRIDLINE_TYPE,
            R.id.imageItemSven to WBBgType.STAFF_TYPE,
            R.id.imageItemEight to WBBgType.TIANZHI_TYPE,
            R.id.imageItemNine to WBBgType.FOUR_LINE_THREE_GRID_TYPE,
            R.id.imageItemTen to WBBgType.CARTESIAN_PLANE_TYPE
        )

        for ((imageViewId, bgType) in imageViewList) {
            val imageView = findViewById<ImageView>(imageViewId)
            // An id with no view in the inflated layout is skipped, and the entry is never added
            // to patternsImgs.
            imageView ?: continue
            imageView.setOnClickListener {
                if (imageView.isSelected) {
                    return@setOnClickListener
                }
                patternsImgs.forEach {
                    it.isSelected = false
                }
                dynamicImages.forEach {
                    it.isSelected = false
                }
                imageView.isSelected = true
                backgroundSelectedPopupListener?.onPatternItemClicked(bgType)
            }
            imageView.isSelected = false
            patternsImgs.add(imageView)
            // 回显背景图
            if (this.bgType != MSPageBgType.PATHBITMAP_BG && bgType == this.bgType) {
                imageView.isSelected = true
            }
        }

        // Two default colors from DefaultBgColors and two from the app's color resources.
        var colorValueList = listOf(
            Pair(R.id.colorItemOne, DefaultBgColors.DarkBgColor),
            Pair(R.id.colorItemTwo, DefaultBgColors.LightBgColor),
            Pair(R.id.colorItemThree, context.getColor(R.color.color00643C)),
            Pair(R.id.colorItemFour, context.getColor(R.color.color463D39))
        )

        for ((colorItemId, colorValue) in colorValueList) {
            val colorItemView = findViewById<ColorItemView>(colorItemId)
            colorItemView.setOnClickListener {
                if (colorItemView.isSelected) {
                    return@setOnClickListener
                }
                colorItems.forEach {
                    it.isSelected = false
                }
                colorItemView.isSelected = true
                Log.i(TAG, "Selected color: ${colorValue}")
                backgroundSelectedPopupListener?.onColorItemClicked(colorValue)
            }
            colorItemView.isSelected = false
            colorItems.add(colorItemView)
            // 回显背景颜色
            if (this.colorValue == colorValue) {
                colorItemView.isSelected = true
            }
        }

    }

    override fun getPopupWidth(): Int {
        return context.resources.getDimension(R.dimen.xm442).toInt()
    }

    override fun getPopupHeight(): Int {
        return context.resources.getDimension(R.dimen.xm668).toInt()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "onDestroy")
    }

    override fun onDismiss() {
        super.onDismiss()
        Log.i(TAG, "onDismiss")
        // 取消可能正在进行的请求
        whiteboardRepository.cancelRequest()
        popuplistener?.onPopupDismissed()
    }
}
