/*
 * Shows an overlay with a looping Lottie animation and a tip string whose trailing dots cycle
 * every half second; show() starts both and hide() or the close button stops them. The dots come
 * from one self-reposting Runnable on a main-looper Handler, and detaching removes it, so no
 * callback runs after the view leaves the window. The view starts GONE, and the close button hides
 * it before calling the optional listener.
 */
package com.gartanix.mswhiteboardsdk.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.gartanix.mswhiteboardsdk.R

/**
 * AI 加载遮罩视图
 * - 轻量级 View，不含业务逻辑
 * - 通过外部显隐控制
 * - 内置 Lottie 动画
 * - 内置提示文字加省略号动画
 * - 关闭按钮（点击后隐藏并回调）
 */
class AiLoadingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private lateinit var lottieView: LottieAnimationView
    private lateinit var tvLoading: TextView
    private lateinit var btnClose: ImageView

    private val uiHandler = Handler(Looper.getMainLooper()) // UI线程Handler

    private var onCloseListener: (() -> Unit)? = null
    private var dotCount = 0 // 省略号循环计数
    /**
     * Read once at construction; each dot tick sets the label to this text plus one to three dots.
     */
    private val str:String

    init {
        str=context.getString(R.string.aigc_generator_tip01)
        // attachToRoot is true, so the layout's children are added to this FrameLayout and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.view_aigc_loading_hud, this, true)
        tvLoading = findViewById(R.id.tv_loading)
        lottieView = findViewById(R.id.lottie_loading)
        // 设置 Lottie 动画文件（assets）
        lottieView.setAnimation("ai_loading.json")

        btnClose = findViewById(R.id.btn_close)
        // 关闭按钮点击事件
        btnClose.setOnClickListener {
            hide()
            // Runs after hide(), so the listener sees the view already gone with its animations
            // stopped.
            onCloseListener?.invoke() // 通知外部关闭动作
        }
        visibility = GONE // 默认隐藏
    }

    /** 显示加载视图 */
    fun show() {
        visibility = VISIBLE
        lottieView.playAnimation()
        // INFINITE keeps the Lottie animation looping until hide() cancels it.
        lottieView.repeatCount = LottieDrawable.INFINITE
        startDotAnimation()
    }

    /** 隐藏加载视图 */
    fun hide() {
        visibility = GONE
        lottieView.cancelAnimation()
        stopDotAnimation()
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (visibility == VISIBLE) {
            // Removing before posting keeps a single chain of dotRunnable on the handler, since
            // each run posts itself again.
            stopDotAnimation()
            startDotAnimation()
        }
    }

    override fun onDetachedFromWindow() {
        stopDotAnimation()
        super.onDetachedFromWindow()
    }

    /** 设置关闭回调 */
    fun setOnCloseListener(listener: (() -> Unit)?) {
        onCloseListener = listener
    }

    /**
     * Reposts itself every 500 ms until hide() or a detach removes it. dotCount cycles 1, 2, 3, 1,
     * so the text goes str + ".", "..", "...", ".".
     */
    private val dotRunnable = object : Runnable {
        override fun run() {
            // dotCount is not reset by hide(), so a later show() continues the cycle from its last
            // value.
            dotCount++
            if (dotCount > 3) dotCount = 1
            val dots = ".".repeat(dotCount)
            tvLoading.text = str + dots
            uiHandler.postDelayed(this, 500) // 每500ms切换一次
        }
    }

    private fun startDotAnimation() {
        uiHandler.post(dotRunnable)
    }

    private fun stopDotAnimation() {
        uiHandler.removeCallbacks(dotRunnable)
    }
}
