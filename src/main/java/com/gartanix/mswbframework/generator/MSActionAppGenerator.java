/*
 * Builds whiteboard actions from integer type codes. The constructor fills one MSActionGenerator
 * with a table that maps each supported type code to an action class. The static generateAction
 * overloads create a single shared instance on first use and pass the call to the instance method.
 * The overload without user info passes null. The instance method builds the action for the page
 * and attaches the user info. Unless the action is a select or recognize-drawtrace type, it then
 * adds the action to the page's action manager before returning it. Rect erasure actions also get
 * the bitmap stored at index 0 in BitmapConstants, when one exists.
 */
package com.gartanix.mswbframework.generator;

import android.graphics.Bitmap;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionAccelerateDrawTraceWithControl;
import com.gartanix.mswbframework.action.MSActionClearAll;
import com.gartanix.mswbframework.action.MSActionCopy;
import com.gartanix.mswbframework.action.MSActionDelete;
import com.gartanix.mswbframework.action.MSActionDrawArc;
import com.gartanix.mswbframework.action.MSActionDrawArrowLine;
import com.gartanix.mswbframework.action.MSActionDrawCapsuleRect;
import com.gartanix.mswbframework.action.MSActionDrawCircle;
import com.gartanix.mswbframework.action.MSActionDrawEquilateralHexagon;
import com.gartanix.mswbframework.action.MSActionDrawEquilateralTriangle;
import com.gartanix.mswbframework.action.MSActionDrawLine;
import com.gartanix.mswbframework.action.MSActionDrawParallelogram;
import com.gartanix.mswbframework.action.MSActionDrawPentagon;
import com.gartanix.mswbframework.action.MSActionDrawPic;
import com.gartanix.mswbframework.action.MSActionDrawRect;
import com.gartanix.mswbframework.action.MSActionDrawRhombus;
import com.gartanix.mswbframework.action.MSActionDrawShape4Recognizer;
import com.gartanix.mswbframework.action.MSActionDrawText;
import com.gartanix.mswbframework.action.MSActionDrawTrace;
import com.gartanix.mswbframework.action.MSActionDrawTraceBeforeRecognize;
import com.gartanix.mswbframework.action.MSActionDrawTraceWithRecognize;
import com.gartanix.mswbframework.action.MSActionModifyGraphic;
import com.gartanix.mswbframework.action.MSActionRecognizeText;
import com.gartanix.mswbframework.action.MSActionRectErasure;
import com.gartanix.mswbframework.action.MSActionSelect;
import com.gartanix.mswbframework.action.MSActionTransformGraphic;
import com.gartanix.mswbframework.action.MSActionTranslateAll;
import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.bean.MSUserInfo;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.BitmapConstants;

public class MSActionAppGenerator {
    /**
     * The single shared instance. The first call to either static generateAction creates it, and
     * later calls reuse it.
     */
    private static MSActionAppGenerator instanceApp = null;
    /**
     * Reflection-based factory that holds the type-to-class table filled in by the constructor.
     */
    private MSActionGenerator actionGenerator;

