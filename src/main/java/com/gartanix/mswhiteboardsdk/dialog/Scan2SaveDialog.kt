/*
 * Shows a centered popup with a QR code for saving the whiteboard as JPG (type 1) or PDF (type 2).
 * Choosing a format asks the view model to upload the share files. The uploaded paths are then
 * sent to a server for a short code, and a preview link built from that code is drawn in the QR
 * view. The QR view reports its status back through a delegate, which sets the tips text, the
 * retry button and whether the format buttons can be pressed. Links are cached per format until
 * the code expires, and the dismissed flag stops late callbacks from touching the popup after it
 * closes.
 */
package com.gartanix.mswhiteboardsdk.dialog

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.lxj.xpopup.core.CenterPopupView
import com.gartanix.Defines
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.interfaces.IViewModelInterface
import com.gartanix.mswhiteboardsdk.interfaces.ShareFailureReason
import com.gartanix.mswhiteboardsdk.interfaces.ShareOperationResult
import com.gartanix.mswhiteboardsdk.popup.DialogListener
import com.gartanix.mswhiteboardsdk.utils.Toaster
import com.gartanix.mswhiteboardsdk.view.QRCodeStatus
import com.gartanix.mswhiteboardsdk.view.QRCodeView
import com.gartanix.mswhiteboardsdk.view.QRCodeViewInterface
import com.squareup.okhttp.Call
import com.squareup.okhttp.Callback
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * The view fields are filled in onCreate, so the lateinit members must not be read before the
 * popup is created.
 */
