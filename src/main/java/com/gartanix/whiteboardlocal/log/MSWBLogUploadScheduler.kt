/*
 * Uploads Logan log files to a configured endpoint when the app starts, on a timer while it is in
 * the foreground, and on manual calls. init registers this object for activity lifecycle
 * callbacks, and a count of started activities decides when the periodic task runs. Every trigger
 * goes through triggerUpload, which throttles by interval and hands work to one daemon thread.
 * There performUploadIfNeeded reads the config, picks the dates whose file size differs from the
 * size recorded in SharedPreferences, uploads each one synchronously and records the successes.
 * Uploads do nothing until init has stored the Application.
 */
package com.gartanix.whiteboardlocal.log

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.provider.Settings
import com.dianping.logan.Logan
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Logan日志自动上传调度器
 *
 *
 * - 每15分钟上传一次（仅App前台）
 */
object MSWBLogUploadScheduler : Application.ActivityLifecycleCallbacks {

        /**
         * Stores, for each log date, the file size that was last uploaded successfully, under the
         * key prefix plus the date string.
         */
        private const val PREF_NAME = "mswb_log_upload_pref"
    private const val PREF_KEY_PREFIX = "uploaded_size_"

    // 定时上传间隔：15分钟
    private const val INTERVAL_MS = 15 * 60 * 1000L

    // 等待上传回调的超时时间（秒）
    private const val WAIT_UPLOAD_CALLBACK_TIMEOUT_SECONDS = 45L

    /**
     * Makes sure the lifecycle callbacks are registered only once per process.
     */
    private val initialized = AtomicBoolean(false)

