/*
 * Keeps OCR model files on disk current for each configured model key and tells listeners when
 * models become usable. configure stores the context and specs and reports local readiness; start
 * then runs checkNow at once and on a fixed schedule. Each round runs on a single background
 * thread. It first adopts a model found in older directory layouts, then fetches remote metadata,
 * downloads a zip, checks its md5, unzips it to a staging directory and swaps that into the active
 * directory behind a backup. Version, md5 and file name go to SharedPreferences only after a
 * successful swap, and the isChecking flag keeps rounds from overlapping.
 */
package com.gartanix.mswhiteboardsdk.ocr

import android.content.Context
import android.util.Log
import com.gartanix.Defines
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipInputStream
import kotlin.io.copyTo
import org.json.JSONArray
import org.json.JSONObject

/**
 * OCR 模型版本管理与更新管理器。
 *
 * 设计目标：
 * 1) 支持共享模型复用：多个模型类型可以共用同一个 appName/modelKey 与底层目录；
 * 2) 保持目录隔离：不同 modelKey 维护各自 active 目录，便于后续按需调用；
 * 3) 支持按需升级：比较版本/md5、下载 zip、校验 md5、解压到 staging；
 * 4) 实现原子落盘：staging 目录校验成功后，一次性替换到 active；
 * 5) 失败可回退：替换前创建 backup 目录，失败时恢复旧 active。
 *
 * 共享策略说明（重要）：
 * - 本地兼容策略：`modelKey` 的 active 目录下存在可用文件即视为 READY。
 * - 更新策略：本地无可用模型、本地无版本与 `md5` 记录、远端版本更高，或远端 `md5` 与本地记录不同时才下载 zip。
 */
object OcrModelUpdateManager {
    private const val TAG = "OcrModelUpdateManager"
    /**
     * The appName from a ModelSpec is appended directly to this prefix, and the result passes
     * through Defines.serverUrl before the request in fetchRemoteModelInfo.
     */
    private const val CHECK_API_BASE = "https://www.updates.example/restapi/checkNew?app="
    /**
     * Holds the entries "<modelKey>_version", "<modelKey>_md5" and "<modelKey>_file" for each key,
     * written only after a successful swap in processSingleModel.
     */
    private const val PREFS_NAME = "ocr_model_update_prefs"
    /**
     * Legacy copies land in "<model root>/legacy_staging_<millis>" before being renamed to active,
     * so they never share a name with the update path's "staging_<millis>" directories.
     */
    private const val LEGACY_STAGING_PREFIX = "legacy_staging_"
    /**
     * Passed to maxDepth in findModelDirInTree, where the scanned root itself is depth 0, so
     * directories up to four levels below each candidate root are examined.
     */
    private const val LEGACY_SCAN_MAX_DEPTH = 4

    // 历史版本可能存放模型的根目录名（相对 filesDir）。
    private val LEGACY_MODEL_ROOT_CANDIDATES = listOf("assets_copy", "ocr_models", "ocr_model", "models", "model")

    /**
     * One entry per model key. appName selects the remote metadata, and only specs with required =
     * true decide the allRequiredReady value sent to listeners and returned by
     * areRequiredModelsReady.
     */
    data class ModelSpec(
        val modelKey: String,
        val appName: String,
        val required: Boolean = true,
    )

    const val MODEL_KEY_SHARED = "shared"

    //保留下面两个值，他们其实都值"shared"
    const val MODEL_KEY_TEXT = "shared"
    /**
     * MODEL_KEY_TEXT, MODEL_KEY_SHAPE and MODEL_KEY_SHARED are equal, so specs built with them
     * collapse to a single entry in configure and share one directory, ocr_models/shared.
     */
    const val MODEL_KEY_SHAPE = "shared"

    /**
     * Progress sent with a phase is 0 to 100 while DOWNLOADING and 100 with READY. It is -1 for
     * CHECKING, UNZIPPING and FAILED, where no percentage is known.
     */
    enum class UpdatePhase {
        CHECKING,
        DOWNLOADING,
        UNZIPPING,
        READY,
        FAILED,
    }

    /**
     * Callbacks from a check round arrive on the checkExecutor thread; those triggered inside
     * configure arrive on the caller's thread.
     */
    interface Listener {
        fun onModelsUpdated(updatedModelKeys: Set<String>)
        /**
         * For one key in one round this can report READY twice: once after legacy adoption and
         * again after the update decision or swap.
         */
        fun onModelProgress(modelKey: String, phase: UpdatePhase, progress: Int)
        /**
         * Sent unconditionally by configure, and after each round only when the pair of flag and
         * key set differs from lastReadyState.
         */
        fun onModelReadyChanged(allRequiredReady: Boolean, readyModelKeys: Set<String>)
    }

