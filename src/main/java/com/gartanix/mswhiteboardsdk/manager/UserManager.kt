/*
 * Keeps one process-wide registry of whiteboard users, each owning a gesture dispatcher that this
 * class fills with drawing, erasing, selecting, recognition and laser gestures. The local user
 * lives in currentUserInfo, and remote users are created by createNewUser and kept in userMap
 * under their mzNumber. Every dispatcher set-up builds fresh text, shape and AI-picture
 * recognizers and stores them in three shared fields. The release, cancel, reload and readiness
 * methods therefore act only on the recognizers from the latest set-up. For the local user, the
 * field-setting overload must run before the Context overload, which reads those fields.
 */
package com.gartanix.mswhiteboardsdk.manager

import android.content.Context
import com.gartanix.mswbframework.GlobalDataManager
import com.gartanix.mswbframework.bean.MSRoleType
import com.gartanix.mswbframework.bean.MSUserInfo
import com.gartanix.mswbframework.gesture.MSGestureCompositeTrace
import com.gartanix.mswbframework.gesture.MSGestureDispatcher
import com.gartanix.mswbframework.gesture.MSGestureDrawArrowLine
import com.gartanix.mswbframework.gesture.MSGestureDrawCapsuleRect
import com.gartanix.mswbframework.gesture.MSGestureDrawCircle
import com.gartanix.mswbframework.gesture.MSGestureDrawEquilateralHexagon
import com.gartanix.mswbframework.gesture.MSGestureDrawEquilateralTriangle
import com.gartanix.mswbframework.gesture.MSGestureDrawLine
import com.gartanix.mswbframework.gesture.MSGestureDrawParallelogram
import com.gartanix.mswbframework.gesture.MSGestureDrawPentagon
import com.gartanix.mswbframework.gesture.MSGestureDrawRect
import com.gartanix.mswbframework.gesture.MSGestureDrawRhombus
import com.gartanix.mswbframework.gesture.MSGestureDrawTrace
import com.gartanix.mswbframework.gesture.MSGestureDrawTraceWithAiPic
import com.gartanix.mswbframework.gesture.MSGestureDrawTraceWithRecognize
import com.gartanix.mswbframework.gesture.MSGestureDrawTraceWithShape
import com.gartanix.mswbframework.gesture.MSGestureIndexs
import com.gartanix.mswbframework.gesture.MSGestureLaserTrace
import com.gartanix.mswbframework.gesture.MSGestureMultiTouch
import com.gartanix.mswbframework.gesture.MSGestureRectErasure
import com.gartanix.mswbframework.gesture.MSGestureSelect
import com.gartanix.mswbframework.graphic.MSGraphic
import com.gartanix.mswbframework.page.MSPage
import com.gartanix.mswhiteboardsdk.fragment.RoleType
import com.gartanix.mswhiteboardsdk.ocr.HandDrawImageGenerator
import com.gartanix.mswhiteboardsdk.ocr.HandDrawShapeRecognizer
import com.gartanix.mswhiteboardsdk.ocr.HandWriteTextRecognizer
import com.gartanix.mswhiteboardsdk.utils.WhiteboardImageLimitHelper
import com.gartanix.mswhiteboardsdk.viewmodel.state.WBUserInfo

class UserManager private constructor() {
    companion object {
        /**
         * The instance is created on the first getInstance() call. Kotlin's default lazy is
         * synchronized, so concurrent first calls still build only one instance.
         */
        private val INSTANCE: UserManager by lazy { UserManager() }

        fun getInstance(): UserManager = INSTANCE
    }

    @JvmField
    val currentUserInfo: WBUserInfo = WBUserInfo()

    fun getCurrentUserInfo(): WBUserInfo = currentUserInfo

    /**
     * Holds only users added through createNewUser, keyed by mzNumber. releaseResource empties it.
     */
    private val userMap: HashMap<String, WBUserInfo> = HashMap()
    /**
     * These are overwritten on every initGestureDispatcher call, so they hold only the most
     * recently created recognizers.
     */
    private var handDrawImageGenerator: HandDrawImageGenerator? = null
    private var handDrawShapeRecognizer: HandDrawShapeRecognizer? = null
    private var handWriteTextRecognizer: HandWriteTextRecognizer? = null

