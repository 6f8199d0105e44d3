/*
 * Shows a centered popup that collects a file name, a save type and a storage target, and hands
 * them to a listener as a LocalWhiteboardSaveRequest. onCreate binds the views, fills in a
 * timestamp default name and the starting selections, and wires the clicks. The two PopupMenus
 * change selectedType and selectedStorage, and the matching text is refreshed after each change.
 * The dialog never closes itself on save; the caller drives the busy state with setSaving and
 * closes it with dismissAfterSave.
 */
package com.gartanix.mswhiteboardsdk.dialog

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import com.lxj.xpopup.core.CenterPopupView
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.localfile.export.LocalWhiteboardSaveAction
import com.gartanix.mswhiteboardsdk.localfile.export.LocalWhiteboardSaveRequest
import com.gartanix.mswhiteboardsdk.localfile.export.LocalWhiteboardSaveType
import com.gartanix.mswhiteboardsdk.localfile.export.LocalWhiteboardStorageTarget
import com.gartanix.mswhiteboardsdk.view.LoadingHUD
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LocalWhiteboardSaveDialog(
    context: Context,
    private val action: LocalWhiteboardSaveAction,
    private val storageTargets: List<LocalWhiteboardStorageTarget>
) : CenterPopupView(context) {
    /**
     * Stays null until setOnSaveRequestedListener is called, so a save tap before then does
     * nothing.
     */
    private var onSaveRequested: ((LocalWhiteboardSaveRequest) -> Unit)? = null

    private var selectedType = LocalWhiteboardSaveType.SOURCE
    /**
     * first() throws on an empty list, so storageTargets must hold at least one entry; the
     * launcher checks this before building the dialog.
     */
    private var selectedStorage = storageTargets.first()

    /**
     * These views are assigned only in onCreate, so public methods called before the popup is
     * created must check isInitialized first.
     */
    private lateinit var fileNameInput: EditText
    private lateinit var fileTypeValue: TextView
    private lateinit var storageValue: TextView
    private lateinit var cancelButton: TextView
    private lateinit var saveButton: TextView
    private lateinit var loadingHud: LoadingHUD

    override fun getImplLayoutId(): Int {
        return R.layout.dialog_local_whiteboard_save
    }

    override fun getPopupWidth(): Int {
        return resources.getDimension(R.dimen.xm480).toInt()
    }

    override fun getPopupHeight(): Int {
        return resources.getDimension(R.dimen.xm500).toInt()
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<View>(R.id.iv_close).setOnClickListener { dismiss() }

        fileNameInput = findViewById(R.id.et_file_name)
        fileTypeValue = findViewById(R.id.tv_file_type_value)
        storageValue = findViewById(R.id.tv_storage_value)
        cancelButton = findViewById(R.id.btn_cancel)
        saveButton = findViewById(R.id.btn_save)
        loadingHud = findViewById(R.id.loading_hud_save)

        // The default name is the current time down to milliseconds, so two dialogs opened within
        // the same second still get different names.
        fileNameInput.setText(defaultFileName())
        updateFileTypeText()
        updateStorageText()
        saveButton.setText(action.buttonTextRes)

        fileTypeValue.setOnClickListener(this::showFileTypeMenu)
        storageValue.setOnClickListener(this::showStorageMenu)
        cancelButton.setOnClickListener { dismiss() }
        // The dialog is not dismissed here, so closing and any busy state are left to the
        // listener.
        saveButton.setOnClickListener {
            onSaveRequested?.invoke(
                LocalWhiteboardSaveRequest(
                    fileNameInput.text?.toString().orEmpty(),
                    selectedType,
                    selectedStorage,
                    action
                )
            )
        }
    }

    fun setOnSaveRequestedListener(listener: (LocalWhiteboardSaveRequest) -> Unit): LocalWhiteboardSaveDialog {
        onSaveRequested = listener
        return this
    }

    /**
     * Returns early if onCreate has not run yet, so a call made before the popup is created is
     * ignored instead of throwing on an unset view.
     */
    fun setSaving(saving: Boolean) {
        if (!::saveButton.isInitialized) {
            return
        }
        // Every input is disabled while saving, so the selection cannot change and a second
        // request cannot be sent mid-save.
        saveButton.isEnabled = !saving
        cancelButton.isEnabled = !saving
        fileNameInput.isEnabled = !saving
        fileTypeValue.isEnabled = !saving
        storageValue.isEnabled = !saving
        saveButton.alpha = if (saving) 0.6f else 1f
        if (saving) {
            loadingHud.show("")
        } else {
            loadingHud.dismiss()
        }
    }

    /**
     * Hides the HUD only if the views exist, then closes the popup whether or not it was busy.
     */
    fun dismissAfterSave() {
        if (::loadingHud.isInitialized) {
            loadingHud.dismiss()
        }
        dismiss()
    }

    private fun showFileTypeMenu(anchor: View) {
        PopupMenu(context, anchor).apply {
            // Each item id is the type's index in values(), so the click handler maps the id back
            // through the same array.
            LocalWhiteboardSaveType.values().forEachIndexed { index, type ->
                menu.add(0, index, index, type.labelRes)
            }
            setOnMenuItemClickListener { item ->
                selectedType = LocalWhiteboardSaveType.values()[item.itemId]
                updateFileTypeText()
                true
            }
            show()
        }
    }

    private fun showStorageMenu(anchor: View) {
        PopupMenu(context, anchor).apply {
            // Item ids are list positions, and the click handler picks the target by that
            // position.
            storageTargets.forEachIndexed { index, target ->
                menu.add(0, index, index, target.title)
            }
            setOnMenuItemClickListener { item ->
                selectedStorage = storageTargets[item.itemId]
                updateStorageText()
                true
            }
            show()
        }
    }

    private fun updateFileTypeText() {
        fileTypeValue.setText(selectedType.labelRes)
    }

    private fun updateStorageText() {
        storageValue.text = selectedStorage.title
    }

    private fun defaultFileName(): String {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return SimpleDateFormat(FILE_NAME_PATTERN, Locale.US).format(Date())
    }

    private companion object {
        const val FILE_NAME_PATTERN = "yyyy-MM-dd-HH-mm-ss-SSS"
    }
}