    /**
     * Fills the table once. The table is a map keyed by type code, so registering the same code
     * again would replace the class stored earlier.
     */
    public MSActionAppGenerator(){
        // 创建Generator：工厂模式
        actionGenerator = new MSActionGenerator();

        // 加载反射类生成器
        actionGenerator.addCreator(MSActionType.ACTION_NORMAL_TRACE, MSActionDrawTrace.class);
        // ACTION_DRAWTRACE builds the accelerated trace class with control, while
        // ACTION_NORMAL_TRACE above builds the plain MSActionDrawTrace.
        actionGenerator.addCreator(MSActionType.ACTION_DRAWTRACE,
                MSActionAccelerateDrawTraceWithControl.class);
        actionGenerator.addCreator(MSActionType.ACTION_RECTERASURE, MSActionRectErasure.class);
        actionGenerator.addCreator(MSActionType.ACTION_CLEARALL, MSActionClearAll.class);
        actionGenerator.addCreator(MSActionType.ACTION_DRAWCAPSULERECT,MSActionDrawCapsuleRect.class);
        actionGenerator.addCreator(MSActionType.ACTION_TRANSLATEALL,MSActionTranslateAll.class);
        actionGenerator.addCreator(MSActionType.ACTION_TRANSFORMGRAPHIC,MSActionTransformGraphic.class);
        actionGenerator.addCreator(MSActionType.ACTION_DELETE,MSActionDelete.class);
        actionGenerator.addCreator(MSActionType.ACTION_COPY,MSActionCopy.class);
        actionGenerator.addCreator(MSActionType.ACTION_DRAWPIC,MSActionDrawPic.class);
        actionGenerator.addCreator(MSActionType.ACTION_DRAWLINE,MSActionDrawLine.class);
        actionGenerator.addCreator(MSActionType.ACTION_DRAWCIRCLE,MSActionDrawCircle.class);
        actionGenerator.addCreator(MSActionType.ACTION_DRAWRECT,MSActionDrawRect.class);
        actionGenerator.addCreator(MSActionType.ACTION_DRAWEQUILATERALTRIANGLE,MSActionDrawEquilateralTriangle.class);
        actionGenerator.addCreator(MSActionType.ACTION_DRAWEQUILATERALHEXAGON,MSActionDrawEquilateralHexagon.class);
        actionGenerator.addCreator(MSActionType.ACTION_DRAWPENTAGON,MSActionDrawPentagon.class);
        actionGenerator.addCreator(MSActionType.ACTION_DRAWRHOMBUS,MSActionDrawRhombus.class);
        actionGenerator.addCreator(MSActionType.ACTION_DRAWPARALLELOGRAM,MSActionDrawParallelogram.class);
        actionGenerator.addCreator(MSActionType.ACTION_DRAWARROWLINE,MSActionDrawArrowLine.class);
        actionGenerator.addCreator(MSActionType.ACTION_DRAWTEXT,MSActionDrawText.class);
        actionGenerator.addCreator(MSActionType.ACTION_SELECT,MSActionSelect.class);

        actionGenerator.addCreator(MSActionType.ACTION_MODIFYGRAPHIC,MSActionModifyGraphic.class);

        actionGenerator.addCreator(MSActionType.ACTION_RECOGNIZE_DRAWTRACE,MSActionDrawTraceWithRecognize.class);
        actionGenerator.addCreator(MSActionType.ACTION_RECOGNIZE_TEXT,MSActionRecognizeText.class);
        // The recognizer shape code builds a shape-drawing action rather than a trace.
        actionGenerator.addCreator(MSActionType.ACTION_RECOGNIZE_SHAPE, MSActionDrawShape4Recognizer.class);
        actionGenerator.addCreator(MSActionType.ACTION_DRAWTRACE_BEFORERECOGNIZE, MSActionDrawTraceBeforeRecognize.class);
        actionGenerator.addCreator(MSActionType.ACTION_DRAWARC,MSActionDrawArc.class);

    }

    /**
     * Static entry point that takes user info. Note the argument order: the page comes first here,
     * while the instance method takes the type first.
     */
    public static MSAction generateAction(MSPage page,int actionType,MSUserInfo userInfo){
        if(instanceApp == null){
            instanceApp = new MSActionAppGenerator();
        }
        return instanceApp.generateAction(actionType, page, userInfo);
    }

    /**
     * Same as above, but the created action receives setUserInfo(null).
     */
    public static MSAction generateAction(MSPage page,int actionType){
        if(instanceApp == null){
            instanceApp = new MSActionAppGenerator();
        }
        return instanceApp.generateAction(actionType, page, null);
    }

    /**
     * actionType must be one registered in the constructor, because the created action is used
     * below without a null check.
     */
    public MSAction generateAction(int actionType, MSPage page, MSUserInfo userInfo){
        MSAction action = actionGenerator.createAction(actionType, page);
        // Select, FQ-select and recognize-drawtrace actions get their user info but return before
        // addAction. The page's action manager therefore does not receive them from this method.
        if(action.getType() == MSActionType.ACTION_SELECT || action.getType() == MSActionType.ACTION_FQSELECT){
            action.setUserInfo(userInfo);
            return action;
        } else if (action.getType() == MSActionType.ACTION_RECOGNIZE_DRAWTRACE) {
            action.setUserInfo(userInfo);
            return action;
        }
        if(action.getType() == MSActionType.ACTION_RECTERASURE){
            // Index 0 of BitmapConstants supplies the erasure bitmap. When it is null, the action
            // is left without one being set here.
            Bitmap bitmap = BitmapConstants.getBitmap(0);
            if(bitmap != null){
                // The cast holds because ACTION_RECTERASURE is registered to MSActionRectErasure
                // in the constructor.
                MSActionRectErasure rectAction = (MSActionRectErasure)action;
                rectAction.setErasureBitmap(bitmap);
            }
        }
        action.setUserInfo(userInfo);
        // Every type that did not return early ends up in the page's action manager, with its user
        // info already set.
        page.getActionManager().addAction(action);
        return action;
    }
}