    // 缓存应用上下文，避免持有 Activity 造成内存泄漏。
    @Volatile
    private var appContext: Context? = null
    // 后台定时调度线程：负责按固定间隔触发检查任务。
    @Volatile
    private var scheduler: ScheduledExecutorService? = null
    // 定时执行间隔（秒），在 configure() 时写入。
    @Volatile
    private var checkIntervalSeconds: Long = 600L
    /**
     * Replaced as a whole list by configure, so readers on other threads see either the old or the
     * new list, never a partly built one.
     */
    @Volatile
    private var modelSpecs: List<ModelSpec> = emptyList()

    // 使用 single thread 串行执行 checkNow，避免下载/解压并发互相覆盖目录。
    private val checkExecutor = Executors.newSingleThreadExecutor()
    /**
     * CopyOnWriteArraySet lets listeners be added or removed while a round iterates over them, and
     * it ignores a listener that is already registered.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()
    // checkNow 互斥标志：保证同一时刻只有一轮检查 + 更新流程在执行。
    private val isChecking = AtomicBoolean(false)
    // 仅在预备判空状态变化时触发回调，避免每次心跳重复回调。
    @Volatile
    private var lastReadyState: Pair<Boolean, Set<String>>? = null

    /**
     * 注册监听器，接收所有已配置模型的回调。
     */
    @JvmStatic
    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    @JvmStatic
    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * 初始化配置（必须优先调用一次，通常在 App 启动时）。
     *
     * 说明：
     * - specs：模型分组配置；共享 appName 可通过同一 appName 的多个 modelKey 表达；
     * - intervalSeconds：后台定时检查间隔。
     */
    @JvmStatic
    fun configure(context: Context, specs: List<ModelSpec>, intervalSeconds: Long = 600L) {
        // Only the application context is kept. The spec list is deduplicated by modelKey, keeping
        // the first spec for each key, so two specs both using "shared" keep the appName and
        // required flag of whichever comes first.
        appContext = context.applicationContext
        // 防重复配置同一个 modelKey，避免重复调度同一路径更新。
        modelSpecs = specs.distinctBy { it.modelKey }
        checkIntervalSeconds = intervalSeconds
        // Reset before the forced notify below, which stores the freshly computed state as the
        // baseline that later rounds compare against.
        lastReadyState = null
        // Emits READY with 100 for every spec whose active directory already holds files; keys
        // without a usable model get no progress event here.
        refreshLocalReadyState()
        // 配置完成后立即按当前本地状态回调一次就绪事件，避免依赖外部二次查询。
        notifyReadyState(force = true)
    }

    /**
     * 启动定时检查调度器（以及立即执行一次 checkNow）。
     */
    @JvmStatic
    fun start() {
        // With no specs a round would do nothing, so no scheduler is created; configure therefore
        // has to run before start.
        if (modelSpecs.isEmpty()) {
            Log.w(TAG, "start skipped: modelSpecs is empty")
            return
        }
        // 避免重复 start 导致多个 scheduler 并存。
        stop()
        // The first scheduled run comes one second after start and then every
        // checkIntervalSeconds. A run that finds isChecking set, such as one overlapping the
        // immediate checkNow below, simply returns. scheduleAtFixedRate throws
        // IllegalArgumentException for a zero or negative interval.
        scheduler = Executors.newSingleThreadScheduledExecutor().also { ses ->
            ses.scheduleAtFixedRate(
                { checkNow() },
                1L,
                checkIntervalSeconds,
                TimeUnit.SECONDS,
            )
        }
        // start 后立即触发一次，用户无需等待首个周期。
        checkNow()
    }

    /**
     * 停止定时调度器。
     *
     * 说明：
     * - 不会取消已经提交到 checkExecutor 的任务；
     * - 调用后可再次 start 重新启动调度。
     */
    @JvmStatic
    fun stop() {
        // shutdownNow stops future ticks; a round already handed to checkExecutor keeps running to
        // its end.
        scheduler?.shutdownNow()
        scheduler = null
    }

    /**
     * 立即触发一轮检查（异步）。
     *
     * 该方法可手动调用，也会被 start/调度器周期调用。
     * 内部通过 AtomicBoolean 做“单轮执行”守护。
     */
    @JvmStatic
    fun checkNow() {
        // compareAndSet claims the flag on the calling thread before anything is queued, so at
        // most one round is queued or running at a time. The flag is released only in the finally
        // block on the executor thread.
        if (!isChecking.compareAndSet(false, true)) {
            // 已有一轮在执行中，跳过本次触发，避免并发下载与文件替换。
            return
        }
        checkExecutor.execute {
            // 本轮有变更的 modelKey 集合，最后统一回调给 listener。
            val updatedModelKeys = mutableSetOf<String>()
            try {
                // modelSpecs is read once for the loop and specs are handled in list order. An
                // exception in one spec is logged and reported as FAILED, and the loop continues
                // with the next spec.
                modelSpecs.forEach { model ->
                    runCatching {
                        // 每个 modelKey 独立更新，单个失败不阻断其它模型。
                        processSingleModel(model, updatedModelKeys)
                    }.onFailure { e ->
                        Log.e(TAG, "process model failed: ${model.modelKey}", e)
                        // Sent with -1 even if this key already reported READY earlier in the
                        // round, for example after legacy adoption.
                        reportProgress(model.modelKey, UpdatePhase.FAILED, -1)
                    }
                }
            } finally {
                // 释放互斥标志，允许下一轮调度进入。
                isChecking.set(false)
                // 每轮检查结束后，回调一次“当前可用模型集合”。
                // 这样预备模式下无需应用层再做二次查询。
                notifyReadyState(force = false)
                // The ready state is computed after the flag is released, so another round may
                // already be queued behind these callbacks. The updated set also holds keys whose
                // legacy model was adopted even if the later download failed.
                if (updatedModelKeys.isNotEmpty()) {
                    // 向外广播“哪些模型更新成功”，应用层可据此做缓存重扫或功能刷新。
                    listeners.forEach { it.onModelsUpdated(updatedModelKeys) }
                }
            }
        }
    }

