/*
 * Hosts the local whiteboard fragment and connects three background flows to it: images shared in
 * from other apps, OCR model updates, and app self-update. An incoming ACTION_SEND intent becomes
 * a URI that is handed to the fragment. A saved flag and a stripped copy of the intent keep one
 * share from being imported twice. The update flow registers a check processor that compares a
 * hard-coded local version with the server's, shows UpdateDialogFragment, and drives a lazily
 * built download manager whose callbacks push UpgradeState values to the fragment. The check
 * starts only once the storage permissions are held, and onDestroy removes both listeners.
 */
package com.gartanix.whiteboardlocal.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.widget.Toast
import com.sylarix.upgrade.DownloadConfig
import com.sylarix.upgrade.DownloadFileManager
import com.sylarix.upgrade.UpgradeConfig
import com.sylarix.upgrade.UpgradeManager
import com.sylarix.upgrade.bean.InstallWay
import com.sylarix.upgrade.bean.NewVersionEntity
import com.sylarix.upgrade.processor.CheckUpdateProcessor
import com.sylarix.upgrade.processor.DownLoadManagerProcessor
import com.sylarix.upgrade.processor.DownloadProcessor
import com.gartanix.Defines
import com.gartanix.mswhiteboardsdk.base.BaseActivity
import com.gartanix.mswhiteboardsdk.dialog.UnsavedWhiteboardExitDialogLauncher
import com.gartanix.mswhiteboardsdk.filemanager.api.MSFileManager
import com.gartanix.mswhiteboardsdk.filemanager.api.MSFileManagerRequest
import com.gartanix.mswhiteboardsdk.filemanager.api.MSFileManagerResult
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileManagerMode
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileContentSink
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileContentSource
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileWriteContent
import com.gartanix.mswhiteboardsdk.fragment.ILocalConfigInterface
import com.gartanix.mswhiteboardsdk.fragment.WhiteboardLocalFragment
import com.gartanix.mswhiteboardsdk.manager.UpgradeInfo
import com.gartanix.mswhiteboardsdk.manager.UpgradeState
import com.gartanix.mswhiteboardsdk.ocr.OcrModelUpdateManager
import com.gartanix.whiteboardlocal.R
import com.gartanix.whiteboardlocal.databinding.ActivityMainBinding
import com.gartanix.whiteboardlocal.viewmodel.MainViewModel
import java.io.File
import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.PermissionRequest

/**
 * Implements PermissionCallbacks so EasyPermissions reports the storage-permission outcome here.
 * UpdateListener is implemented too, but its callbacks below only log.
 */
