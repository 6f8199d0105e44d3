/*
 * Shows a QR code for the given text, with loading, retry and canceled states. generateQRCode
 * stores the content and shows the progress bar. It then arms timeoutRunnable on the view's
 * handler, which switches to the retry state after timeoutMillis. Finally it encodes the content
 * with ZXing's QRCodeWriter into a square bitmap and shows it. Each visible state change is
 * reported to the delegate as a QRCodeStatus, and the retry button calls generateQRCode again with
 * the stored content.
 */
package com.gartanix.mswhiteboardsdk.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.utils.MainThread
import java.util.Hashtable

class QRCodeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    //定义二维码状态变化的 delegate 接口
    private var delegate: QRCodeViewInterface? = null
    //用于设置超时时间，默认值为 10 秒
    private var timeoutMillis: Long = 10000
    //二维码图片的 ImageView。
    private val qrCodeImageView: ImageView
    //加载进度条的 ProgressBar。
    private val loadingProgressBar: ProgressBar
    //重试按钮。
    private val retryButton: Button
    //当前二维码的内容
    private var currentContent: String = ""
    // The timeout task, kept so only it is removed from the window's shared handler.
    private val timeoutRunnable = Runnable { showRetryButton() }

    init {
        // 加载布局，设置视图
        val inflater = LayoutInflater.from(context)
        // With a root and attachToRoot set to true, inflate adds the layout to this FrameLayout
        // and returns this view, so the lookups below search its children.
        val rootView = inflater.inflate(R.layout.view_qr_code, this, true)
        // 初始化控件
        //二维码展示图
        qrCodeImageView = rootView.findViewById(R.id.qr_code_image_view)
        //加载框
        loadingProgressBar = rootView.findViewById(R.id.loading_progress_bar)
        //重试框
        retryButton = rootView.findViewById(R.id.retry_button)
        // 刷新二维码
        retryButton.setOnClickListener {
            // Regenerates from currentContent, the text of the most recent generateQRCode call.
            generateQRCode(currentContent)
        }
    }

    // 设置二维码状态变化监听
    fun setDelegate(delegate: QRCodeViewInterface) {
        this.delegate = delegate
    }

    //设置超时时间
    fun setTimeout(timeoutMillis: Long) {
        // Read when generateQRCode posts the timer, so a change only affects later calls.
        this.timeoutMillis = timeoutMillis
    }

    // 生成二维码
    fun generateQRCode(content: String) {
        MainThread.runOnMainThread {
            // If the view has no handler because it is not attached, the block below returns after
            // showing loading, with no timer and no bitmap.
            currentContent = content
            // 显示加载状态
            showLoading()
            // 设置超时任务，超时后显示重试按钮
            handler?.apply {
                // Drops any earlier timeout so only the latest request's timer runs.
                removeCallbacks(timeoutRunnable)
                // Removing first means repeated calls leave only one pending timeout, counted from
                // the latest call.
                postDelayed(timeoutRunnable, timeoutMillis)
            } ?: return@runOnMainThread

            // 二维码宽高
            val width = context.resources.getDimension(R.dimen.xm220).toInt()
            // Both sides come from the same dimension, so the bitmap is square.
            val height = context.resources.getDimension(R.dimen.xm220).toInt()
            try {
                // The hints are UTF-8 text, error correction level H and a margin of 1. A null
                // result, such as for empty content, shows nothing here and leaves the loading
                // state until the timeout posts retry.
                createQRCodeBitmap(content, width, height, "UTF-8", "H", "1", Color.BLACK, Color.WHITE)?.let {
                    showQRCode(it)
                }
            } catch (e: WriterException) {
                e.printStackTrace()
                showRetryButton()
            }
        }
    }


    /**
     * Returns null for empty content, a negative size or a WriterException from encoding.
     * Otherwise it returns an ARGB_8888 bitmap with dark modules in color_black and the rest in
     * color_white.
     */
    @Throws(WriterException::class)
    private fun createQRCodeBitmap(
        content: String,
        width: Int,
        height: Int,
        character_set: String,
        error_correction_level: String,
        margin: String,
        color_black: Int,
        color_white: Int
    ): Bitmap? {
        /** 1.参数合法性判断 */
        if (TextUtils.isEmpty(content)) { // 字符串内容判空
            return null
        }
        if (width < 0 || height < 0) { // 宽和高都需要>=0
            return null
        }
        var margin_temp = margin
        var error_correction_level_temp = error_correction_level
        var character_set_temp = character_set
        try {
            /** 2.设置二维码相关配置 */
            val hst = Hashtable<EncodeHintType, Any>()
            // Each hint is added only when its string is non-empty; otherwise ZXing's own default
            // applies.
            if (!TextUtils.isEmpty(character_set_temp)) {
                hst[EncodeHintType.CHARACTER_SET] = character_set_temp // 字符转码格式设置
            }
            if (!TextUtils.isEmpty(error_correction_level_temp)) {
                hst[EncodeHintType.ERROR_CORRECTION] = error_correction_level_temp // 容错级别设置
            }
            if (!TextUtils.isEmpty(margin_temp)) {
                hst[EncodeHintType.MARGIN] = margin_temp // 空白边距设置
            }

            /** 3.生成二维码 */
            val writer = QRCodeWriter()
            val matrix = writer.encode(
                content,
                BarcodeFormat.QR_CODE,
                width,
                height,
                hst
            ) // 生成二维码矩阵信息

            /** 4.生成二维码对应的bitmap */
            val pixels = IntArray(width * height) // 定义数组长度为矩阵高度*矩阵宽度，用于记录矩阵中像素信息
            // Pixels are stored row by row, so (x, y) lands at y * width + x; for example, x 5 and
            // y 2 at width 220 give index 445.
            for (y in 0 until height) { // 从行开始迭代矩阵
                for (x in 0 until width) { // 迭代列
                    // matrix[x, y] is true for a dark module.
                    if (matrix[x, y]) { // 如果有黑块点，记录信息
                        pixels[y * width + x] = color_black // 记录黑块信息
                    } else {
                        pixels[y * width + x] = color_white
                    }
                }
            }
            //创建一个新的二维码bitmap对象
            val bitMap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // The stride equals width because the rows in pixels are packed without padding.
            bitMap.setPixels(pixels, 0, width, 0, 0, width, height)
            return bitMap
        } catch (e: WriterException) {
            e.printStackTrace()
        }
        return null
    }

    // 显示加载状态
    fun showLoading() {
        // INVISIBLE hides the image and button while they keep their layout space.
        qrCodeImageView.visibility = INVISIBLE
        retryButton.visibility = INVISIBLE
        loadingProgressBar.visibility = VISIBLE
        delegate?.onQRCodeStatusChanged(QRCodeStatus.Loading)
    }

    // 显示二维码
    private fun showQRCode(bitmap: Bitmap) {
        qrCodeImageView.setImageBitmap(bitmap)
        // Undoes the 0.1 alpha set by showRetryButton.
        qrCodeImageView.alpha = 1f // 恢复透明度
        qrCodeImageView.visibility = VISIBLE
        retryButton.visibility = INVISIBLE
        loadingProgressBar.visibility = INVISIBLE
        delegate?.onQRCodeStatusChanged(QRCodeStatus.Show)
    }

    // 显示重试按钮
    private fun showRetryButton() {
        // Keeps the previous image visible but faded behind the retry button.
        qrCodeImageView.visibility = VISIBLE
        retryButton.visibility = VISIBLE
        loadingProgressBar.visibility = INVISIBLE
        qrCodeImageView.alpha = 0.1f
        delegate?.onQRCodeStatusChanged(QRCodeStatus.Retry)
    }

    // 对外提供直接设置为重试状态的方法
    fun showRetryState() {
        MainThread.runOnMainThread {
            // Cancels any pending timeout, so it cannot report Retry a second time later.
            handler?.removeCallbacks(timeoutRunnable)
            showRetryButton()
        }
    }

    /**
     * Stops the timer, hides all three views and reports Canceled; it runs directly on the calling
     * thread rather than through MainThread.runOnMainThread.
     */
    fun cancelQRCodeGeneration() {
        // 取消超时任务
        handler?.removeCallbacks(timeoutRunnable)
        qrCodeImageView.visibility = View.INVISIBLE
        retryButton.visibility = INVISIBLE
        loadingProgressBar.visibility = INVISIBLE
        // 取消后回调接口方法
        delegate?.onQRCodeStatusChanged(QRCodeStatus.Canceled)
    }
}
