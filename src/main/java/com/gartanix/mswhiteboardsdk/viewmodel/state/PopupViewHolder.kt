/*
 * Plain holder of nullable references, one field per popup or dialog type; it opens and closes
 * nothing itself.
 */
package com.gartanix.mswhiteboardsdk.viewmodel.state

import com.gartanix.mswhiteboardsdk.dialog.AboutDialog
import com.gartanix.mswhiteboardsdk.dialog.PenCalibrationDialog
import com.gartanix.mswhiteboardsdk.dialog.Scan2SaveDialog
import com.gartanix.mswhiteboardsdk.popup.BackgroundSelectPopup
import com.gartanix.mswhiteboardsdk.popup.BackgroundSelectPopup02
import com.gartanix.mswhiteboardsdk.popup.BackgroundSelectPopup4Local
import com.gartanix.mswhiteboardsdk.popup.ClearPanelPopup
import com.gartanix.mswhiteboardsdk.popup.ColorWheelPopup
import com.gartanix.mswhiteboardsdk.popup.EraseClearAppPopup
import com.gartanix.mswhiteboardsdk.popup.JoinMeetingPopup
import com.gartanix.mswhiteboardsdk.popup.LinePanelPopup
import com.gartanix.mswhiteboardsdk.popup.PageThumbPopup
import com.gartanix.mswhiteboardsdk.popup.PenPanelPopup
import com.gartanix.mswhiteboardsdk.popup.PenPanelPopup02
import com.gartanix.mswhiteboardsdk.popup.ShapePanelPopup
import com.gartanix.mswhiteboardsdk.popup.ToolsPopup

/**
 * The popups and dialogs a whiteboard fragment has open, one slot each. A filled slot keeps the
 * same popup from being opened twice; releaseAllPopup empties every slot.
 */
class PopupViewHolder {
    /**
     * Each field starts null; a non-null value is an instance to reuse or dismiss, not proof that
     * it is on screen.
     */
    var aboutDialog: AboutDialog? = null
    /**
     * The three background pickers have separate slots, so an open one doesn't block the other
     * two.
     */
    var backgroundSelectPopup: BackgroundSelectPopup? = null
    var backgroundSelectPopup02: BackgroundSelectPopup02? = null
    var backgroundSelectPopup4Local: BackgroundSelectPopup4Local? = null
    /**
     * Named clearAllPopup, but holds a ClearPanelPopup.
     */
    var clearAllPopup: ClearPanelPopup? = null
    var colorWheelPopup: ColorWheelPopup? = null
    var eraseClearAppPopup: EraseClearAppPopup? = null
    var joinMeetingPopup: JoinMeetingPopup? = null
    var linePanelPopup: LinePanelPopup? = null
    var penCalibrationDialog: PenCalibrationDialog? = null
    var penPanelPopup: PenPanelPopup? = null
    var penPanelPopup02: PenPanelPopup02? = null
    var scan2SaveDialog: Scan2SaveDialog? = null
    var shapePanelPopup: ShapePanelPopup? = null
    /**
     * Named thumbPopup, but holds a PageThumbPopup.
     */
    var thumbPopup: PageThumbPopup? = null
    var toolsPopup: ToolsPopup? = null

    /**
     * Only nulls the references: a popup still showing is not dismissed here, and after this call
     * it is no longer tracked, so its slot no longer blocks opening another.
     */
    fun releaseAllPopup() {
        aboutDialog = null
        backgroundSelectPopup = null
        backgroundSelectPopup02 = null
        backgroundSelectPopup4Local = null
        clearAllPopup = null
        colorWheelPopup = null
        eraseClearAppPopup = null
        joinMeetingPopup = null
        linePanelPopup = null
        penCalibrationDialog = null
        penPanelPopup = null
        penPanelPopup02 = null
        scan2SaveDialog = null
        shapePanelPopup = null
        thumbPopup = null
        toolsPopup = null
    }
}
