/*
 * Runs a centered calibration popup where touches on a PenTouchSenseView set a threshold for the
 * selected tab (thin pen, thick pen or palm eraser). Each tab has three values: the current one
 * shown in its tab, a saved baseline and an initial value used by reset. A touch writes into the
 * current value, then comparing it with the baseline decides whether changes are pending, and that
 * alone enables Save. Switching tabs, closing or calling dismiss() while changes are pending is
 * deferred behind an unsaved-changes popup that either rolls back to the baseline or saves, then
 * carries out the deferred action. onCreate binds views, scales the layout by 600/900 and then
 * renders.
 */
package com.gartanix.mswhiteboardsdk.dialog

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.CenterPopupView
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.popup.DialogListener
import com.gartanix.mswhiteboardsdk.view.PenTouchSenseView
import java.util.Locale
import kotlin.math.abs

/**
 * 批注笔刷校准弹窗
 */
class PenCalibrationDialog(context: Context) : CenterPopupView(context) {

    /**
     * 阈值类型
     */
    enum class ThresholdType {
        /**
         * Each constant maps one to one onto a PenTouchSenseView.InteractionMode in refreshUI, and
         * selects which of the three current values touch input overwrites.
         */
        THIN_PEN,
        THICK_PEN,
        PALM_ERASER
    }

    /**
     * Current values shown in the tab labels; they may hold unsaved edits and are only ordered and
     * clamped when saved or set from outside.
     */
    private var thinValue = 0.00f
    private var thickValue = 0.00f
    private var palmValue = 0.00f

    private lateinit var backView: TextView
    private lateinit var closeView: ImageView
    private lateinit var thinTabView: TextView
    private lateinit var thickTabView: TextView
    private lateinit var palmTabView: TextView
    private lateinit var tipsView: TextView
    private lateinit var drawAreaView: PenTouchSenseView
    private lateinit var resetBtnView: TextView
    private lateinit var saveBtnView: TextView

    /**
     * Tab whose value touch input writes; the dialog always opens on the thin pen.
     */
    private var selectedType: ThresholdType = ThresholdType.THIN_PEN
    private var onResetClick: (() -> Unit)? = null
    private var onSaveClick: ((Float, Float, Float) -> Unit)? = null

    // 用于统一尺寸/间距/字号缩放。
    private val dialogScale = 600f / 900f

    /** 三类笔型的初始值（重置时使用） */
    private var initialThinValue = 0.00f
    private var initialThickValue = 0.00f
    private var initialPalmValue = 0.00f

    /** 已保存值（保存/丢弃后回滚基线） */
    private var savedThinValue = 0.00f
    private var savedThickValue = 0.00f
    private var savedPalmValue = 0.00f

    /** 是否有未保存改动 */
    private var hasPendingChanges = false
    /**
     * Notified from onDismiss after the popup's own dismiss handling has run.
     */
    private var dismissDelegate: DialogListener? = null

    /**
     * Non-null while the unsaved-changes popup is open, so a second request cannot stack another
     * one; its dismiss listener clears it.
     */
    private var unsavedDialog: PenCalibrationUnsavedDialog? = null

    /** 是否跳过未保存检查直接关闭 */
    private var isForceDismiss = false

    /**
     * 操作处理流程
     */
    private sealed class PendingAction {
        /**
         * Action held back until the user picks Discard or Save in the unsaved-changes popup.
         */
        object CloseDialog : PendingAction()
        data class SwitchTab(val target: ThresholdType) : PendingAction()
    }

    /**
     * 弹窗布局
     */
    override fun getImplLayoutId(): Int = R.layout.dialog_pen_calibration