    /**
     * Only copies the values; nothing reaches the gesture framework until the Context overload
     * runs.
     */
    fun setCurrentUserInfo(nickName: String, mzNumber: String, roleType: RoleType, sessionId: String, ownerMzNumber: String) {
        currentUserInfo.nickName = nickName
        currentUserInfo.mzNumber = mzNumber
        currentUserInfo.roleType = roleType
        currentUserInfo.sessionId = sessionId
        currentUserInfo.ownerMzNumber = ownerMzNumber
    }

    /**
     * Only RoleType.Owner maps to MSRoleType.Owner; any other role becomes Participant. The third
     * MSUserInfo argument is false here and true in createNewUser. The same MSUserInfo goes to
     * this user's dispatcher and to GlobalDataManager before the gestures are registered.
     */
    fun setCurrentUserInfo(context: Context) {
        val msUserInfo = MSUserInfo(currentUserInfo.mzNumber,
            if (currentUserInfo.roleType == RoleType.Owner) MSRoleType.Owner else MSRoleType.Participant,
            false, currentUserInfo.nickName)
        currentUserInfo.msGestureDispatcher.setUserInfo(msUserInfo)
        GlobalDataManager.getInstance().setCurrentUserInfo(msUserInfo)
        initGestureDispatcher(context, currentUserInfo.msGestureDispatcher)
    }

    /**
     * Does nothing until a dispatcher has been set up, because the generator field is null before
     * then.
     */
    fun setAiCreatePicQuotaLimitEnabled(enabled: Boolean) {
        handDrawImageGenerator?.setAiCreatePicQuotaLimitEnabled(enabled)
    }

    /**
     * Builds a new instance of every gesture on each call, so no two dispatchers share gesture
     * objects.
     */
    private fun initGestureDispatcher(context: Context, msGestureDispatcher: MSGestureDispatcher) {
        val msGestureDrawTrace = MSGestureDrawTrace()
        val msGestureDrawLine = MSGestureDrawLine()
        val msGestureMultiTouch = MSGestureMultiTouch()
        val msGestureDrawArrowLine = MSGestureDrawArrowLine()
        val msGestureEraser = MSGestureRectErasure(context)
        val msGestureDrawCircle = MSGestureDrawCircle()
        val msGestureDrawEquilateralTriangle = MSGestureDrawEquilateralTriangle()
        val msGestureDrawRect = MSGestureDrawRect()
        val msGestureDrawEquilateralHexagon = MSGestureDrawEquilateralHexagon()
        val msGestureDrawPentagon = MSGestureDrawPentagon()
        val msGestureDrawParallelogram = MSGestureDrawParallelogram()
        val msGestureDrawRhombus = MSGestureDrawRhombus()
        val msGestureDrawCapsuleRect = MSGestureDrawCapsuleRect()
        val msGestureSelect = MSGestureSelect(context)
        val msGestureRecognize = MSGestureDrawTraceWithRecognize()
        val msGestureDrawTraceWithAiPic = MSGestureDrawTraceWithAiPic()
        val msGestureDrawTraceWithShape = MSGestureDrawTraceWithShape()
        val msGestureLaserTrace = MSGestureLaserTrace()

        handWriteTextRecognizer = HandWriteTextRecognizer(context)
        msGestureRecognize.attachRecognizer(handWriteTextRecognizer)
        handDrawImageGenerator = HandDrawImageGenerator(context)
        msGestureDrawTraceWithAiPic.attachRecognizer(handDrawImageGenerator)
        // Before an AI picture starts, checks that the page can take one more runtime picture. If
        // it cannot, onBlocked shows a limit toast using the Context captured here.
        msGestureDrawTraceWithAiPic.setAiPicStartInterceptor(object : MSGestureDrawTraceWithAiPic.AiPicStartInterceptor {
            override fun canStart(page: MSPage, graphics: MutableList<MSGraphic>): Boolean {
                return WhiteboardImageLimitHelper.canAddRuntimeNormalPics(page, 1)
            }

            override fun onBlocked(page: MSPage, graphics: MutableList<MSGraphic>) {
                WhiteboardImageLimitHelper.showLimitReachedToast(context)
            }
        })
        handDrawShapeRecognizer = HandDrawShapeRecognizer(context)
        msGestureDrawTraceWithShape.attachRecognizer(handDrawShapeRecognizer)
        val msGestureCompositeTrace = MSGestureCompositeTrace()

        // Registers all nineteen gestures in this order, including the select gesture that
        // unSelect looks up.
        msGestureDispatcher.apply {
            addGesture(msGestureDrawTrace)
            addGesture(msGestureEraser)
            addGesture(msGestureDrawLine)
            addGesture(msGestureMultiTouch)
            addGesture(msGestureDrawArrowLine)
            addGesture(msGestureDrawCircle)
            addGesture(msGestureDrawEquilateralTriangle)
            addGesture(msGestureDrawRect)
            addGesture(msGestureDrawEquilateralHexagon)
            addGesture(msGestureDrawPentagon)
            addGesture(msGestureDrawParallelogram)
            addGesture(msGestureDrawRhombus)
            addGesture(msGestureDrawCapsuleRect)
            addGesture(msGestureSelect)
            addGesture(msGestureRecognize)
            addGesture(msGestureDrawTraceWithAiPic)
            addGesture(msGestureDrawTraceWithShape)
            addGesture(msGestureCompositeTrace)
            addGesture(msGestureLaserTrace)
        }
    }

