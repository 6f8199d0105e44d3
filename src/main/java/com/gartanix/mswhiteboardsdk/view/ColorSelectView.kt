/*
 * A single-choice color palette: nine swatches plus a wheel entry, with the selection shown
 * through each view's selected flag. Clicks are filtered by the lock rule, marked as selected,
 * then reported to the delegate. Swatch colors are rebuilt from the theme's first color plus fixed
 * constants and the shared palette alpha. Color lookups always compare RGB only, so alpha never
 * affects which swatch matches. The swatch colors are applied only by setDarkMode and
 * setPaletteAlpha, so one of them should run before setColor or setLockedColor relies on the item
 * colors.
 */
package com.gartanix.mswhiteboardsdk.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.gartanix.mswhiteboardsdk.databinding.ViewColorSelectBinding

/**
 * ColorSelectView
 *
 * 颜色选择视图组件，提供一组预设颜色选项供用户选择，选中状态由目标 View 的 selected 驱动。
 *
 * 功能特性：
 * - 包含 9种预设颜色 + 1个彩色调色板
 * - 支持光暗主题切换
 * - 基于selected状态的视觉反馈
 * - 选项互斥（单选模式）
 * - 点击回调通知
 * - 可编程设置选中颜色
 * - 支持颜色透明度调节
 * - 支持颜色锁定（锁定后只允许选择单个颜色）
 *
 * 使用方式：
 * ```xml
 * <com.gartanix.mswhiteboardsdk.view.ColorSelectView
 *     android:id="@+id/color_select"
 *     android:layout_width="match_parent"
 *     android:layout_height="wrap_content" />
 * ```
 *
 * ```kotlin
 * val colorSelect = findViewById<ColorSelectView>(R.id.color_select)
 * colorSelect.setDelegate(object : ColorItemClickListner {
 *     override fun onColorItemClicked(color: Int) {
 *         // 处理颜色选择事件
 *     }
 *     override fun onColorWheelClicked() {
 *         // 处理调色板点击事件
 *     }
 * })
 * colorSelect.setDarkMode(false) // 设置光色主题
 * colorSelect.setColor(Color.RED) // 设置选中颜色
 * ```
 * @see ColorItemClickListner 颜色选择事件监听接口
 */