    /**
     * Views must be looked up before bindListeners and scaleLayoutForDialog, which use the
     * lateinit fields; refreshUI runs last so the tabs show values passed in before the popup was
     * created.
     */
    override fun onCreate() {
        super.onCreate()
        backView = findViewById(R.id.tv_back)
        thinTabView = findViewById(R.id.tab_thin_pen)
        thickTabView = findViewById(R.id.tab_thick_pen)
        palmTabView = findViewById(R.id.tab_palm_eraser)
        drawAreaView = findViewById(R.id.pen_sense_view)
        tipsView = findViewById(R.id.tv_tips)
        closeView = findViewById(R.id.iv_close)
        resetBtnView = findViewById(R.id.btn_reset)
        saveBtnView = findViewById(R.id.btn_save)

        bindListeners()
        scaleLayoutForDialog()

        // The back view is hidden, though its click listener stays bound.
        backView.visibility = View.GONE

        refreshUI()
    }

    /**
     * Example: if xm980 resolves to 980 px, the width is 980 × 600 / 900 = 653.33, truncated to
     * 653.
     */
    override fun getPopupWidth(): Int {
        // 弹窗尺寸：用 XML 的原始宽度缩放。
        return (context.resources.getDimension(R.dimen.xm980) * dialogScale).toInt()
    }

    override fun getPopupHeight(): Int {
        // 弹窗尺寸：用 XML 的原始高度缩放。
        return (context.resources.getDimension(R.dimen.xm860) * dialogScale).toInt()
    }

    override fun onDismiss() {
        super.onDismiss()
        dismissDelegate?.onPopupDismissed()
    }

    /**
     * 设置弹窗代理
     *
     * @param delegate 代理
     */
    fun setDelegate(delegate: DialogListener) {
        dismissDelegate = delegate
    }

    /**
     * 设置重置按钮回调
     *
     * @param listener 监听器
     */
    fun setOnResetClickListener(listener: (() -> Unit)?) {
        onResetClick = listener
    }

    /**
     * 设置保存按钮回调
     *
     * @param listener 监听器
     */
    fun setOnSaveClickListener(listener: ((Float, Float, Float) -> Unit)?) {
        onSaveClick = listener
    }

    /**
     * 设置三类笔型初始值
     *
     * @param thin 细笔阈值
     * @param thick 粗笔阈值
     * @param palm 手掌擦阈值
     */
    fun setInitialThresholdValues(thin: Float, thick: Float, palm: Float) {
        initialThinValue = thin
        initialThickValue = thick
        initialPalmValue = palm
    }

    /**
     * 设置三类笔型当前值，同时作为已保存基线。
     * @param thin 细笔阈值
     * @param thick 粗笔阈值
     * @param palm 手掌擦阈值
     */
    fun setThresholdValues(thin: Float, thick: Float, palm: Float) {
        // Values are ordered before use, e.g. (0, 0, 0) becomes (0.01, 0.02, 0.03), and they also
        // become the saved baseline, so nothing is pending afterward.
        val values = sanitizeThresholds(thin, thick, palm)
        thinValue = values.first
        thickValue = values.second
        palmValue = values.third
        savedThinValue = thinValue
        savedThickValue = thickValue
        savedPalmValue = palmValue
        hasPendingChanges = false
        // May run before onCreate; in that case only the fields are stored, and onCreate's
        // refreshUI displays them later.
        if (::thinTabView.isInitialized) {
            refreshTabText()
            refreshSaveButtonState()
        }
    }

    /**
     * 绑定交互事件
     */
    private fun bindListeners() {
        // 返回按钮：校准页面不展示
        backView.setOnClickListener { tryCloseDialog() }
        closeView.setOnClickListener { tryCloseDialog() }

        // 类型切换
        thinTabView.setOnClickListener { trySwitchTab(ThresholdType.THIN_PEN) }
        thickTabView.setOnClickListener { trySwitchTab(ThresholdType.THICK_PEN) }
        palmTabView.setOnClickListener { trySwitchTab(ThresholdType.PALM_ERASER) }

        // 触摸面积回调：写入当前阈值并刷新 Tab 文案
        drawAreaView.setOnTouchMajorListener { value ->
            updateSelectedThreshold(value)
            // Pending state is computed after the value is written, so Save turns on as soon as
            // the touched value leaves the baseline.
            updatePendingState()
            refreshTabText()
            refreshSaveButtonState()
        }

        // 重置
        resetBtnView.setOnClickListener {
            // Reset compares the initial values with the saved baseline, so it can enable Save;
            // onResetClick fires after the values change.
            drawAreaView.clearDrawPath()
            // 重置：三笔刷均改为初始值
            revertAllToInitialValues()
            onResetClick?.invoke()
        }

        // 保存
        saveBtnView.setOnClickListener {
            // Ignores clicks whenever nothing is pending, matching the enabled state kept by
            // refreshSaveButtonState.
            if (!saveBtnView.isEnabled) return@setOnClickListener
            commitValuesBySave()
        }
    }

