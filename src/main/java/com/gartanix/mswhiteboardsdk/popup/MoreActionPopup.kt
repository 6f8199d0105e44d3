/*
 * Shows a row of six action icons attached to an anchor view and reports taps and dismissal to a
 * single PopupListener. onCreate sets the popup's placement and animation, looks up the icons in
 * the inflated layout, groups them in imageViews and installs the click handlers. Each handler
 * first marks its own icon as the only selected one, then passes the matching ActionType value to
 * the listener. Dismissal is reported separately through onPopupDismissed.
 */
package com.gartanix.mswhiteboardsdk.popup

import android.content.Context
import android.widget.ImageView
import com.lxj.xpopup.core.AttachPopupView
import com.lxj.xpopup.enums.PopupAnimation
import com.gartanix.mswhiteboardsdk.R

class MoreActionPopup(context: Context) : AttachPopupView(context) {

    private lateinit var saveImg: ImageView
    private lateinit var openFileImg: ImageView
    private lateinit var shareImg: ImageView
    private lateinit var emailImg: ImageView
    private lateinit var splitImg: ImageView
    private lateinit var backgroundImg: ImageView
    /**
     * Filled in onCreate and read by clearSelectedState, so no icon click can be handled before
     * onCreate has run.
     */
    private lateinit var imageViews: List<ImageView>

    private var popupistener:PopupListener? = null

    override fun getImplLayoutId(): Int {
        return R.layout.popup_moreaction
    }
    /**
     * The same listener receives both the action clicks and the dismiss notice, so passing null
     * silences both.
     */
    fun setOnPopupDismissListener(listener: PopupListener?) {
        popupistener = listener
    }
    override fun onCreate() {
        super.onCreate()
        // These popupInfo settings center the popup horizontally, slide it in from the bottom with
        // a fade, and turn off the shadow background.
        popupInfo.isCenterHorizontal = true
        popupInfo.popupAnimation = PopupAnimation.ScrollAlphaFromBottom
        popupInfo.hasShadowBg = false
        popupInfo.hasStatusBar = false

        saveImg = findViewById(R.id.save_img)
        openFileImg = findViewById(R.id.openfile_img)
        shareImg = findViewById(R.id.share_img)
        emailImg = findViewById(R.id.email_img)
        splitImg = findViewById(R.id.split_img)
        backgroundImg = findViewById(R.id.background_img)

        imageViews = listOf(saveImg, openFileImg, shareImg, emailImg, splitImg, backgroundImg)

        initialClickListener()
    }
    private fun clearSelectedState() {
        for (imageView in imageViews) {
            imageView.isSelected = false
        }
    }

    private fun initialClickListener() {
        saveImg.setOnClickListener { onSaveClick() }
        openFileImg.setOnClickListener { onOpenFileClick() }
        shareImg.setOnClickListener { onShareClick() }
        emailImg.setOnClickListener { onEmailClick() }
        splitImg.setOnClickListener { onSplitClick() }
        backgroundImg.setOnClickListener { onBackgroundClick() }
    }

    private fun onSaveClick() {
        handleSelection(saveImg)
        popupistener?.onActionClick(ActionType.SAVE.value)
    }

    private fun onOpenFileClick() {
        handleSelection(openFileImg)
        popupistener?.onActionClick(ActionType.OPEN_FILE.value)
    }

    private fun onShareClick() {
        handleSelection(shareImg)
        popupistener?.onActionClick(ActionType.SHARE.value)
    }

    private fun onEmailClick() {
        handleSelection(emailImg)
        popupistener?.onActionClick(ActionType.EMAIL.value)
    }

    private fun onSplitClick() {
        handleSelection(splitImg)
        popupistener?.onActionClick(ActionType.SPLIT.value)
    }

    private fun onBackgroundClick() {
        handleSelection(backgroundImg)
        popupistener?.onActionClick(ActionType.BACKGROUND.value)
    }

    /**
     * Clearing every icon first leaves at most one selected: tapping share after save leaves only
     * shareImg selected.
     */
    private fun handleSelection(selectedView: ImageView) {
        clearSelectedState()
        selectedView.isSelected = true
    }

    /**
     * The listener is told only after super.onDismiss has run.
     */
    override fun onDismiss() {
        super.onDismiss()
        popupistener?.onPopupDismissed()
    }
}