class ColorSelectView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val binding = ViewColorSelectBinding.inflate(LayoutInflater.from(context), this, true)
    private var isDarkMode: Boolean = false
    /**
     * Holds the ten items in layout order; the wheel is last. Lookups, clearing and enable state
     * all walk this list.
     */
    private var colorItems = arrayListOf<View>()
    private var delegate: ColorItemClickListner? = null

    /**
     * When null, every item can be picked. When set, only the item that findViewByColor returns
     * for it stays enabled and accepts clicks.
     */
    private var lockedColor: Int? = null
    private var colorWheel = 1

    /**
     * Alpha applied to every swatch's displayed color. It ranges from 0 to 0xFF and is never part
     * of a reported or compared color.
     */
    private var paletteAlpha = 0xFF
    /**
     * Base color for the first swatch. setDarkMode switches it between the two first-color
     * constants.
     */
    private var firstPaletteColor = Color.WHITE

    init {
        colorItems = arrayListOf(
            binding.colorItemOne,
            binding.colorItemTwo,
            binding.colorItemThree,
            binding.colorItemFour,
            binding.colorItemFive,
            binding.colorItemSix,
            binding.colorItemSeven,
            binding.colorItemEight,
            binding.colorItemNine,
            binding.colorItemWheel
        )
        initialClickListener()
    }

    /**
     * 设置颜色选择事件监听器
     *
     * @param delegate ColorItemClickListner 颜色选择事件监听接口
     */
    fun setDelegate(delegate: ColorItemClickListner?) {
        this.delegate = delegate
    }

    /**
     * 设置视图的光暗主题模式
     *
     * @param isDarkMode true 表示暗色主题，false 表示光色主题
     */
    fun setDarkMode(isDarkMode: Boolean) {
        this.isDarkMode = isDarkMode
        firstPaletteColor =
            if (isDarkMode) ColorConstants.colorTypeOne else ColorConstants.colorTypeOne_black
        refreshPaletteColors()
        updateColorEnabledState()
    }

    /**
     * 根据颜色值设置当前选中的 Tab
     *
     * @param color 颜色值，如果找不到匹配的颜色则选中调色板
     */
    fun setColor(color: Int) {
        // An unmatched color falls back to the wheel. For example, 0x80RRGGBB is compared as
        // 0xFFRRGGBB against each swatch, and if none matches, the wheel becomes selected.
        val targetView = findViewByColor(color) ?: binding.colorItemWheel
        handleSelection(targetView)
    }

    /**
     * 清除所有选择状态
     */
    fun clearSelection() {
        clearStrokeItemSelectedState()
    }

    /**
     * 设置调色板色块透明度。透明度只影响色板显示，颜色回调保持不透明RGB。
     *
     * @param alpha 0~255。
     */
    fun setPaletteAlpha(alpha: Int) {
        // Out-of-range input is clamped, so 300 becomes 255 and -5 becomes 0. The enable state is
        // refreshed afterwards so locked-out items keep their dimmed alpha.
        paletteAlpha = alpha.coerceIn(0, 0xFF)
        refreshPaletteColors()
        updateColorEnabledState()
    }

    /**
     * 锁定指定颜色。传入非空颜色后，颜色面板只允许选择该颜色；传入 null 恢复全部可选。
     *
     * @param color 需要锁定的颜色，传 null 解除锁定。
     */
    fun setLockedColor(color: Int?) {
        lockedColor = color
        updateColorEnabledState()
        // Enable states are updated before selecting, and the locked color is then selected even
        // if the swatch was disabled, because setColor skips the click filter.
        color?.let { setColor(it) }
    }

    /**
     * 清除所有颜色图标的选中状态
     */
    private fun clearStrokeItemSelectedState() {
        colorItems.forEach {
            it.isSelected = false
        }
    }


    /**
     * 初始化所有颜色项的点击事件监听器。
     *
     */
    private fun initialClickListener() {
        colorItems.forEach {
            it.setOnClickListener { view ->
                if (!isViewSelectable(view)) return@setOnClickListener
                handleSelection(view)
                handlePressed(view)
            }
        }
    }

    /**
     * 处理颜色项点击事件，根据不同的视图触发相应的回调方法
     *
     * @param selectedView 被点击的视图
     */
    private fun handlePressed(selectedView: View) {
        if (selectedView == binding.colorItemOne) {
            // The swatch color may carry the palette alpha, so it is stripped here to report only
            // the opaque RGB.
            delegate?.onColorItemClicked(toOpaqueColor(binding.colorItemOne.getColor()))
        } else if (selectedView == binding.colorItemTwo) {
            delegate?.onColorItemClicked(toOpaqueColor(binding.colorItemTwo.getColor()))
        } else if (selectedView == binding.colorItemThree) {
            delegate?.onColorItemClicked(toOpaqueColor(binding.colorItemThree.getColor()))
        } else if (selectedView == binding.colorItemFour) {
            delegate?.onColorItemClicked(toOpaqueColor(binding.colorItemFour.getColor()))
        } else if (selectedView == binding.colorItemFive) {
            delegate?.onColorItemClicked(toOpaqueColor(binding.colorItemFive.getColor()))
        } else if (selectedView == binding.colorItemSix) {
            delegate?.onColorItemClicked(toOpaqueColor(binding.colorItemSix.getColor()))
        } else if (selectedView == binding.colorItemSeven) {
            delegate?.onColorItemClicked(toOpaqueColor(binding.colorItemSeven.getColor()))
        } else if (selectedView == binding.colorItemEight) {
            delegate?.onColorItemClicked(toOpaqueColor(binding.colorItemEight.getColor()))
        } else if (selectedView == binding.colorItemNine) {
            delegate?.onColorItemClicked(toOpaqueColor(binding.colorItemNine.getColor()))
        } else if (selectedView == binding.colorItemWheel) {
            delegate?.onColorWheelClicked()
        }
    }

    /**
     * 处理颜色项的选中状态变化。
     *
     * @param selectedView 被选中的视图
     */
    private fun handleSelection(selectedView: View) {
        // Only palette items clear the others first. That keeps exactly one of the ten selected.
        if (colorItems.contains(selectedView)) {
            clearStrokeItemSelectedState()
        }
        selectedView.isSelected = true
    }

    /**
     * 判断颜色项是否可选。未锁定时全部可选；锁定后只允许锁定颜色对应的色块被选中。
     *
     * @param view 颜色面板中的色块视图。
     * @return true 表示可以响应点击，false 表示当前只允许使用其他已锁定颜色。
     */
    private fun isViewSelectable(view: View): Boolean {
        val locked = lockedColor ?: return true
        // The clicked view must be the very view that the locked color maps to; any other item is
        // rejected.
        return view == findViewByColor(locked)
    }

    /**
     * 更新所有色块的可点击和置灰状态。
     */
    private fun updateColorEnabledState() {
        // If there is no lock, lockedView is null and every item is enabled at full opacity.
        // Otherwise only the matching item stays at 1f and the rest drop to 0.35f.
        val lockedView = lockedColor?.let { findViewByColor(it) }
        colorItems.forEach { view ->
            val enabled = lockedView == null || view == lockedView
            view.isEnabled = enabled
            view.isClickable = enabled
            view.alpha = if (enabled) 1f else 0.35f
        }
    }

    /**
     * 根据颜色值查找对应的视图
     *
     * @param color 颜色值，如果匹配不到则返回 null
     * @return 匹配的颜色项视图，如果未找到则返回 null
     */
    private fun findViewByColor(color: Int): View? {
        val opaqueColor = toOpaqueColor(color)
        return when (opaqueColor) {
            // Both theme variants of the first color map to the first swatch, so a color chosen
            // under either theme still selects it after the theme changes.
            toOpaqueColor(ColorConstants.colorTypeOne),
            toOpaqueColor(ColorConstants.colorTypeOne_black) -> {
                binding.colorItemOne
            }

            else -> {
                // Only ColorItemView items are compared, and the first RGB match in list order
                // wins.
                colorItems.firstOrNull {
                    it is ColorItemView && toOpaqueColor(it.getColor()) == opaqueColor
                }
            }
        }
    }

    /**
     * Item one takes the theme-dependent first color; items two to nine take fixed constants. All
     * of them get the current paletteAlpha.
     */
    private fun refreshPaletteColors() {
        binding.colorItemOne.setColor(withPaletteAlpha(firstPaletteColor))
        binding.colorItemTwo.setColor(withPaletteAlpha(ColorConstants.colorTypeTwo))
        binding.colorItemThree.setColor(withPaletteAlpha(ColorConstants.colorTypeThree))
        binding.colorItemFour.setColor(withPaletteAlpha(ColorConstants.colorTypeFour))
        binding.colorItemFive.setColor(withPaletteAlpha(ColorConstants.colorTypeFive))
        binding.colorItemSix.setColor(withPaletteAlpha(ColorConstants.colorTypeSix))
        binding.colorItemSeven.setColor(withPaletteAlpha(ColorConstants.colorTypeSeven))
        binding.colorItemEight.setColor(withPaletteAlpha(ColorConstants.colorTypeEight))
        binding.colorItemNine.setColor(withPaletteAlpha(ColorConstants.colorTypeNine))
    }

    /**
     * Keeps RGB and replaces alpha. For example, with paletteAlpha 0x80, 0xFF112233 becomes
     * 0x80112233.
     */
    private fun withPaletteAlpha(color: Int): Int = Color.argb(
        paletteAlpha,
        Color.red(color),
        Color.green(color),
        Color.blue(color)
    )

    /**
     * 统一忽略颜色Alpha位再比较。
     */
    private fun toOpaqueColor(color: Int): Int = Color.rgb(
        Color.red(color),
        Color.green(color),
        Color.blue(color)
    )

}