    /**
     * One thread runs both the timer ticks and the uploads, so upload passes never overlap, and
     * ticks queue behind a pass that is blocked in uploadSync.
     */
    private val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "mswb-log-upload-scheduler").apply { isDaemon = true }
        }

    @Volatile
    private var app: Application? = null

    @Volatile
    private var uploadConfigProvider: UploadConfigProvider? = null

    // ---------- Activity 生命周期 ----------
    private val foregroundActivityCount = AtomicInteger(0)

    /**
     * Replaced each time the app enters the foreground and cleared when it goes to the background.
     */
    @Volatile
    private var periodicTask: ScheduledFuture<*>? = null

    // ---------- 触发上传 ----------
    private val lastUploadTriggerMs = AtomicLong(0)
    /**
     * A pass that finds this flag already set returns at once rather than waiting for the running
     * pass.
     */
    private val uploadRunning = AtomicBoolean(false)

    // ============================================================
    // API
    // ============================================================

    /**
     * 初始化调度器（内部注册生命周期回调 + 首次触发）。
     */
    fun init(application: Application, provider: UploadConfigProvider?) {
        // A repeated call only replaces the provider and keeps the first Application and
        // registration.
        if (initialized.compareAndSet(false, true).not()) {
            uploadConfigProvider = provider
            return
        }
        app = application
        uploadConfigProvider = provider

        application.registerActivityLifecycleCallbacks(this)
        // A forced trigger skips the throttle, so the first pass is queued right away.
        triggerUpload(force = true)
    }

    /**
     * Takes effect on the next pass, because performUploadIfNeeded reads the volatile field each
     * time.
     */
    fun updateProvider(provider: UploadConfigProvider?) {
        uploadConfigProvider = provider
    }

    /**
     * 手动触发一次上传。
     *
     * @param force true=忽略间隔立即尝试；false=按最小间隔节流。
     */
    fun triggerUpload(force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (!force) {
            val last = lastUploadTriggerMs.get()
            // For example, if the last trigger was at 0 ms, a call at 10 minutes returns here and
            // a call at 900000 ms goes through. The initial value 0 lets the first non-forced call
            // pass.
            if (now - last < INTERVAL_MS) return
        }
        // The time is recorded when a pass is queued, not when it finishes, so the throttle counts
        // triggers rather than completed uploads.
        lastUploadTriggerMs.set(now)
        scheduler.execute { performUploadIfNeeded() }
    }

    // ============================================================
    // ActivityLifecycleCallbacks
    // ============================================================

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
      }

    override fun onActivityStarted(activity: Activity) {
        // Only the step from 0 to 1 started activities counts as entering the foreground, so
        // moving between activities does not restart the timer.
        if (foregroundActivityCount.incrementAndGet() == 1) {
            // 应用进入前台
            onEnterForeground()
        }
    }

    override fun onActivityResumed(activity: Activity) {

    }
    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        if (foregroundActivityCount.decrementAndGet() <= 0) {
            // Clamping at zero keeps an unmatched stop from leaving a negative count, which would
            // stop the next start from reaching 1.
            foregroundActivityCount.set(0)
            // 应用进入后台
            onEnterBackground()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    // The callbacks stay registered for the life of the process, so an app reopened after its last
    // activity was destroyed starts uploading again in onActivityStarted.
    override fun onActivityDestroyed(activity: Activity) {}

    // ============================================================
    // 内部逻辑
    // ============================================================

    private fun onEnterForeground() {
        triggerUpload(false)
        // The timer's first tick comes one full interval after entering the foreground, because
        // the immediate attempt above already covers now.
        startPeriodicUpload()
    }

    private fun onEnterBackground() {
        stopPeriodicUpload()
    }

    private fun startPeriodicUpload() {
        // Cancelling the old task first ensures two timers never run at once.
        stopPeriodicUpload()
        periodicTask = scheduler.scheduleAtFixedRate(
            { triggerUpload(force = false) },
            INTERVAL_MS,
            INTERVAL_MS,
            TimeUnit.MILLISECONDS
        )
    }

    private fun stopPeriodicUpload() {
        // cancel(false) lets a running tick finish. Ticks only queue work, so a pass that is
        // already queued still runs after the app goes to the background.
        periodicTask?.cancel(false)
        periodicTask = null
    }

    private fun performUploadIfNeeded() {
        if (!uploadRunning.compareAndSet(false, true)) return

        try {
            // If the app, provider, config or URL is missing, the pass ends quietly, and finally
            // still clears the running flag.
            val ctx = app ?: return
            val provider = uploadConfigProvider ?: return
            val config = provider.provide(ctx) ?: return

            val url = config.url
            if (url.isBlank()) return

            val fileMap = Logan.getAllFilesInfo()
            if (fileMap.isNullOrEmpty()) return

            // Dates are uploaded in the lexical order of their key strings.
            val uploadDates = fileMap.entries
                .filter { entry -> shouldUpload(ctx, entry.key, entry.value) }
                .sortedBy { it.key }

            for (entry in uploadDates) {
                val date = entry.key
                val fileSize = entry.value
                val success = uploadSync(
                    LoganUploadHelper.UploadRequest(
                        url = url,
                        date = date,
                        appId = config.appId,
                        unionId = config.unionId,
                        deviceId = config.deviceId.ifBlank { resolveAndroidId(ctx) },
                        buildVersion = config.buildVersion,
                        appVersion = config.appVersion
                    )
                )
                // A date that failed or timed out keeps its old size record, so the next pass
                // tries it again.
                if (success) {
                    markUploaded(ctx, date, fileSize)
                }
            }
        } finally {
            uploadRunning.set(false)
        }
    }

    /**
     * 使用 CountDownLatch 同步等待 Logan 上传结果。
     * 超时视为失败，下次调度会重试。
     */
    private fun uploadSync(request: LoganUploadHelper.UploadRequest): Boolean {
        val latch = CountDownLatch(1)
        // Int.MIN_VALUE marks that no status has arrived yet.
        val result = AtomicInteger(Int.MIN_VALUE)
        LoganUploadHelper.upload(request) { uploadResult: LoganUploadHelper.UploadResult ->
            result.set(uploadResult.statusCode)
            latch.countDown()
        }
        val completed = latch.await(WAIT_UPLOAD_CALLBACK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        // After a timeout, a late callback only counts down a latch that no one is waiting on.
        if (!completed) return false
        return LoganUploadHelper.isSuccessStatus(result.get())
    }

    private fun shouldUpload(context: Context, date: String, fileSize: Long): Boolean {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // With Long.MIN_VALUE as the default, a date that was never uploaded always counts as
        // different.
        val lastUploadedSize = prefs.getLong(PREF_KEY_PREFIX + date, Long.MIN_VALUE)
        // A date is uploaded again whenever its size changes. For example, a date uploaded at 2048
        // bytes that grows to 4096 bytes is sent again.
        return lastUploadedSize != fileSize
    }

    private fun markUploaded(context: Context, date: String, fileSize: Long) {
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // shouldUpload already sees the new size.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(PREF_KEY_PREFIX + date, fileSize)
            .apply()
    }

    /**
     * Used when the config's deviceId is blank. A null ANDROID_ID becomes an empty string.
     */
    private fun resolveAndroidId(context: Context): String {
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: ""
    }

    // ============================================================
    // 回调接口
    // ============================================================

    /**
     * 上传配置提供者（提供上传所需的参数）
     */
    interface UploadConfigProvider {
        /**
         * @return 上传地址、appId/unionId/deviceId，找不到返回null
         */
        fun provide(context: Context): UploadConfig?
    }

    /**
     * Logan上传配置
     *
     * @property url 上传地址
     * @property appId 应用标识（默认局域网项目包名）
     * @property unionId 用户唯一标识
     * @property deviceId 设备标识（为空时取ANDROID_ID）
     * @property buildVersion 版本号
     * @property appVersion 版本名
     */
    data class UploadConfig(
        val url: String,
        val appId: String = "com.gartanix.whiteboardlocal",
        val unionId: String = "",
        val deviceId: String = "",
        val buildVersion: String = "23",
        val appVersion: String = "1.1.5(20260901)"
    )
}