    /**
     * Does nothing unless the local dispatcher's current gesture is GESTURE_SELECT. The safe cast
     * also skips the call if the gesture at that index is not an MSGestureSelect.
     */
    fun unSelect() {
        if (currentUserInfo.msGestureDispatcher.getCurrentGestureIndex() == MSGestureIndexs.GESTURE_SELECT) {
            (currentUserInfo.msGestureDispatcher.getGesture(currentUserInfo.msGestureDispatcher.getCurrentGestureIndex()) as? MSGestureSelect)?.unSelectedAll()
        }
    }

    /**
     * When mzNumber is empty or already registered, returns a detached blank WBUserInfo that is
     * not stored in userMap, so the result is never null. For example, a second call with the same
     * mzNumber leaves the first user in the map.
     */
    fun createNewUser(context:Context, nickName: String, mzNumber: String, roleType: RoleType, sessionId: String, ownerMzNumber: String): WBUserInfo {
        if (mzNumber.isEmpty()) {
            return WBUserInfo()
        }

        if (userMap.containsKey(mzNumber)) {
            return WBUserInfo()
        }

        val newUser = WBUserInfo(nickName, mzNumber, roleType, sessionId, ownerMzNumber)
        val msUserInfo = MSUserInfo(mzNumber, if (newUser.roleType == RoleType.Owner) MSRoleType.Owner else MSRoleType.Participant, true, nickName)
        newUser.msGestureDispatcher.setUserInfo(msUserInfo)
        initGestureDispatcher(context, newUser.msGestureDispatcher)
        userMap[mzNumber] = newUser
        return newUser
    }


    /**
     * Gives null for any number not added through createNewUser.
     */
    fun getUser(mzNumber: String): WBUserInfo? {
        return userMap[mzNumber]
    }

    /**
     * Shuts down the recognizers from the last dispatcher set-up and forgets all remote users.
     * currentUserInfo and its dispatcher are left untouched, and the recognizer fields keep their
     * references.
     */
    fun releaseResource() {
        handWriteTextRecognizer?.unInitOCR()
        handDrawShapeRecognizer?.unInitOCR()
        handDrawImageGenerator?.release()
        userMap.clear()
    }

    fun cancelAiGeneration() {
        handDrawImageGenerator?.cancel()
    }

    /**
     * Both recognizers are reinitialized before the results are combined, so a text failure does
     * not skip the shape reload. Returns false if either recognizer is missing or fails, for
     * example before any dispatcher set-up.
     */
    fun reloadOcrModels(): Boolean {
        val textReady = handWriteTextRecognizer?.reInitOCR() ?: false
        val drawReady = handDrawShapeRecognizer?.reInitOCR() ?: false
        return textReady && drawReady
    }

    /**
     * Uses the same combination as reloadOcrModels but without reinitializing: true only when both
     * recognizers exist and report ready.
     */
    fun areOcrRecognizersReady(): Boolean {
        val textReady = handWriteTextRecognizer?.isReady() ?: false
        val drawReady = handDrawShapeRecognizer?.isReady() ?: false
        return textReady && drawReady
    }
}