    /**
     * 对外提供当前模型是否可用（便于业务层在执行 OCR 前快速判断）。
     */
    @JvmStatic
    fun isModelReady(modelKey: String): Boolean {
        // Returns false until configure has stored a context. After that, readiness only means
        // that the active directory, or its single subdirectory, contains at least one file at any
        // depth.
        val context = appContext ?: return false
        return hasUsableModel(getActiveDir(context, modelKey))
    }

    /**
     * 判断“必需模型”是否都已就绪。
     *
     * 用于预备模式：
     * - true：可继续执行后续 OCR 能力（尤其 required=true 的通道）；
     * - false：建议暂停依赖模型的功能，等待 onModelReadyChanged 回调。
     */
    @JvmStatic
    fun areRequiredModelsReady(): Boolean {
        // The list is read once, so a concurrent configure cannot change it between the empty
        // check and the filter. With no specs the answer is false; with specs but none required it
        // is true.
        val specs = modelSpecs
        if (specs.isEmpty()) {
            return false
        }
        return specs
            .filter { it.required }
            .all { isModelReady(it.modelKey) }
    }

    /**
     * 返回模型目录路径。
     *
     * - 若模型 active 目录可用，返回 active；
     * - 若不可用返回 null，上层可进入下载提示流程。
     */
    @JvmStatic
    fun getModelPath(modelKey: String): String? {
        // Gives the resolved root rather than active itself. If active holds only one subdirectory
        // and no files, for example active/det/..., the path of active/det is returned.
        val context = appContext ?: return null
        val activeDir = getActiveDir(context, modelKey)
        if (!hasUsableModel(activeDir)) {
            return null
        }
        return resolveUsableModelRoot(activeDir)?.absolutePath
    }

