/*
 * Update prompt dialog that shows one action button, labelled for download or install by its
 * state, and swaps it for a progress bar and percentage text once progress is reported. The caller
 * passes a layout id and version name to the constructor and sets the click and dismiss listeners.
 * It then drives the dialog with setState, setProgress and setProgressText, which may run before
 * the view exists. A button click is forwarded to the click listener with the dialog and which =
 * 0. showAllowingStateLoss adds the fragment in a transaction committed with state loss allowed.
 */
package com.gartanix.whiteboardlocal.activity

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.gartanix.whiteboardlocal.R

class UpdateDialogFragment (layoutId:Int = -1,versionName:String = ""): DialogFragment(){
    enum class UpdateState {
        PrepareDownload, PrepareInstall
    }

    private var mLayoutId = -1
    private var mVersionName = "0.0.0"
    /**
     * String resource id for the progress text, or -1 when unset. It is kept so that a value set
     * before the view exists is applied in onCreateView.
     */
    private var mProgressTextId = -1

    private var mProgressBar: ProgressBar? = null
    private var mProgressText: TextView? = null
    private var mVersionNameTV: TextView? = null
    private var mOnClickListener: DialogInterface.OnClickListener? = null
    private var updateTv: TextView? = null

    /**
     * Starts as PrepareDownload. configActionBtnText reads it on view creation and on every
     * setState call.
     */
    private var state = UpdateState.PrepareDownload
    private var mOnDismissListener: DialogInterface.OnDismissListener? = null


    init {
        mVersionName = versionName
        mLayoutId = layoutId

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored by the FragmentManager (e.g. after a rotation) without its layout and listeners:
        // removed, the activity offers a new dialog at its next check.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(mLayoutId, null)

        mProgressBar = view.findViewById(R.id.update_progress)
        mProgressText = view.findViewById(R.id.percentNum)
        mVersionNameTV = view.findViewById(R.id.downloadSubTitle)

        mVersionNameTV?.text=mVersionName
        if (mProgressTextId != -1) {
            mProgressText?.setText(mProgressTextId)
        }

        updateTv = view.findViewById(R.id.download_btn)
        updateTv?.setOnClickListener {
            mOnClickListener?.onClick(getDialog(), 0)
        }
        // Each new view starts with the button shown and progress hidden, even if progress was
        // reported before.
        configActionBtnText()
        return view
    }

    private fun configActionBtnText() {
        if (state == UpdateState.PrepareDownload) {
            updateTv?.text = getString(R.string.upgrade_upgrade_text)
        } else {
            updateTv?.text = getString(R.string.upgrade_install)
        }
        // A state change also hides any progress shown, returning to the button layout.
        mProgressBar?.visibility = View.GONE
        mProgressText?.visibility = View.GONE
        updateTv?.visibility = View.VISIBLE
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        mOnDismissListener?.onDismiss(dialog)
    }

    /**
     * Before onCreateView all views are null and nothing happens. The value is not stored, so a
     * later view does not show it. For example, 42 sets the bar to 42 and the text to "42%".
     */
    fun setProgress(progress: Int) {
        if (updateTv?.getVisibility() == View.VISIBLE) {
            updateTv?.setVisibility(View.GONE)
        }

        if (mProgressBar?.getVisibility() == View.GONE) {
            mProgressBar?.setVisibility(View.VISIBLE)
        }

        if (mProgressText?.getVisibility() == View.GONE) {
            mProgressText?.setVisibility(View.VISIBLE)
        }

        if (mProgressBar != null && mProgressText != null) {
            mProgressBar?.progress = progress
            mProgressText?.setText(progress.toString() + "%")
        }
    }

    fun setProgressText(text: Int) {
        mProgressTextId = text
        // Applied now if the view exists, and again from mProgressTextId when the view is created.
        mProgressText?.setText(text)
    }

    fun setState(state: UpdateState) {
        this.state = state
        configActionBtnText()
    }

    fun setOnClickListener(onClickListener: DialogInterface.OnClickListener) {
        mOnClickListener = onClickListener
    }

    fun setOnDismissListener(listener: DialogInterface.OnDismissListener) {
        mOnDismissListener = listener
    }

    fun showAllowingStateLoss(manager: FragmentManager, tag: String?) {
        // 通过反射设置字段，实现允许状态丢失的显示
        setBooleanField("mDismissed", false)
        setBooleanField("mShownByMe", true)

        // No container id is given, so the fragment is added without being placed in a layout
        // view. commitAllowingStateLoss is not rejected when the FragmentManager has already saved
        // its state.
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        ft.commitAllowingStateLoss() // 使用允许状态丢失的提交方法
    }

    // 通过反射设置私有布尔字段
    private fun setBooleanField(fieldName: String, value: Boolean) {
        try {
            val field = DialogFragment::class.java.getDeclaredField(fieldName)
            field.isAccessible = true // 允许访问私有字段
            field.setBoolean(this, value) // 设置字段值
        } catch (e: Exception) {
            // If a field cannot be found or set, the error is only printed and the dialog is still
            // added.
            e.printStackTrace()
        }
    }

}