    /**
     * 刷新页面基础状态
     */
    private fun refreshUI() {
        val isThin = selectedType == ThresholdType.THIN_PEN
        val isThick = selectedType == ThresholdType.THICK_PEN
        val isPalm = selectedType == ThresholdType.PALM_ERASER

        thinTabView.isSelected = isThin
        thickTabView.isSelected = isThick
        palmTabView.isSelected = isPalm
        drawAreaView.setInteractionMode(
            when (selectedType) {
                ThresholdType.THIN_PEN -> PenTouchSenseView.InteractionMode.THIN_PEN
                ThresholdType.THICK_PEN -> PenTouchSenseView.InteractionMode.THICK_PEN
                ThresholdType.PALM_ERASER -> PenTouchSenseView.InteractionMode.PALM_ERASER
            }
        )
        refreshTabText()
        refreshTipsText()
        refreshSaveButtonState()
    }

    /**
     * 刷新 Tab 文字
     */
    private fun refreshTabText() {
        // Tab 文案：显示当前阈值。
        thinTabView.text = context.getString(R.string.dialog_pen_calibration_tab_thin, formatValue(thinValue))
        thickTabView.text = context.getString(R.string.dialog_pen_calibration_tab_thick, formatValue(thickValue))
        palmTabView.text = context.getString(R.string.dialog_pen_calibration_tab_palm, formatValue(palmValue))
    }

    /**
     * 刷新保存按钮状态
     */
    private fun refreshSaveButtonState() {
        // Save is enabled exactly when hasPendingChanges is true.
        saveBtnView.isEnabled = hasPendingChanges
    }

    /**
     * 刷新提示文字
     */
    private fun refreshTipsText() {
        val tips = when (selectedType) {
            ThresholdType.THIN_PEN -> context.getString(R.string.dialog_pen_calibration_tips_thin)
            ThresholdType.THICK_PEN -> context.getString(R.string.dialog_pen_calibration_tips_thick)
            ThresholdType.PALM_ERASER -> context.getString(R.string.dialog_pen_calibration_tips_palm)
        }
        tipsView.text = tips
    }

    /**
     * 更新当前笔型的接触点阈值
     *
     * @param value 当前接触点阈值
     */
    private fun updateSelectedThreshold(value: Float) {
        // Stores the raw touch value without clamping; ordering is applied only in
        // commitValuesBySave.
        when (selectedType) {
            ThresholdType.THIN_PEN -> thinValue = value
            ThresholdType.THICK_PEN -> thickValue = value
            ThresholdType.PALM_ERASER -> palmValue = value
        }
    }

    /**
     * 切页前检查未保存改动
     *
     * @param target 目标笔型
     */
    private fun trySwitchTab(target: ThresholdType) {
        // Re-selecting the current tab does nothing; with nothing pending the switch is immediate,
        // otherwise it waits for the user's choice.
        if (target == selectedType) return
        if (!hasPendingChanges) {
            applyTabSwitch(target)
            return
        }
        showUnsavedDialog(PendingAction.SwitchTab(target))
    }

    /**
     * 执行切页
     *
     * @param target 目标笔型
     */
    private fun applyTabSwitch(target: ThresholdType) {
        selectedType = target
        // Clears the previous tab's drawing so the new tab starts on an empty area.
        drawAreaView.clearDrawPath()
        refreshUI()
    }