    /**
     * 单 modelKey 更新流程（核心逻辑）。
     *
     * 流程：
     * 1) 判断本地是否可用（当前 active 是否存在可用文件）；
     * 2) 拉取远程元信息；
     * 3) 版本与 md5 比较决定是否下载；
     * 4) 下载 -> 校验 -> 解压到 staging；
     * 5) 原子替换 active（失败回滚 backup）；
     * 6) 仅在替换成功后再落盘 versionName/md5/fileName。
     */
    private fun processSingleModel(
        model: ModelSpec,
        updatedModelKeys: MutableSet<String>,
    ) {
        // Returns silently if configure never ran; every other early return below reports a phase
        // first.
        val context = appContext ?: return
        reportProgress(model.modelKey, UpdatePhase.CHECKING, -1)

        val activeDir = getActiveDir(context, model.modelKey)
        // 兼容历史目录结构：先把旧模型导入当前 active，再走版本检查/增量更新。
        val legacyAdopted = adoptLegacyModelIfNeeded(context, model, activeDir)
        // 当前 active 是否已有可用模型。
        val hasLocalModel = hasUsableModel(activeDir)
        // 记录遗留目录被接管后本轮的模型更新结果
        if (legacyAdopted) {
            // An adopted legacy model counts as an update for this round even when the remote
            // check or the download that follows fails, so onModelsUpdated still fires for it.
            updatedModelKeys.add(model.modelKey)
        }

        // 只拉取远端元信息。
        val remote = fetchRemoteModelInfo(model.appName)
        if (remote == null) {
            // 远端元信息拉取失败时，至少保证“本地已有可用模型”时不误报失败。
            // - 首次安装（本地没模型）：无法下载 -> FAILED
            // - 非首次安装（本地有模型）：保持可用 -> READY
            reportProgress(
                model.modelKey,
                if (hasLocalModel) UpdatePhase.READY else UpdatePhase.FAILED,
                if (hasLocalModel) 100 else -1,
            )
            return
        }

        // 本地持久化的版本信息。
        val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Missing preferences read as empty strings, which is the state of a model that arrived
        // through legacy adoption.
        val localVersion = sp.getString("${model.modelKey}_version", "").orEmpty()
        val localMd5 = sp.getString("${model.modelKey}_md5", "").orEmpty()

        // 是否需要下载
        val needUpdate = when {
            // Cases are tried in order. Local "1.0.0(3)" with remote "1.1.0(1)" downloads through
            // the version case. Equal versions with differing md5 strings download through the md5
            // case. A local version with a blank remote versionName parses the remote as 0.0.0(0),
            // so the version case never fires.
            !hasLocalModel -> true
            // Nothing is recorded locally but the remote offers a version or md5, so the zip is
            // fetched once and those values get recorded.
            localVersion.isBlank() && localMd5.isBlank() && (remote.versionName.isNotBlank() || remote.md5.isNotBlank()) -> true
            localVersion.isNotBlank() && compareVersion(localVersion, remote.versionName) < 0 -> true
            // md5 不一致时也需要更新。
            remote.md5.isNotBlank() && localMd5.isNotBlank() && !remote.md5.equals(localMd5, ignoreCase = true) -> true
            else -> false
        }

        if (!needUpdate) {
            // 不下载就是直接报告ok就行了，不用继续报告了。
            reportProgress(model.modelKey, UpdatePhase.READY, 100)
            return
        }

        // A usable local model with an empty URL list still ends in FAILED here, because
        // needUpdate was already true.
        if (remote.urls.isEmpty()) {
            reportProgress(model.modelKey, UpdatePhase.FAILED, -1)
            return
        }
        // ---- 进入下载/校验/解压/替换链路 ----
        val modelRootDir = getModelRootDir(context, model.modelKey)
        if (!modelRootDir.exists()) {
            modelRootDir.mkdirs()
        }

        // 下载目录与 staging 目录都放在 modelRootDir 下，便于统一管理和清理。
        val downloadDir = File(modelRootDir, "downloads")
        if (!downloadDir.exists()) {
            downloadDir.mkdirs()
        }

        // A blank remote fileName falls back to "<modelKey>.zip". A name such as "../x.zip"
        // resolves outside downloadDir and is rejected before any download starts.
        val zipFile = File(downloadDir, remote.fileName.ifBlank { "${model.modelKey}.zip" })
        // 下载文件必须位于 downloadDir 之内。
        if (!zipFile.canonicalPath.startsWith(downloadDir.canonicalPath + File.separator)) {
            Log.e(TAG, "invalid fileName for ${model.modelKey}: ${remote.fileName}")
            reportProgress(model.modelKey, UpdatePhase.FAILED, -1)
            return
        }
        reportProgress(model.modelKey, UpdatePhase.DOWNLOADING, 0)
        // downloadZip tries each URL in order and returns only after the output stream is closed,
        // so fileMd5 below reads the complete file.
        val downloadOk = downloadZip(remote.urls, zipFile) { progress ->
            // 下载进度由 downloadZip 内部回调驱动。
            reportProgress(model.modelKey, UpdatePhase.DOWNLOADING, progress)
        }
        if (!downloadOk) {
            reportProgress(model.modelKey, UpdatePhase.FAILED, -1)
            return
        }
        // 远端提供 md5 时，下载后必须校验，防止脏包或中间劫持导致损坏模型落盘。
        if (remote.md5.isNotBlank()) {
            // Compared case-insensitively against the lowercase hex from fileMd5. With a blank
            // remote md5 this step is skipped, and an empty md5 is later stored.
            val fileMd5 = fileMd5(zipFile)
            if (!remote.md5.equals(fileMd5, ignoreCase = true)) {
                Log.e(TAG, "md5 mismatch for ${model.modelKey}, expect=${remote.md5}, actual=$fileMd5")
                reportProgress(model.modelKey, UpdatePhase.FAILED, -1)
                return
            }
        }

        // 解压到 staging，不直接污染 active。
        reportProgress(model.modelKey, UpdatePhase.UNZIPPING, -1)
        // The millisecond timestamp gives each attempt its own staging directory. A failed unzip
        // or an unusable result deletes it, leaving active untouched.
        val stagingDir = File(modelRootDir, "staging_${System.currentTimeMillis()}")
        stagingDir.deleteRecursively()
        stagingDir.mkdirs()

        val unzipOk = unzip(zipFile, stagingDir)
        if (!unzipOk || !hasUsableModel(stagingDir)) {
            // 解压失败或目录不可用，删除 staging，保证 active 仍是旧版稳定版本。
            stagingDir.deleteRecursively()
            reportProgress(model.modelKey, UpdatePhase.FAILED, -1)
            return
        }

        // 原子替换策略：
        // - 先把 active 重命名为 backup；
        // - 再把 staging 重命名为 active；
        // - 若任一步失败，尝试恢复 backup。
        val backupDir = File(modelRootDir, "backup")
        // Any backup from an earlier swap is removed first so that renameTo and copyDirectory
        // start from an empty target. After a successful swap the new backup stays on disk until
        // the next update.
        backupDir.deleteRecursively()
        var switchOk = false
        if (activeDir.exists()) {
            // rename 优先，必要时 rename 失败再走“复制+删除”兜底。
            val backupRenameOk = activeDir.renameTo(backupDir)
            // When renaming fails, active is copied into backup and then deleted, so in both
            // branches active no longer exists before staging is moved in.
            if (!backupRenameOk) {
                // 跨目录/文件系统可能 rename 失败，退化为复制 backup。
                copyDirectory(activeDir, backupDir)
                activeDir.deleteRecursively()
            }
        }

        // Active is gone at this point, so staging can take its name; the copy fallback writes
        // into a freshly created active directory.
        val stagingRenameOk = stagingDir.renameTo(activeDir)
        if (stagingRenameOk) {
            switchOk = true
        } else {
            // 兜底为复制 staging -> active，再删除 staging。
            copyDirectory(stagingDir, activeDir)
            stagingDir.deleteRecursively()
            switchOk = true
        }

        // Usability is rechecked on the final active directory. On failure the backup is renamed
        // back; if there was no previous active, the key is left without a model.
        if (!switchOk || !hasUsableModel(activeDir)) {
            // 激活失败：清掉无效 active，并把 backup 还原回 active，避免模型目录留空洞。
            activeDir.deleteRecursively()
            if (backupDir.exists()) {
                backupDir.renameTo(activeDir)
            }
            reportProgress(model.modelKey, UpdatePhase.FAILED, -1)
            return
        }

        // 所有落盘动作成功后，最后写版本元数据，避免出现“版本已更新但模型未可用”的状态不一致。
        sp.edit()
            .putString("${model.modelKey}_version", remote.versionName)
            .putString("${model.modelKey}_md5", remote.md5)
            .putString("${model.modelKey}_file", remote.fileName)
            .apply()

        // The preference edit was applied asynchronously after the swap. The key reaches the
        // round's updated set only on this path or through legacy adoption.
        reportProgress(model.modelKey, UpdatePhase.READY, 100)
        updatedModelKeys.add(model.modelKey)
    }

