/*
 * A dialog for browsing storage volumes and their folders through DocumentFile. It starts at a
 * list of storage roots, then pushes each opened folder onto a navigation stack and lists that
 * folder on one background thread. Results are posted back to the UI thread and kept only if their
 * generation number is still current. Choosing a file logs its details, shows a toast and closes
 * the dialog.
 */
package com.gartanix.whiteboardlocal.activity

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.Gravity
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.documentfile.provider.DocumentFile
import com.anggrayudi.storage.file.DocumentFileCompat
import java.io.File
import java.util.concurrent.Executors

/**
 * Verification dialog that browses storage roots and directories through SimpleStorage.
 */
class SimpleStorageTestDialog(context: Context) : Dialog(context) {

    /**
     * Pairs a file with its list label; a row's position in the adapter matches its index in
     * entries only while entries is non-empty, since placeholder rows have no Entry.
     */
    private data class Entry(
        val file: DocumentFile,
        val label: String,
    )

    /**
     * One worker thread, so directory listings run off the UI thread one after another.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Empty means the roots view is showing; the last element is the folder currently listed.
     */
    private val navigationStack = ArrayDeque<DocumentFile>()
    private val entries = mutableListOf<Entry>()

    private lateinit var titleView: TextView
    private lateinit var pathView: TextView
    private lateinit var backButton: Button
    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var listView: ListView
    /**
     * Bumped by every new view and by dismiss; a background listing keeps the value it started
     * with and drops its result if the two differ.
     */
    private var loadingGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(createContentView())
        setCanceledOnTouchOutside(true)
        showStorageRoots()
    }

    override fun onStart() {
        super.onStart()
        window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setDimAmount(0.45f)
            attributes = attributes.apply {
                // For example, a 1080-pixel-wide screen gives a dialog 885 pixels wide.
                width = (context.resources.displayMetrics.widthPixels * 0.82f).toInt()
                height = (context.resources.displayMetrics.heightPixels * 0.78f).toInt()
                gravity = Gravity.CENTER
            }
        }
    }

    override fun dismiss() {
        // Bumping the generation makes any listing still posting back be ignored; shutdownNow also
        // interrupts the running task.
        loadingGeneration++
        executor.shutdownNow()
        super.dismiss()
    }

    private fun createContentView(): LinearLayout {
        val density = context.resources.displayMetrics.density
        // For example, at density 2.75, dp(16) gives 44 pixels, truncated toward zero.
        fun dp(value: Int): Int = (value * density).toInt()

        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(20), dp(24), dp(20))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dp(16).toFloat()
            }

            val header = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            backButton = Button(context).apply {
                text = "返回上一级"
                isAllCaps = false
                setOnClickListener { navigateBack() }
            }
            titleView = TextView(context).apply {
                text = "SimpleStorage 验证"
                textSize = 22f
                setTextColor(Color.BLACK)
                setPadding(dp(16), 0, 0, 0)
            }
            header.addView(backButton, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dp(48),
            ))
            // Zero width with weight 1 lets the title take whatever space the back button leaves.
            header.addView(titleView, LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f,
            ))

            pathView = TextView(context).apply {
                textSize = 15f
                setTextColor(Color.DKGRAY)
                setPadding(0, dp(12), 0, dp(12))
            }

            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, mutableListOf())
            listView = ListView(context).apply {
                dividerHeight = 1
                adapter = this@SimpleStorageTestDialog.adapter
                // Taps on placeholder rows find no entry at that position and do nothing.
                setOnItemClickListener { _, _, position, _ ->
                    entries.getOrNull(position)?.let(::openEntry)
                }
            }

            addView(header)
            addView(pathView)
            // Zero height with weight 1 makes the list fill the height left below the header and
            // path.
            addView(listView, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f,
            ))
        }
    }

    private fun showStorageRoots() {
        // Bumping the generation here discards a folder listing still in flight when the user
        // returns to the roots.
        loadingGeneration++
        navigationStack.clear()
        titleView.text = "存储设备"
        pathView.text = "SimpleStorage · 选择存储位置"
        backButton.isEnabled = false

        // Roots are built on the UI thread; any file that DocumentFileCompat cannot convert is
        // dropped.
        val roots = findStorageRoots().mapNotNull { DocumentFileCompat.fromFile(context, it) }
        entries.clear()
        entries += roots.map { root ->
            Entry(root, displayNameForRoot(root))
        }
        updateList()
    }

    private fun findStorageRoots(): List<File> {
        val roots = mutableListOf<File>()
        roots += Environment.getExternalStorageDirectory()

        // App files dirs sit four levels below their volume root (Android/data/<pkg>/files)
        context.getExternalFilesDirs(null).forEach { appDir ->
            var current: File? = appDir
            // For example, /storage/emulated/0/Android/data/pkg/files climbs to
            // /storage/emulated/0; a null entry from getExternalFilesDirs stays null and is
            // skipped.
            repeat(4) { current = current?.parentFile }
            current?.let(roots::add)
        }

        // The primary volume usually appears twice, once from Environment and once from the app
        // directory, so duplicates are removed by canonical path, or by absolute path if resolving
        // it throws.
        return roots
            .filter { it.exists() && it.isDirectory && it.canRead() }
            .distinctBy { runCatching { it.canonicalPath }.getOrDefault(it.absolutePath) }
    }

    private fun displayNameForRoot(file: DocumentFile): String {
        val path = file.uri.path.orEmpty()
        // A URI path containing emulated/0 gets a fixed label; other roots use the file name, or
        // the last path segment when the name is null.
        return if ("emulated/0" in path) {
            "[存储] 本机存储"
        } else {
            "[存储] ${file.name ?: path.substringAfterLast('/')}"
        }
    }

    private fun openEntry(entry: Entry) {
        // Folders are pushed and listed; anything else counts as a final selection.
        if (entry.file.isDirectory) {
            navigationStack.addLast(entry.file)
            loadCurrentDirectory()
        } else {
            Log.i(
                TAG,
                "SimpleStorage selected: name=${entry.file.name}, uri=${entry.file.uri}, " +
                    "size=${entry.file.length()}, readable=${entry.file.canRead()}"
            )
            Toast.makeText(context, "已选择：${entry.file.name}", Toast.LENGTH_SHORT).show()
            dismiss()
        }
    }

    private fun navigateBack() {
        if (navigationStack.isEmpty()) return
        // Popping the last folder leaves the stack empty, which returns to the roots view.
        navigationStack.removeLast()
        if (navigationStack.isEmpty()) {
            showStorageRoots()
        } else {
            loadCurrentDirectory()
        }
    }

    private fun loadCurrentDirectory() {
        val current = navigationStack.lastOrNull() ?: run {
            showStorageRoots()
            return
        }

        // Captured before the worker starts, so the posted callback can tell whether a newer view
        // replaced this one.
        val generation = ++loadingGeneration
        titleView.text = current.name ?: "文件列表"
        pathView.text = "SimpleStorage · ${current.uri.path ?: current.uri}"
        backButton.isEnabled = true

        // Clearing entries while a loading row shows stops that row from being tapped.
        entries.clear()
        adapter.clear()
        adapter.add("正在读取…")

        executor.execute {
            val result = runCatching {
                current.listFiles()
                    .sortedWith(compareBy<DocumentFile>({ !it.isDirectory }, { it.name?.lowercase() ?: "" }))
                    .map { Entry(it, formatEntry(it)) }
            }
            // UI and shared lists are touched only on the main thread through this post.
            listView.post {
                // Ignore results from a listing that has since been superseded or dismissed
                if (!isShowing || generation != loadingGeneration) return@post
                result.onSuccess { items ->
                    entries.clear()
                    entries += items
                    updateList()
                }.onFailure { error ->
                    Log.e(TAG, "SimpleStorage list failed: ${current.uri}", error)
                    entries.clear()
                    adapter.clear()
                    adapter.add("读取失败：当前目录不可访问")
                }
            }
        }
    }

    private fun formatEntry(file: DocumentFile): String {
        return if (file.isDirectory) {
            "[目录] ${file.name ?: "未命名目录"}"
        } else {
            "[文件] ${file.name ?: "未命名文件"}    ${formatSize(file.length())}"
        }
    }

    /**
     * Uses 1024-based units; for example, 1536 bytes gives 1.5 KB. The decimal mark follows the
     * default locale.
     */
    private fun formatSize(bytes: Long): String = when {
        bytes < 1024L -> "$bytes B"
        bytes < 1024L * 1024L -> "%.1f KB".format(bytes / 1024.0)
        bytes < 1024L * 1024L * 1024L -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
        else -> "%.1f GB".format(bytes / (1024.0 * 1024.0 * 1024.0))
    }

    /**
     * Rebuilds the adapter from entries, showing a single empty-folder row when there are none.
     */
    private fun updateList() {
        adapter.clear()
        if (entries.isEmpty()) {
            adapter.add("当前目录为空")
        } else {
            adapter.addAll(entries.map { it.label })
        }
    }

    private companion object {
        const val TAG = "SimpleStorageTest"
    }
}