    /**
     * 关闭前检查未保存改动
     */
    private fun tryCloseDialog() {
        if (!hasPendingChanges) {
            dismissDirectly()
            return
        }
        showUnsavedDialog(PendingAction.CloseDialog)
    }

    /**
     * 兜底拦截外部 dismiss
     */
    override fun dismiss() {
        // Any call to dismiss() with pending edits is turned into the unsaved-changes prompt; only
        // dismissDirectly, or a call made while isForceDismiss is set, closes right away.
        if (!isForceDismiss && hasPendingChanges) {
            showUnsavedDialog(PendingAction.CloseDialog)
            return
        }
        super.dismiss()
    }

    /**
     * 直接关闭弹窗
     */
    private fun dismissDirectly() {
        // The flag is raised only for the duration of super.dismiss(), so any re-entry into the
        // overridden dismiss during that call skips the prompt, and later calls are checked again.
        isForceDismiss = true
        super.dismiss()
        isForceDismiss = false
    }

    /**
     * 展示未保存改动弹窗
     *
     * @param action 待处理动作（切 Tab/关闭）
     */
    private fun showUnsavedDialog(action: PendingAction) {
        // While one prompt is open, further requests are dropped together with their actions.
        if (unsavedDialog != null) return
        val dialog = PenCalibrationUnsavedDialog(context)
        unsavedDialog = dialog
        dialog.setOnDiscardClickListener {
            // 丢弃：恢复到已保存值
            revertToSavedValues()
            when (action) {
                is PendingAction.SwitchTab -> applyTabSwitch(action.target)
                PendingAction.CloseDialog -> dismissDirectly()
            }
        }
        dialog.setOnSaveClickListener {
            // Saving first means the action always runs with nothing pending, so dismissDirectly
            // or a later switch won't prompt again.
            commitValuesBySave()
            when (action) {
                is PendingAction.SwitchTab -> applyTabSwitch(action.target)
                PendingAction.CloseDialog -> dismissDirectly()
            }
        }
        dialog.setOnDialogDismissListener {
            // Releasing the reference lets a later request open a new prompt.
            unsavedDialog = null
        }
        // Outside touches cannot close the prompt, so one of its two buttons decides the action.
        XPopup.Builder(context)
            .dismissOnTouchOutside(false)
            .asCustom(dialog)
            .show()
    }

    /** 保存：三笔刷当前值一起提交，再写入已保存基线 */
    private fun commitValuesBySave() {
        // Ordering is applied before the callback, e.g. thin 0.5, thick 0.4, palm 0.3 become 0.5,
        // 0.51, 0.52, and the tabs then show those adjusted numbers.
        val values = sanitizeThresholds(thinValue, thickValue, palmValue)
        thinValue = values.first
        thickValue = values.second
        palmValue = values.third

        onSaveClick?.invoke(thinValue, thickValue, palmValue)

        // The baseline is updated after onSaveClick runs, so the callback receives values that
        // already hold the thin < thick < palm order.
        savedThinValue = thinValue
        savedThickValue = thickValue
        savedPalmValue = palmValue
        hasPendingChanges = false
        refreshTabText()
        refreshSaveButtonState()
    }

    /**
     * 阈值关系兜底保护
     *
     * 兜底：限定最小值，并约束相对关系（细 < 粗 < 手掌）
     * @param thin 细笔阈值
     * @param thick 粗笔阈值
     * @param palm 手掌擦阈值
     * @return 处理后的阈值三元组
     */
    private fun sanitizeThresholds(thin: Float, thick: Float, palm: Float): Triple<Float, Float, Float> {
        val eps = 0.01f
        // Each value is floored at 0.01, then thick is raised above thin and palm above the
        // adjusted thick; e.g. (0.5, 0.4, 0.45) gives thick 0.51, and since 0.45 ≤ 0.51, palm
        // becomes 0.52.
        var safeThin = thin.coerceAtLeast(eps)
        var safeThick = thick.coerceAtLeast(eps)
        var safePalm = palm.coerceAtLeast(eps)
        if (safeThick <= safeThin) safeThick = safeThin + eps
        if (safePalm <= safeThick) safePalm = safeThick + eps
        return Triple(safeThin, safeThick, safePalm)
    }