    /**
     * 拉取远程文件信息。
     *
     * 说明：请求或解析失败时返回 null，由 processSingleModel 里决定 FAILED/ READY。
     */
    private fun fetchRemoteModelInfo(appName: String): RemoteModelInfo? {
        // A request failure gives null through getJson, and malformed JSON gives null through
        // runCatching. org.json optString returns an empty string for absent keys, and a missing
        // urls array becomes an empty list, which processSingleModel reports as FAILED when a
        // download is needed.
        val body = getJson(Defines.serverUrl(CHECK_API_BASE + appName)) ?: return null
        return runCatching {
            val obj = JSONObject(body)
            val versionName = obj.optString("versionName")
            val fileName = obj.optString("fileName")
            val md5 = obj.optString("md5")
            val urlsArray = obj.optJSONArray("urls") ?: JSONArray()
            // optString converts non-string items to text and blank entries are dropped; the
            // remaining order is the order downloadZip tries them in.
            val urls = buildList {
                // 按下标遍历 json 数组，跳过空白地址。
                for (i in 0 until urlsArray.length()) {
                    val value = urlsArray.optString(i)
                    if (value.isNotBlank()) add(value)
                }
            }
            RemoteModelInfo(versionName, fileName, md5, urls)
        }.getOrNull()
    }