class MainActivity : BaseActivity<MainViewModel, ActivityMainBinding>(),
    EasyPermissions.PermissionCallbacks, UpgradeManager.UpdateListener {

    /**
     * Checked in initView before the update check may start; the same array goes into the
     * rationale request.
     */
    private val permissions = arrayOf<String>(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    /**
     * Request code given to EasyPermissions; the result returns through onRequestPermissionsResult
     * and is matched back by the library.
     */
    private val permsReqCode = 123
    private var mUpgradeManager: UpgradeManager? = null
    private var mDownloadFileManager: DownloadFileManager? = null
    /**
     * True once an APK for the offered version is on disk, either found at check time or after
     * onDownLoadFinish. The dialog's click handler reads it to choose install or download, and the
     * failure callbacks reset it.
     */
    private var isDownloaded = false
    /**
     * Assigned in initView before any intent or update handling. Every status push uses a safe
     * call, so while this is null those updates are dropped.
     */
    private var whiteboardFragment: WhiteboardLocalFragment? = null
    private var mDownloadConfig: DownloadConfig? = null
    /**
     * The last dialog shown by the check processor; download callbacks move its progress and
     * state.
     */
    private var mUpdateDialogFragment: UpdateDialogFragment? = null
    /**
     * Kept so onDestroy removes the same instance that initOcrModelUpdate added.
     */
    private var ocrListener: OcrModelUpdateManager.Listener? = null
    /**
     * Restored from saved state so a recreated activity does not import the share that launched it
     * again. It is set when the intent was imported or rejected, but not when the import failed.
     */
    private var hasConsumedExternalImageIntent = false

    override fun initView(savedInstanceState: Bundle?) {
        // A short press opens the unsaved-exit dialog with no-op callbacks; a long press opens the
        // file manager test menu.
        mViewBind.systemFileManagerTestButton.setOnClickListener {
            showUnsavedWhiteboardExitDialog()
        }
        mViewBind.systemFileManagerTestButton.setOnLongClickListener {
            showFileManagerTestOptions()
            // Returning true consumes the long press, so the click listener does not also fire.
            true
        }
        // The reference is set before handleExternalImageIntent and the update callbacks run,
        // since they all call into it.
        whiteboardFragment = WhiteboardLocalFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container_local, whiteboardFragment!!)
            .commit()
        (whiteboardFragment as? ILocalConfigInterface)?.let {
            val versionInfo = "1.1.5(20260901)-alpha"
            it.setVersionString(versionInfo)
        }
        // Comparing with true turns a null bundle (first launch) into false, so the launch intent
        // is handled.
        hasConsumedExternalImageIntent =
            savedInstanceState?.getBoolean(STATE_EXTERNAL_IMAGE_INTENT_CONSUMED, false) == true
        if (!hasConsumedExternalImageIntent) {
            handleExternalImageIntent(intent)
        }
        initOcrModelUpdate()
        // updateCheck only configures the manager and stores it in mUpgradeManager; startCheck
        // needs that field, so this call must come first.
        updateCheck()
        // Without the permissions, the check waits for onPermissionsGranted; with them, it starts
        // now.
        if (!EasyPermissions.hasPermissions(this, *permissions)) {
            requestPermission()
        } else {
            startCheck()
        }
    }

    /**
     * Reached when the running activity receives another share. setIntent comes first so the
     * identity test in clearConsumedExternalImageIntent matches this intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return
        setIntent(intent)
        handleExternalImageIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Persists the consumed flag that initView reads back after recreation.
        outState.putBoolean(STATE_EXTERNAL_IMAGE_INTENT_CONSUMED, hasConsumedExternalImageIntent)
        super.onSaveInstanceState(outState)
    }

    /**
     * Handles only ACTION_SEND. An intent with no URI or with a non-image type is rejected, marked
     * consumed and cleared. An intent with a URI and a missing or image type goes to the fragment.
     * For example, type "text/plain" with a stream is rejected, while a null type with a stream is
     * imported.
     */
    private fun handleExternalImageIntent(sourceIntent: Intent?) {
        if (sourceIntent == null) return
        if (sourceIntent.action != Intent.ACTION_SEND) return
        val sharedUri = extractSharedImageUri(sourceIntent)
        val fileName = sourceIntent.getStringExtra(EXTRA_WHITEBOARD_FILE_NAME)?.takeIf { it.isNotBlank() }
        val mimeType = sourceIntent.type
        // A blank or missing MIME type passes. The prefix match ignores case, so "IMAGE/PNG" is
        // accepted.
        if (sharedUri == null || (!mimeType.isNullOrBlank() && !mimeType.startsWith(IMAGE_MIME_PREFIX, true))) {
            hasConsumedExternalImageIntent = true
            clearConsumedExternalImageIntent(sourceIntent)
            Toast.makeText(this, R.string.external_image_import_failed, Toast.LENGTH_SHORT).show()
            return
        }
        // Comparing with true treats a null fragment or a null result as a failed import.
        val imported = whiteboardFragment?.importImageFromExternalApp(sharedUri, fileName) == true
        if (imported) {
            hasConsumedExternalImageIntent = true
            clearConsumedExternalImageIntent(sourceIntent)
            return
        }
        // After a failed import the flag stays false and the intent is left as is, so a recreated
        // activity tries again.
        Toast.makeText(this, R.string.external_image_import_failed, Toast.LENGTH_SHORT).show()
    }

    /**
     * Looks first at EXTRA_STREAM, then the first ClipData item, then the app's own string extra,
     * and returns null if none of them gives a URI.
     */
    private fun extractSharedImageUri(sourceIntent: Intent): Uri? {
        val stream = sourceIntent.getParcelableExtra<Uri?>(Intent.EXTRA_STREAM)
        if (stream != null) return stream
        val clip = sourceIntent.clipData
        if (clip != null && clip.itemCount > 0) {
            clip.getItemAt(0).uri?.let { return it }
        }
        // A blank string counts as absent and gives null rather than an empty Uri.
        return sourceIntent.getStringExtra(EXTRA_WHITEBOARD_FILE_URI)
            ?.takeIf { it.isNotBlank() }
            ?.let { Uri.parse(it) }
    }

    /**
     * Acts only when sourceIntent is the activity's current intent (reference equality). An intent
     * passed in some other way is left alone.
     */
    private fun clearConsumedExternalImageIntent(sourceIntent: Intent) {
        if (intent !== sourceIntent) return
        // A copy with every share field removed replaces the intent, so a later getIntent no
        // longer looks like ACTION_SEND; other extras survive.
        val consumedIntent = Intent(sourceIntent).apply {
            action = null
            type = null
            clipData = null
            removeExtra(Intent.EXTRA_STREAM)
            removeExtra(EXTRA_WHITEBOARD_FILE_URI)
            removeExtra(EXTRA_WHITEBOARD_FILE_NAME)
        }
        setIntent(consumedIntent)
    }

    private fun showUnsavedWhiteboardExitDialog() {
        UnsavedWhiteboardExitDialogLauncher.show(
            activity = this,
            onSave = {},
            onDiscard = {},
            onCancel = {}
        )
    }

    /**
     * Index 0 runs the safe-write test and 1 the storage dialog; any other index opens the
     * operations browser.
     */
    private fun showFileManagerTestOptions() {
        AlertDialog.Builder(this)
            .setItems(
                arrayOf(
                    getString(R.string.file_manager_safe_write_test),
                    getString(R.string.file_manager_simple_storage_test),
                    getString(R.string.file_manager_operations_test)
                )
            ) { _, which ->
                when (which) {
                    0 -> showSafeWriteTest()
                    1 -> SimpleStorageTestDialog(this).show()
                    else -> showFileOperationsTest()
                }
            }
            .show()
    }

    private fun showFileOperationsTest() {
        // Browse mode with file operations enabled; the result callback is empty.
        MSFileManager.create(applicationContext).show(
            supportFragmentManager,
            MSFileManagerRequest(mode = MSFileManagerMode.BROWSE, allowFileOperations = true)
        ) {}
    }

    /**
     * Opens the file manager in save mode with a fixed text payload. A Saved result shows the
     * chosen file's display name, a Failed result shows an error toast, and other results are
     * ignored.
     */
    private fun showSafeWriteTest() {
        val sampleBytes = "ViiBoard file manager safe-write test\n".toByteArray(Charsets.UTF_8)
        MSFileManager.create(applicationContext).show(
            supportFragmentManager,
            MSFileManagerRequest(
                mode = MSFileManagerMode.SAVE_FILE,
                suggestedFileName = "viiboard-file-manager-test.txt",
                requiredExtension = "txt",
                writeContent = MSFileWriteContent(
                    source = object : MSFileContentSource {
                        // Writes the whole sample in one call; expectedBytes above is set from the
                        // same array's size.
                        override suspend fun writeTo(sink: MSFileContentSink) {
                            sink.write(sampleBytes, 0, sampleBytes.size)
                        }
                    },
                    expectedBytes = sampleBytes.size.toLong(),
                    mimeType = "text/plain"
                )
            )
        ) { result ->
            when (result) {
                is MSFileManagerResult.Saved -> Toast.makeText(
                    this,
                    getString(R.string.file_manager_saved, result.file.displayName),
                    Toast.LENGTH_SHORT
                ).show()
                is MSFileManagerResult.Failed -> Toast.makeText(
                    this,
                    R.string.file_manager_save_failed,
                    Toast.LENGTH_SHORT
                ).show()
                else -> Unit
            }
        }
    }

    private fun initOcrModelUpdate() {
        // Each callback is forwarded to the fragment on the main thread, whichever thread the
        // manager calls from.
        ocrListener = object : OcrModelUpdateManager.Listener {
            override fun onModelReadyChanged(allRequiredReady: Boolean, readyModelKeys: Set<String>) {
                runOnUiThread {
                    whiteboardFragment?.onOcrModelReadyChanged(allRequiredReady)
                }
            }

            override fun onModelProgress(modelKey: String, phase: OcrModelUpdateManager.UpdatePhase, progress: Int) {
                runOnUiThread {
                    whiteboardFragment?.onOcrModelProgress(modelKey, phase, progress)
                }
            }

            override fun onModelsUpdated(updatedModelKeys: Set<String>) {
                runOnUiThread {
                    whiteboardFragment?.onOcrModelsHotUpdated(updatedModelKeys)
                }
            }
        }
        // The listener is registered before configure and start, so it is in place when updates
        // begin.
        OcrModelUpdateManager.addListener(ocrListener!!)
        // One model, marked required, under the key "shared", with an interval of 600 seconds (ten
        // minutes).
        OcrModelUpdateManager.configure(
            context = applicationContext,
            specs = listOf(
                OcrModelUpdateManager.ModelSpec(
                    modelKey = "shared",
                    appName = "ViiWhiteBoardOcr",
                    required = true
                )
            ),
            intervalSeconds = 600L
        )
        OcrModelUpdateManager.start()
    }

    private fun requestPermission() {
        // Shows the rationale with retry and cancel buttons. The outcome goes to
        // onPermissionsGranted or onPermissionsDenied.
        val builder = PermissionRequest.Builder(this, permsReqCode, *permissions)
        val request = builder.setRationale(R.string.upgrade_access_title)
            .setPositiveButtonText(R.string.upgrade_access_again)
            .setNegativeButtonText(R.string.upgrade_access_cancel)
            .build()
        EasyPermissions.requestPermissions(request)
    }

    private fun updateCheck() {
        val checkUrl = Defines.serverUrl("https://updates.example/restapi/checkNew?app=ViiWhiteBoard")
        val updateBuilder = UpgradeConfig.Builder().setCheckUrl(checkUrl).setGeneral(true)

        val updateConfig = updateBuilder.build()
        val upgradeManager = UpgradeManager.getInstance(this)
        // Nothing downloads automatically; a download starts only from the dialog's click handler
        // via downloadApk.
        upgradeManager.setAutoDownload(false)
        upgradeManager.addUpdateListener(this)
        upgradeManager.setConfig(updateConfig)
        // hasNewVersion decides whether an update exists and does all the UI work for it: the
        // fragment state, the download manager and the dialog.
        upgradeManager.setCheckUpdateProcessor(object : CheckUpdateProcessor<Any> {
            override fun hasNewVersion(entity: Any?, currentVerName: String, app: String): Boolean {
                Log.d("自动更新", "hasNewVersion: " + entity)
                if(entity != null) {
                    Log.i("自动更新", "有更新内容!!!")
                    val info = entity as NewVersionEntity
                    val localVerName = "1.1.5(20260901)"
                    // A negative result means the server's version is newer. For example,
                    // "1.1.5(20260901)" against "1.2.0(20250101)" gives -1 from the base part
                    // alone.
                    val compareResult =  compareVersion(localVerName, currentVerName)
                    Log.i("自动更新", "本地版本号 ——> "
                            + localVerName + " 远端新版本版本号 -> " + currentVerName
                            + " 最终结果 -> "
                            + compareResult
                    )
                    if (compareResult < 0) {
                        // An APK already in a download directory under the version name it is saved
                        // as lets the dialog go straight to install instead of downloading again.
                        val apkFile = findApkInDownloadDir(this@MainActivity, currentVerName)
                        if (apkFile != null) {
                            isDownloaded = true
                            whiteboardFragment?.updateUpgradeInfo(UpgradeInfo(
                                localVerName, currentVerName, true, isDownloaded, 0, UpgradeState.DOWNLOADED, null))
                        }
                        // The download manager is built or reused and attached to the upgrade
                        // manager before the dialog can trigger a download.
                        val downLoadManagerProcessor = initDownloadManger(info, currentVerName, app)
                        upgradeManager.setDownloadFileManager(downLoadManagerProcessor)
                        var builder = UpdateDialogFragment(R.layout.soft_download_apk, "")
                        // The click handler reads isDownloaded at click time, so after
                        // onDownLoadFinish the same button installs instead.
                        builder.setOnClickListener { dialog, which ->
                            if (isDownloaded) {
                                Log.d("自动更新", "安装")
                                mDownloadFileManager?.showInstallDialog()
                            } else {
                                Log.d("自动更新", "下载")
                                mDownloadFileManager?.downloadApk(info)
                            }
                        }
                        // Pushed after any DOWNLOADED update above, so the fragment ends in
                        // HAS_UPDATE with the downloaded flag carried in the fourth argument.
                        whiteboardFragment?.updateUpgradeInfo(UpgradeInfo(
                            localVerName, currentVerName, true, isDownloaded, 0, UpgradeState.HAS_UPDATE, null))
                        // showAllowingStateLoss lets the dialog appear even after the state is
                        // saved. Its state is set after showing it, based on isDownloaded.
                        builder.showAllowingStateLoss(supportFragmentManager, "")
                        mUpdateDialogFragment = builder
                        if (isDownloaded) {
                            builder.setState(UpdateDialogFragment.UpdateState.PrepareInstall)
                        } else {
                            builder.setState(UpdateDialogFragment.UpdateState.PrepareDownload)
                        }
                    } else {
                        // An equal or older server version reports LATEST and returns false.
                        whiteboardFragment?.updateUpgradeInfo(UpgradeInfo(
                            localVerName, null, false, false, 0, UpgradeState.LATEST, null))
                        return false
                    }

                } else {
                    Log.i("自动更新", "没有更新内容!!!")
                    val localVerName = "1.1.5(20260901)"
                    whiteboardFragment?.updateUpgradeInfo(UpgradeInfo(
                        localVerName, null, false, false, 0, UpgradeState.LATEST, null))
                }
                // Reached only with a null entity (returns false) or a newer version (returns
                // true).
                return entity != null
            }

            //过滤不需要弹出更新对话框的情况
            override fun filterUpdate(): Boolean {
                // No case is filtered out, so the dialog flow is never suppressed here.
                return false
            }

        })
        mUpgradeManager = upgradeManager
    }

    private fun startCheck() {
        Log.d("自动更新", "startCheck: ")
        // CHECKING is pushed before startAutoCheck. mUpgradeManager is null until updateCheck has
        // run, and then the check does nothing.
        whiteboardFragment?.updateUpgradeInfo(UpgradeInfo(
            "1.1.5(20260901)", null, false, false, 0, UpgradeState.CHECKING, null))
        mUpgradeManager?.startAutoCheck()
    }

    /**
     * Both overrides only forward to the DownloadFileManager implementations.
     */
    private class MyDownloadFileManger(context: Context, config: DownloadConfig) : DownloadFileManager(context, config){
        override fun showUnknownDialog() {
            super.showUnknownDialog()
        }

        override fun showInstallDialog() {
            super.showInstallDialog()
        }
    }

    private fun initDownloadManger(info: NewVersionEntity, currentVerName: String, app: String): DownLoadManagerProcessor<*>? {
        // The APK is saved under the version name, which is the same name findApkInDownloadDir
        // looks up on the next check.
        val downloadConfig: DownloadConfig = DownloadConfig.Builder()
            .setRequire(true)
            .setInstallWay(InstallWay.DEFAULT)
            .setApkName(currentVerName)
            .setSupportIncremental(false)
            .build()
        runOnUiThread() {
            mDownloadConfig = downloadConfig
            // The manager and its processor are built once and then reused. A later call only
            // replaces mDownloadConfig; the existing manager keeps the config it was built with.
            if (mDownloadFileManager == null) {
                mDownloadFileManager = MyDownloadFileManger(this, downloadConfig)
                mDownloadFileManager?.setDownloadProcessor(object : DownloadProcessor {
                    override fun onDownloadStart() {
                        Log.d("自动更新", "onDownloadStart: ")
                        // Clears the flag at the start so a click during the download does not try
                        // to install.
                        isDownloaded = false
                        whiteboardFragment?.updateUpgradeInfo(UpgradeInfo(
                            "1.1.5(20260901)", null, false, false, 0, UpgradeState.DOWNLOADING, null))
                    }

                    override fun onDownLoading(progress: Int) {
                        // Progress reaches both the dialog and the fragment; the fragment receives
                        // it in the fifth UpgradeInfo argument.
                        mUpdateDialogFragment?.setProgress(progress)
                        whiteboardFragment?.updateUpgradeInfo(UpgradeInfo(
                            "1.1.5(20260901)", null, false, false, progress, UpgradeState.DOWNLOADING, null))
                        Log.d("自动更新", "onDownLoading: " + progress)
                    }

                    override fun onDownLoadFinish() {
                        // PrepareInstall plus isDownloaded = true make the next dialog click call
                        // showInstallDialog.
                        mUpdateDialogFragment?.setState(UpdateDialogFragment.UpdateState.PrepareInstall)
                        isDownloaded = true
                        whiteboardFragment?.updateUpgradeInfo(UpgradeInfo(
                            "1.1.5(20260901)", null, false, false, 0, UpgradeState.DOWNLOADED, null))
                        Log.d("自动更新", "onDownLoadFinish: ")
                    }

                    override fun onDownLoadFail() {
                        Log.d("自动更新", "onDownLoadFail: ")
                        offerDownloadAgain("onDownLoadFail")
                    }

                    override fun onApkMd5Fail() {
                        Log.d("自动更新", "onApkMd5Fail: ")
                        // The file that failed the check is not offered for install; the next click
                        // downloads again.
                        offerDownloadAgain("onApkMd5Fail")
                    }

                    // Shared by the download and checksum failures. It resets the dialog to
                    // PrepareDownload and clears isDownloaded so the next click downloads again,
                    // and it sends FAILED with the callback's name as the reason.
                    private fun offerDownloadAgain(reason: String) {
                        isDownloaded = false
                        mUpdateDialogFragment?.setState(UpdateDialogFragment.UpdateState.PrepareDownload)
                        whiteboardFragment?.updateUpgradeInfo(UpgradeInfo(
                            "1.1.5(20260901)", null, false, false, 0, UpgradeState.FAILED, reason))
                    }

                    override fun onInstallReadied() {
                        Log.d("自动更新", "onInstallReadied: ")
                    }

                    override fun onInstallStart() {
                        Log.d("自动更新", "onInstallStart: ")
                        whiteboardFragment?.updateUpgradeInfo(UpgradeInfo(
                            "1.1.5(20260901)", null, false, false, 0, UpgradeState.INSTALLING, null))
                    }

                    override fun onInstallFinish() {
                        Log.d("自动更新", "onInstallFinish: ")
                        whiteboardFragment?.updateUpgradeInfo(UpgradeInfo(
                            "1.1.5(20260901)", null, false, false, 0, UpgradeState.INSTALLED, null))
                    }

                    override fun onInstallFail(message: String) {
                        // The installer's message is passed to the fragment as the failure reason.
                        whiteboardFragment?.updateUpgradeInfo(UpgradeInfo(
                            "1.1.5(20260901)", null, false, false, 0, UpgradeState.FAILED, message))
                        Log.d("自动更新", "onInstallFail: " + message)
                    }
                })
            }
        }
        return mDownloadFileManager
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults) // the fragments' launchers
        // EasyPermissions matches the request code and calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        Log.d("自动更新", "onPermissionsGranted: ")
        // A grant arriving after the dialog starts the deferred update check.
        startCheck()
    }

    /**
     * A denial does nothing, so the update check stays unstarted until the permissions are granted
     * later.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("自动更新", "onActivityResult:requestCode:  " + requestCode + " resultCode: " + resultCode)
        when (requestCode) {
            // Reached on return from the unknown-sources settings screen opened through the
            // download manager. The install runs only if the permission is now held.
            DownloadFileManager.REQUEST_CODE_UNKNOWN -> {
                var hasInstallPermission = false
                // canRequestPackageInstalls exists from API 26. Earlier releases have no per-app
                // check here, so they are treated as allowed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    hasInstallPermission = packageManager.canRequestPackageInstalls()
                } else {
                    hasInstallPermission = true
                }
                Log.d("自动更新", "onActivityResult: canRequestPackageInstalls=" + hasInstallPermission)
                if (hasInstallPermission) {
                    Log.d("自动更新", "onActivityResult: 开始安装")
                    mDownloadFileManager?.installApp()
                }
            }
        }
    }

    /**
     * These UpdateListener callbacks only log; the fragment gets its status from the
     * DownloadProcessor callbacks instead.
     */
    override fun onUpdate(hasUpdate: Boolean) {
        Log.d("自动更新", "onUpdate: ")
    }

    override fun onProgress(progress: Int) {
        Log.d("自动更新", "onProgress: ")
    }

    override fun onDownloadFinish() {
        Log.d("自动更新", "onDownloadFinish: ")
    }

    override fun onDownLoadError(reason: Int) {
        Log.d("自动更新", "onDownLoadError: ")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both managers stop calling into this destroyed activity once its listeners are removed.
        ocrListener?.let { OcrModelUpdateManager.removeListener(it) }
        mUpgradeManager?.removeUpdateListener(this)
    }

    /**
     * Looks for a file named exactly fileName, first in the public Downloads directory and then in
     * the app-specific external Downloads directory. Returns the first one that exists, or null.
     */
    fun findApkInDownloadDir(context: Context, fileName: String): File? {
        // 先查找公共下载目录
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (downloadDir != null && downloadDir.exists()) {
            val targetFile = File(downloadDir, fileName)
            if (targetFile.exists()) return targetFile
        }

        // 再查找应用私有下载目录
        val possibleFiles = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        if (possibleFiles != null) {
            val targetFile = File(possibleFiles, fileName)
            if (targetFile.exists()) return targetFile
        }

        return null
    }

    // 外部调用的版本比较主方法
    fun compareVersion(v1: String, v2: String): Int {
        // Compares the base versions numerically first and the build numbers only on a tie. For
        // example, "1.1.5(20260901)" against "1.1.5(20260902)" ties on base, and the builds give a
        // negative result.
        val (baseVer1, buildNum1) = parseVersion(v1)
        val (baseVer2, buildNum2) = parseVersion(v2)

        // 先比较版本号
        val baseCompare = compareNumberVersion(baseVer1, baseVer2)
        // Build numbers are compared as strings, character by character.
        if (baseCompare != 0) return baseCompare

        // 版本号相同则比较构建号
        return buildNum1.compareTo(buildNum2)
    }

    // 提取版本号和构建号
    fun parseVersion(ver: String): Pair<String, String> {
        // Matches the first "x.y.z(build)" anywhere in the text, so surrounding text such as a
        // suffix is ignored.
        val regex = """(\d+\.\d+\.\d+)\((\d+)\)""".toRegex()
        // Text without that pattern becomes ("0.0.0", "0"), which compares below any real version.
        return regex.find(ver)?.let {
            val (base, build) = it.destructured
            base to build
        } ?: Pair("0.0.0", "0")
    }
    // 比较基础版本号（如 1.2.3 vs 1.3.0）
    fun compareNumberVersion(a: String, b: String): Int {
        // The inputs come from parseVersion, so each part is digits only.
        val aParts = a.split(".").map { it.toInt() }
        val bParts = b.split(".").map { it.toInt() }

        // The shorter list is padded with zeros, so "1.2" and "1.2.0" compare equal; the first
        // differing part decides the result.
        val maxLen = maxOf(aParts.size, bParts.size)
        repeat(maxLen) { i ->
            val aVal = if (i in aParts.indices) aParts[i] else 0
            val bVal = if (i in bParts.indices) bParts[i] else 0
            if (aVal != bVal) return aVal.compareTo(bVal)
        }
        return 0
    }

    companion object {
        /**
         * Fallback extras read by extractSharedImageUri and handleExternalImageIntent, and cleared
         * along with the standard share fields.
         */
        private const val EXTRA_WHITEBOARD_FILE_URI = "whiteboard_file_uri"
        private const val EXTRA_WHITEBOARD_FILE_NAME = "whiteboard_file_name"
        private const val IMAGE_MIME_PREFIX = "image/"
        private const val STATE_EXTERNAL_IMAGE_INTENT_CONSUMED = "external_image_intent_consumed"
    }

}