    /** 丢弃未保存改动时回滚到已保存值 */
    private fun revertToSavedValues() {
        thinValue = savedThinValue
        thickValue = savedThickValue
        palmValue = savedPalmValue
        hasPendingChanges = false
        refreshTabText()
        refreshSaveButtonState()
    }

    /** 重置：三笔刷均改为初始值，与已保存值不同时视为待保存改动 */
    private fun revertAllToInitialValues() {
        // Unlike revertToSavedValues, the pending flag is recomputed rather than cleared, because
        // the initial values may differ from the saved baseline.
        thinValue = initialThinValue
        thickValue = initialThickValue
        palmValue = initialPalmValue
        updatePendingState()
        refreshTabText()
        refreshSaveButtonState()
    }

    /** 根据当前值与已保存值比较，设置是否有待保存改动 */
    private fun updatePendingState() {
        // Differences of 0.0001 or less count as unchanged, so float noise alone never enables
        // Save.
        hasPendingChanges = abs(thinValue - savedThinValue) > 0.0001f ||
            abs(thickValue - savedThickValue) > 0.0001f ||
            abs(palmValue - savedPalmValue) > 0.0001f
    }

    /** 统一格式化为两位小数 */
    private fun formatValue(value: Float): String {
        // Uses the default locale, so some locales show a comma as the decimal separator, e.g.
        // 0,25.
        return String.format(Locale.getDefault(), "%.2f", value)
    }

    /**
     * 缩放弹窗内所有尺寸、间距与字号。
     */
    private fun scaleLayoutForDialog() {
        // 以根布局为起点，递归缩放子 View 的尺寸与间距。
        val root = findViewById<View>(R.id.root_pen_calibration)
        // The root's own width and height are left alone because getPopupWidth and getPopupHeight
        // already scale the popup; its margins and padding are still scaled.
        scaleViewTree(root, dialogScale, false)
    }

    /**
     * 递归缩放 View 尺寸和间距。
     */
    private fun scaleViewTree(view: View, scale: Float, includeSelfSize: Boolean) {
        // MarginLayoutParams 同时缩放 margin。
        val params = view.layoutParams
        if (params is ViewGroup.MarginLayoutParams) {
            if (includeSelfSize) {
                // Only positive sizes are scaled; MATCH_PARENT and WRAP_CONTENT are negative
                // constants and stay as they are, and toInt truncates, e.g. 45 × 2/3 = 30.
                if (params.width > 0) {
                    params.width = (params.width * scale).toInt()
                }
                if (params.height > 0) {
                    params.height = (params.height * scale).toInt()
                }
            }
            params.leftMargin = (params.leftMargin * scale).toInt()
            params.topMargin = (params.topMargin * scale).toInt()
            params.rightMargin = (params.rightMargin * scale).toInt()
            params.bottomMargin = (params.bottomMargin * scale).toInt()
            // Assigning the params back makes the view lay itself out again with the scaled
            // values.
            view.layoutParams = params
        } else if (includeSelfSize && params != null) {
            // 非 margin 布局也需要缩放宽高。
            if (params.width > 0) {
                params.width = (params.width * scale).toInt()
            }
            if (params.height > 0) {
                params.height = (params.height * scale).toInt()
            }
            view.layoutParams = params
        }

        // padding 等比例缩放。
        view.setPadding(
            (view.paddingLeft * scale).toInt(),
            (view.paddingTop * scale).toInt(),
            (view.paddingRight * scale).toInt(),
            (view.paddingBottom * scale).toInt()
        )

        if (view is TextView) {
            // 按像素缩放文字大小，不动包裹尺寸。
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.textSize * scale)
        }

        if (view is ViewGroup) {
            // 递归遍历所有子 View。
            for (i in 0 until view.childCount) {
                // Every child, unlike the root, also gets its own width and height scaled.
                scaleViewTree(view.getChildAt(i), scale, true)
            }
        }
    }
}