    /**
     * 简单 GET JSON 请求封装。
     *
     * 非 200 响应或请求异常时返回 null。
     */
    private fun getJson(url: String): String? {
        // Each call opens its own connection with a 6 second connect timeout and a 10 second read
        // timeout. The early return for a non-200 code still passes through finally, so the
        // connection is always disconnected.
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 6000
                readTimeout = 10000
                setRequestProperty("accept", "application/json")
            }
            // Only status 200 counts here, while downloadZip accepts any 2xx code.
            if (conn.responseCode != 200) return null
            // 读取完整 JSON 文本后交由上层解析。
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            Log.e(TAG, "getJson failed: $url", e)
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * 下载 zip 文件（支持多 URL 兜底）。
     *
     * - urls：同一个模型的多个下载源（CDN、镜像、备用域名）；
     * - output：下载输出文件路径；
     * - onProgress：[0, 100] 进度回调。
     */
    private fun downloadZip(urls: List<String>, output: File, onProgress: (Int) -> Unit): Boolean {
        // Any non-2xx response or exception moves on to the next URL. The first complete transfer
        // returns true; false means every URL failed or the list was empty.
        for (url in urls) {
            var conn: HttpURLConnection? = null
            var input: InputStream? = null
            var fos: FileOutputStream? = null
            try {
                conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 6000
                    readTimeout = 20_000
                }
                conn.connect()
                val code = conn.responseCode
                if (code !in 200..299) {
                    continue
                }
                // contentLength is -1 when the server gives no length; then no intermediate
                // progress is sent, only the final 100.
                val total = conn.contentLength
                input = conn.inputStream
                // The file is removed and recreated for each attempt, so a partial file left by a
                // failed URL is overwritten rather than appended to.
                if (output.exists()) {
                    output.delete()
                }
                output.parentFile?.mkdirs()
                output.createNewFile()
                fos = FileOutputStream(output)
                val buffer = ByteArray(8 * 1024)
                var readTotal = 0L
                var oldProgress = -1
                while (true) {
                    val len = input.read(buffer)
                    if (len == -1) break
                    fos.write(buffer, 0, len)
                    readTotal += len
                    if (total > 0) {
                        // 下载进度按已读/总长计算，并裁剪到 [0,100] 防止异常值。
                        val progress = ((readTotal * 100L) / total).toInt().coerceIn(0, 100)
                        // Progress is sent only when the integer percent changes, so there are at
                        // most about 101 calls per download.
                        if (progress != oldProgress) {
                            onProgress(progress)
                            oldProgress = progress
                        }
                    }
                }
                // Sent even if the last computed percent was already 100 or no length was known.
                onProgress(100)
                return true
            } catch (e: Exception) {
                Log.e(TAG, "download failed: $url", e)
            } finally {
                // Streams are closed in finally before the method's return completes. Close
                // failures are swallowed, so they cannot turn a finished download into false.
                runCatching { input?.close() }
                runCatching { fos?.close() }
                conn?.disconnect()
            }
        }
        return false
    }

    /**
     * 解压 zip 到目标目录。
     *
     * 安全处理：
     * - 通过 canonicalPath 校验防止 Zip Slip；
     * - 自动创建父目录，兼容嵌套路径。
     */
    private fun unzip(zipFile: File, targetDir: File): Boolean {
        // Any exception, including the SecurityException below or an I/O error, yields false.
        // Entries written before the failure stay in targetDir, and processSingleModel then
        // deletes that directory.
        return try {
            ZipInputStream(FileInputStream(zipFile)).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    // Example: an entry named "../x.bin" resolves outside targetDir, fails the
                    // canonical prefix check and aborts the whole extraction. The appended
                    // separator also keeps a sibling such as "staging_1234" from passing as inside
                    // "staging_123".
                    val outFile = File(targetDir, entry.name)
                    // 防御 Zip Slip：禁止解压到 targetDir 之外。
                    if (!outFile.canonicalPath.startsWith(targetDir.canonicalPath + File.separator)) {
                        throw SecurityException("Zip Slip detected: ${entry.name}")
                    }
                    if (entry.isDirectory) {
                        outFile.mkdirs()
                    } else {
                        // Parent directories are created for file entries because a zip need not
                        // contain separate directory entries; existing files are overwritten.
                        outFile.parentFile?.mkdirs()
                        FileOutputStream(outFile).use { output ->
                            zis.copyTo(output)
                            output.flush()
                        }
                    }
                    zis.closeEntry()
                    entry = zis.nextEntry
                }
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "unzip failed: ${zipFile.absolutePath}", e)
            false
        }
    }

    /**
     * 计算文件 MD5，用于云端更新包的完整性校验。
     */
    private fun fileMd5(file: File): String {
        // Reads the file in 8 KiB blocks, so memory use does not depend on file size.
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { ins ->
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val len = ins.read(buffer)
                if (len == -1) break
                digest.update(buffer, 0, len)
            }
        }
        // Each digest byte becomes two lowercase hex digits, giving a 32-character string for the
        // 16-byte MD5 result.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * 版本比较工具（格式 x.y.z(build)）。
     *
     * 无法解析的版本按 0.0.0(0) 处理。
     */
    private fun compareVersion(v1: String, v2: String): Int {
        // parseVersion uses find, so text around the pattern is ignored; "v1.2.3(4)-beta" is
        // compared as 1.2.3 with build 4.
        val p1 = parseVersion(v1)
        val p2 = parseVersion(v2)
        // 先比较 x.y.z，再比较 build number（按字符串比较）。
        val n1 = compareNumberVersion(p1.first, p2.first)
        if (n1 != 0) return n1
        return p1.second.compareTo(p2.second)
    }

    private fun parseVersion(version: String): Pair<String, String> {
        // groupValues[1] is the dotted triple and groupValues[2] the digits inside the
        // parentheses; "1.4.2(37)" gives ("1.4.2", "37").
        val match = Regex("""(\d+\.\d+\.\d+)\((\d+)\)""").find(version) ?: return Pair("0.0.0", "0")
        return Pair(match.groupValues[1], match.groupValues[2])
    }

    private fun compareNumberVersion(a: String, b: String): Int {
        // 逐段比较，长度不足处按 0 补齐
        val arr1 = a.split(".").map { it.toIntOrNull() ?: 0 }
        val arr2 = b.split(".").map { it.toIntOrNull() ?: 0 }
        val maxSize = maxOf(arr1.size, arr2.size)
        for (i in 0 until maxSize) {
            val v1 = arr1.getOrElse(i) { 0 }
            val v2 = arr2.getOrElse(i) { 0 }
            if (v1 != v2) return v1.compareTo(v2)
        }
        return 0
    }

    /**
     * 模型目录结构：
     * - root: filesDir/ocr_models/<modelKey>
     * - active: root/active（运行中使用的模型）
     * - staging: root/staging_xxx（下载解压中间目录）
     * - backup: root/backup（替换时临时备份）
     */
    private fun getModelRootDir(context: Context, modelKey: String): File {
        // 统一把 OCR 模型放在应用私有目录，避免被系统清理或外部修改。
        return File(context.filesDir, "ocr_models/$modelKey")
    }

    /**
     * Always root/active, the directory that isModelReady, getModelPath, legacy adoption and the
     * swap all use.
     */
    private fun getActiveDir(context: Context, modelKey: String): File {
        return File(getModelRootDir(context, modelKey), "active")
    }

    /**
     * 判断目录是否可用：
     * 1) 目录存在；
     * 2) 下面至少有一个文件。
     *
     * 这是模型 staging 激活前的校验门槛，避免空目录被切为 active。
     */
    private fun hasUsableModel(dir: File): Boolean {
        val root = resolveUsableModelRoot(dir) ?: return false
        // Searches the resolved root at any depth, so a file nested several levels below still
        // makes the directory usable.
        return root.walkTopDown().any { it.isFile }
    }

    /**
     * A missing path, a plain file, an unreadable listing or an empty directory gives null, which
     * hasUsableModel treats as not usable.
     */
    private fun resolveUsableModelRoot(dir: File): File? {
        if (!dir.exists() || !dir.isDirectory) {
            return null
        }
        val children = dir.listFiles() ?: return null
        if (children.isEmpty()) {
            return null
        }
        // 标准布局：模型目录本身直接含有文件。
        if (children.any { it.isFile }) {
            return dir
        }
        // 兼容旧压缩包结构：仅含一个子目录，真实模型文件在子目录下。
        if (children.size == 1 && children[0].isDirectory) {
            return children[0]
        }
        // 其它情况（多个子目录等）：以目录本身为根。
        return dir
    }

    /**
     * Recursive copy that creates directories as needed and overwrites existing target files; a
     * missing source copies nothing.
     */
    private fun copyDirectory(source: File, target: File) {
        if (!source.exists()) return
        if (source.isDirectory) {
            if (!target.exists()) {
                target.mkdirs()
            }
            source.listFiles()?.forEach { child ->
                copyDirectory(child, File(target, child.name))
            }
        } else {
            target.parentFile?.mkdirs()
            source.inputStream().use { input ->
                target.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        }
    }

    /**
     * Each listener call is wrapped, so an exception from one listener neither stops the others
     * nor aborts the round.
     */
    private fun reportProgress(modelKey: String, phase: UpdatePhase, progress: Int) {
        listeners.forEach { listener ->
            runCatching { listener.onModelProgress(modelKey, phase, progress) }
        }
    }

    /**
     * Called only from configure, to announce locally usable models before any network round;
     * missing models are not reported as FAILED here.
     */
    private fun refreshLocalReadyState() {
        val context = appContext ?: return
        modelSpecs.forEach { model ->
            if (!hasUsableModel(getActiveDir(context, model.modelKey))) {
                return@forEach
            }
            reportProgress(model.modelKey, UpdatePhase.READY, 100)
        }
    }

    /**
     * Readiness is recomputed from disk on every call. The Pair comparison uses set equality, so a
     * change in either the flag or the ready keys triggers callbacks. With no specs, all() over an
     * empty list yields true.
     */
    private fun notifyReadyState(force: Boolean) {
        val readyModelKeys = modelSpecs
            .filter { isModelReady(it.modelKey) }
            .map { it.modelKey }
            .toSet()
        val allRequiredReady = modelSpecs
            .filter { it.required }
            .all { requiredSpec -> readyModelKeys.contains(requiredSpec.modelKey) }
        val currentState = Pair(allRequiredReady, readyModelKeys)
        if (!force && lastReadyState == currentState) {
            return
        }
        lastReadyState = currentState
        listeners.forEach { listener ->
            listener.onModelReadyChanged(allRequiredReady, readyModelKeys)
        }
    }

    /**
     * 兼容历史目录：若当前 modelKey 的 active 目录不可用，则尝试从历史目录接管模型。
     *
     * 查找策略：
     * 1) 优先查常见根目录 assets_copy/ocr_models/ocr_model/models/model；
     * 2) 再查 filesDir/<modelKey>；
     * 3) 最后查 filesDir 本身；
     * 在上述根目录下做限定深度（LEGACY_SCAN_MAX_DEPTH）的模型特征搜索，
     * 特征为同时含有 .param、.bin 文件以及名称含 ocr 或 cls-sim 的文件。
     *
     * 命中后使用 staging->rename 原子切换到当前 modelKey 的 active。
     */
    private fun adoptLegacyModelIfNeeded(
        context: Context,
        model: ModelSpec,
        activeDir: File,
    ): Boolean {
        // Adoption is tried only when active is unusable, so an existing active model is never
        // replaced from legacy locations.
        if (hasUsableModel(activeDir)) {
            // 当前目录已经可用，直接复用。
            return false
        }
        // 在历史目录中查找可用模型。
        val legacyDir = findLegacyModelDir(context, model) ?: return false
        val modelRootDir = getModelRootDir(context, model.modelKey)
        // Example: the candidate filesDir/ocr_models contains the target root
        // filesDir/ocr_models/<modelKey>, and copying would write into its own source, so adoption
        // stops. The trailing separators keep filesDir/ocr_model from counting as a parent of
        // filesDir/ocr_models.
        if ((modelRootDir.canonicalPath + File.separator).startsWith(legacyDir.canonicalPath + File.separator)) {
            // 命中目录包含当前模型目录本身，不能复制到自身子目录。
            return false
        }
        if (!modelRootDir.exists()) {
            modelRootDir.mkdirs()
        }

        // Only the copy is checked and moved; the legacy source directory is left in place.
        val legacyStagingDir = File(modelRootDir, "$LEGACY_STAGING_PREFIX${System.currentTimeMillis()}")
        return try {
            // 先复制命中的 legacy 目录到当前 modelKey 对应 staging。检查无误再转成为真正的文件。
            legacyStagingDir.deleteRecursively()
            legacyStagingDir.mkdirs()
            copyDirectory(legacyDir, legacyStagingDir)

            // The fingerprint is evaluated again on the copy, so active only receives content that
            // passes the same test as the source did.
            if (!looksLikeOcrModelDir(legacyStagingDir)) {
                // 拷贝内容不符合 OCR 模型特征，视为无效。
                legacyStagingDir.deleteRecursively()
                return false
            }

            // Active is unusable here but may still exist, for example as an empty directory, and
            // is removed so the rename can take its name.
            if (activeDir.exists()) {
                // 若存在无效 active，先清除。
                activeDir.deleteRecursively()
            }
            val switchOk = if (legacyStagingDir.renameTo(activeDir)) {
                true
            } else {
                // rename 失败兜底：复制到 active，再清理 staging。
                copyDirectory(legacyStagingDir, activeDir)
                legacyStagingDir.deleteRecursively()
                true
            }
            if (!switchOk || !hasUsableModel(activeDir)) {
                activeDir.deleteRecursively()
                return false
            }
            Log.i(
                TAG,
                "legacy OCR model adopted, modelKey=${model.modelKey}, source=${legacyDir.absolutePath}",
            )
            // On success READY is reported here, and processSingleModel marks the key as updated
            // before any remote check.
            reportProgress(model.modelKey, UpdatePhase.READY, 100)
            true
        } catch (e: Exception) {
            Log.e(TAG, "legacy OCR model adopt failed, modelKey=${model.modelKey}", e)
            runCatching { legacyStagingDir.deleteRecursively() }
            false
        }
    }

    /**
     * Candidates keep insertion order without duplicates: the five fixed roots, then
     * filesDir/<modelKey>, then filesDir. The first root containing a match wins. Because filesDir
     * is scanned four levels deep, directories under filesDir/ocr_models can also match.
     */
    private fun findLegacyModelDir(context: Context, model: ModelSpec): File? {
        val candidates = linkedSetOf<File>()
        val filesDir = context.filesDir
        LEGACY_MODEL_ROOT_CANDIDATES.forEach { rootName ->
            candidates.add(File(filesDir, rootName))
        }
        // 再查与 modelKey 同名的目录，最后查 filesDir 本身。
        candidates.add(File(filesDir, model.modelKey))
        candidates.add(filesDir)
        for (root in candidates) {
            val found = findModelDirInTree(root)
            if (found != null) {
                return found
            }
        }
        return null
    }

    private fun findModelDirInTree(root: File): File? {
        if (!root.exists() || !root.isDirectory) {
            return null
        }
        // walkTopDown visits the root first and then goes depth-first, so the result is the first
        // matching directory in that order, not necessarily the shallowest. The root itself can
        // match.
        return root.walkTopDown()
            .maxDepth(LEGACY_SCAN_MAX_DEPTH)
            .firstOrNull { file ->
                file.isDirectory && looksLikeOcrModelDir(file)
            }
    }

    /**
     * Example: a directory holding "det.param", "det.bin" and "ocr_keys.txt" matches; one with
     * only ".param" and ".bin" files whose names contain neither "ocr" nor "cls-sim" does not. The
     * three conditions may be met by different files anywhere below dir.
     */
    private fun looksLikeOcrModelDir(dir: File): Boolean {
        if (!hasUsableModel(dir)) {
            return false
        }
        val fileNames = dir.walkTopDown()
            .filter { it.isFile }
            .map { it.name }
            .toList()
        val hasParam = fileNames.any { it.endsWith(".param", ignoreCase = true) }
        val hasBin = fileNames.any { it.endsWith(".bin", ignoreCase = true) }
        val hasOcrFingerprint = fileNames.any { name ->
            name.contains("ocr", ignoreCase = true) ||
                name.contains("cls-sim", ignoreCase = true)
        }
        return hasParam && hasBin && hasOcrFingerprint
    }

    /**
     * Built by fetchRemoteModelInfo. Any field the server omits is an empty string, and urls holds
     * only non-blank entries.
     */
    data class RemoteModelInfo(
        val versionName: String,
        val fileName: String,
        val md5: String,
        val urls: List<String>,
    )
}