class Scan2SaveDialog(context: Context, private val viewModel: IViewModelInterface) :
    CenterPopupView(context) {

    private val TAG = "Scan2SaveDialog"
    private lateinit var jpgBtn: RadioButton
    private lateinit var pdfBtn: RadioButton
    lateinit var qrCodeView: QRCodeView
    private var delegate: DialogListener? = null
    /**
     * Selected format: 1 means JPG; configQRCodeView and configDesc treat every other value as
     * PDF.
     */
    private var type = 1
    private lateinit var tipsTv:TextView
    private lateinit var mContentView:View
    private lateinit var retryBtn: View
    private lateinit var closeItem:ImageView
    /**
     * Latest short-code request; it is cancelled before a new generation starts and again on
     * dismiss.
     */
    private var currentCall: Call? = null
    /**
     * Set once in onDismiss and checked by every async callback, so results that arrive after
     * closing are dropped and the dismiss work runs only once.
     */
    var dismissed = false
    /**
     * Cached preview link per format; an empty string means none yet. Both are cleared on expiry,
     * so the next request fetches a fresh short code.
     */
    var jpgResultStr = ""
    var pdfResultStr = ""

    override fun getImplLayoutId(): Int {
        return R.layout.dialog_scan2save
    }

    fun setDelegate(delegate: DialogListener) {
        this.delegate = delegate
    }

    override fun onCreate() {
        super.onCreate()
        qrCodeView = findViewById(R.id.qr_code_image)
        jpgBtn = findViewById(R.id.format_jpg)
        pdfBtn = findViewById(R.id.format_pdf)
        tipsTv = findViewById(R.id.description)
        mContentView = findViewById(R.id.file_type_content)
        retryBtn = findViewById(R.id.retry_btn)
        closeItem = findViewById(R.id.close_button)

        // Retry regenerates for the current format; after expiry both caches are empty, so this
        // always goes back to the view model and server.
        retryBtn.setOnClickListener {
            configQRCodeView(type)
        }
        qrCodeView.setTimeout(180000)

        jpgBtn.background = null
        jpgBtn.stateListAnimator = null
        pdfBtn.background = null
        pdfBtn.stateListAnimator = null

        // Switching format updates the description at once, then reuses that format's cached link
        // or starts a new share request.
        jpgBtn.setOnClickListener { 
            type = 1
            configDesc(type)
            configQRCodeView(type)
        }
        pdfBtn.setOnClickListener {
            type = 2
            configDesc(type)
            configQRCodeView(type)
        }
        closeItem.setOnClickListener { 
            dismiss()
        }

        // 设置二维码生命周期回调
        qrCodeView.setDelegate(object : QRCodeViewInterface {
            // Loading disables the format buttons so the user cannot start a second request for
            // the other format while one is in flight.
            override fun onQRCodeStatusChanged(status: QRCodeStatus) {
                when (status) {
                    // 加载中：显示加载提示，隐藏内容区；禁用格式切换
                    QRCodeStatus.Loading -> {
                        setFormatButtonsEnabled(false)
                        mContentView.visibility = View.GONE
                        tipsTv.text = context.getString(R.string.dialog_scan_loading_tips)
                        tipsTv.visibility = View.VISIBLE
                        retryBtn.visibility = View.GONE
                    }

                    // 显示中：显示内容区；启用格式切换
                    QRCodeStatus.Show -> {
                        setFormatButtonsEnabled(true)
                        mContentView.visibility = View.VISIBLE
                        // 根据当前选中格式更新说明文案
                        configDesc(type)
                        retryBtn.visibility = View.GONE
                    }

                    // 过期：显示过期说明并展示重试按钮；隐藏内容区；启用格式切换
                    QRCodeStatus.Retry -> {
                        // Expired links are dropped here because their short codes no longer give
                        // a usable QR code.
                        setFormatButtonsEnabled(true)
                        // 隐藏内容区域（含二维码）
                        mContentView.visibility = View.GONE
                        tipsTv.text = context.getString(R.string.dialog_scan_expired)
                        retryBtn.visibility = View.VISIBLE
                        jpgResultStr = ""
                        pdfResultStr = ""
                    }

                    // 已取消：记录日志；启用格式切换
                    QRCodeStatus.Canceled -> {
                        setFormatButtonsEnabled(true)
                        Log.i(TAG, "取消创建分享二维码")
                    }

                    else -> {}
                }
            }
        })

        // The popup starts on JPG and begins generating as soon as it is created.
        type = 1
        configDesc(1)
        configQRCodeView(type)
    }

    /**
     * Example: type 2 with no PDF link cached shows loading and calls makeShareQRCode(2). A
     * Success with paths a and b leads to getShortCode("a,b"). A code X then gives the base plus
     * "shortCode=X&type=2", which is cached in pdfResultStr and drawn.
     */
    private fun configQRCodeView(type: Int) {
        val baseUrl = Defines.serverUrl("http://share.example:9915/whiteBoard/preview2?")
        if (type == 1) {
            if (jpgResultStr.isNotEmpty()) {
                qrCodeView.generateQRCode(jpgResultStr)
                return
            }
        } else if (pdfResultStr.isNotEmpty()) {
            qrCodeView.generateQRCode(pdfResultStr)
            return
        }
        currentCall?.cancel()
        qrCodeView.showLoading()
        viewModel.makeShareQRCode(type) { result ->
            if (dismissed) {
                return@makeShareQRCode
            }
            when (result) {
                is ShareOperationResult.Success -> {
                    // Paths are sent comma-joined, e.g. [a, b] becomes "a,b".
                    val myUrlsParam = result.uploadedPaths.joinToString(",")
                    getShortCode(myUrlsParam) { shortCode ->
                        if (dismissed) {
                            return@getShortCode
                        }
                        // A null code means the request, status, body or JSON failed, and all of
                        // these show the generic share failure.
                        if (shortCode != null) {
                            val resultStr = baseUrl + "shortCode=" + shortCode + "&type=" + type
                            if (type == 1) jpgResultStr = resultStr else pdfResultStr = resultStr
                            qrCodeView.generateQRCode(resultStr)
                        } else {
                            showShareFailure(context.getString(R.string.whiteboard_share_failed))
                        }
                    }
                }

                // Busy and Failure end in a toast plus the retry state, while a cancelled share
                // only logs and leaves the view unchanged.
                ShareOperationResult.Busy ->
                    showShareFailure(context.getString(R.string.whiteboard_operation_busy))

                ShareOperationResult.Cancelled ->
                    Log.i(TAG, "分享任务已取消")

                is ShareOperationResult.Failure -> {
                    Log.e(TAG, "分享任务失败: ${result.reason}", result.cause)
                    showShareFailure(messageFor(result.reason))
                }
            }
        }
    }

    private fun setFormatButtonsEnabled(enabled: Boolean) {
        jpgBtn.isEnabled = enabled
        pdfBtn.isEnabled = enabled
    }

    /**
     * Upload and configuration failures share one message, and any reason not listed falls back to
     * the generic share-failed text.
     */
    private fun messageFor(reason: ShareFailureReason): String {
        val messageRes = when (reason) {
            ShareFailureReason.INSUFFICIENT_MEMORY -> R.string.whiteboard_share_memory_failed
            ShareFailureReason.STORAGE_FAILED -> R.string.whiteboard_share_storage_failed
            ShareFailureReason.UPLOAD_FAILED,
            ShareFailureReason.CONFIGURATION_FAILED -> R.string.whiteboard_share_upload_failed
            else -> R.string.whiteboard_share_failed
        }
        return context.getString(messageRes)
    }

    /**
     * Reached from both view-model and short-code failures; showRetryState on the QR view lets the
     * user try again from the retry button.
     */
    internal fun showShareFailure(message: String) {
        Toaster.showToastCenter(context, message)
        qrCodeView.showRetryState()
    }

    /**
     * Always calls back once on the main thread. It passes the shortCode string from a successful
     * JSON body, or null on network failure, a non-success status, an empty body or JSON without
     * that key.
     */
    private fun getShortCode(myUrlsParam: String, callback: (String?) -> Unit) {
        val client = OkHttpClient()
        val url = Defines.serverUrl("http://share.example:9915/whiteBoard/getCode?myurls=$myUrlsParam")
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        val call = client.newCall(request)
        // Stored so configQRCodeView and onDismiss can cancel it.
        currentCall = call
        call.enqueue(object : Callback {
            override fun onFailure(request: Request?, e: IOException?) {
                if (e != null) {
                    Log.e(TAG, "请求失败: ${e.message}")
                }
                // OkHttp runs enqueue callbacks off the main thread, so every result is posted to
                // the main looper before the callback touches views.
                Handler(Looper.getMainLooper()).post {
                    callback(null)
                }
            }

            override fun onResponse(response: Response?) {
                if (response != null && response.isSuccessful) {
                    val responseBody = response.body()?.string()
                    if (responseBody != null) {
                        try {
                            val jsonObject = JSONObject(responseBody)
                            // getString throws JSONException when the key is missing, so a body
                            // without shortCode takes the null path below.
                            val shortCode = jsonObject.getString("shortCode")
                            Handler(Looper.getMainLooper()).post {
                                callback(shortCode)
                            }
                        } catch (e: JSONException) {
                            Log.e(TAG, "解析 JSON 失败: ${e.message}")
                            Handler(Looper.getMainLooper()).post {
                                callback(null)
                            }
                        }
                    } else {
                        Log.e(TAG, "响应体为空")
                        Handler(Looper.getMainLooper()).post {
                            callback(null)
                        }
                    }
                } else {
                    Log.e(TAG, "请求失败，状态码: ${response?.code() ?: null}")
                    Handler(Looper.getMainLooper()).post {
                        callback(null)
                    }
                }
            }
        })
    }

    /**
     * The guard makes dismissal run once. dismissed is set before any cancelling, so callbacks
     * still pending see it and return. The view model share, the short-code call and QR generation
     * are then cancelled, and the listener is told last.
     */
    override fun onDismiss() {
        if (dismissed) {
            return
        }
        dismissed = true
        super.onDismiss()
        viewModel.cancelShareQRCode()
        currentCall?.cancel()
        qrCodeView.cancelQRCodeGeneration()
        delegate?.onPopupDismissed()
    }

    /**
     * Colors the format name with the highlight color and the text around it with the normal
     * color. indexOf finds the first match, so if the template already contained the name earlier,
     * that spot would be highlighted. Example: if the template yields "Save as PDF", the highlight
     * covers indexes 8 to 11.
     */
    private fun configDesc(type: Int) {
        val template = context.getString(R.string.dialog_scan_description_text)
        val typeStr = if (type == 1) "JPG" else "PDF"
        val fullText = String.format(template, typeStr)
        val spannableBuilder = SpannableStringBuilder(fullText)
        val normalColor = context.getColor(R.color.color2D3033)
        val specialColor = context.getColor(R.color.color006FFF)
        val startIndex = fullText.indexOf(typeStr)
        val endIndex = startIndex + typeStr.length
        val foregroundColorSpan = ForegroundColorSpan(specialColor)
        spannableBuilder.setSpan(foregroundColorSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableBuilder.setSpan(ForegroundColorSpan(normalColor), 0, startIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableBuilder.setSpan(ForegroundColorSpan(normalColor), endIndex, fullText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tipsTv.text = spannableBuilder
    }

    /**
     * Popup width and height come from dimension resources in pixels, truncated to whole numbers
     * by toInt.
     */
    override fun getPopupWidth(): Int {
        return  context.resources.getDimension(R.dimen.xm640).toInt()
    }

    override fun getPopupHeight(): Int {
        return  context.resources.getDimension(R.dimen.xm558).toInt()
    }
}
