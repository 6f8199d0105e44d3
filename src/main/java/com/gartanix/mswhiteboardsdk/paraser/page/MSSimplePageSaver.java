/*
 * Registers the concrete savers that turn whiteboard actions, graphics and page backgrounds into
 * saved data, using the lookup tables that MSPageSaver holds. The constructor fills three tables,
 * each keyed by a type code: action savers inside a new MSActionManagerSaver, graphic savers
 * through addGraphicSaver, and background savers directly into pageBgSaverMap. Every saver is
 * given the same MSSaverContext that was passed in, so they all share it. Later save calls, such
 * as those in MSSimpleSaver4Remote, pick a saver by looking up an object's type in these tables,
 * so a type left out here is simply not written.
 */
package com.gartanix.mswhiteboardsdk.paraser.page;

import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.bg.WBBgType;
import com.gartanix.mswbframework.graphic.MSGraphicType;
import com.gartanix.mswbframework.page.MSPageBgType;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.action.actionmanager.MSActionManagerSaver;
import com.gartanix.mswhiteboardsdk.paraser.action.arc.MSActionDrawArcSaver;
import com.gartanix.mswhiteboardsdk.paraser.action.arrowline.MSActionDrawArrowLineSaver;
import com.gartanix.mswhiteboardsdk.paraser.action.capsulerect.MSActionDrawCapsuleRectSaver;
import com.gartanix.mswhiteboardsdk.paraser.action.circle.MSActionDrawCircleSaver;
import com.gartanix.mswhiteboardsdk.paraser.action.clearall.MSActionClearAllSaver;
import com.gartanix.mswhiteboardsdk.paraser.action.copy.MSActionCopySaver;
import com.gartanix.mswhiteboardsdk.paraser.action.delete.MSActionDeleteSaver;
import com.gartanix.mswhiteboardsdk.paraser.action.equilateraltriangle.MSActionDrawEquilateralTriangleSaver;
import com.gartanix.mswhiteboardsdk.paraser.action.hexagon.MSActionDrawEquilateralHexagonSaver;
import com.gartanix.mswhiteboardsdk.paraser.action.line.MSActionDrawLineSaver;
import com.gartanix.mswhiteboardsdk.paraser.action.modifygraphic.MSActionModifyGraphicSaver;
import com.gartanix.mswhiteboardsdk.paraser.action.parallelogram.MSActionDrawParallelogramSaver;
import com.gartanix.mswhiteboardsdk.paraser.action.pentagon.MSActionDrawPentagonSaver;
import com.gartanix.mswhiteboardsdk.paraser.action.pic.MSActionDrawPicSaver;
import com.gartanix.mswhiteboardsdk.paraser.action.rect.MSActionDrawRectSaver;
import com.gartanix.mswhiteboardsdk.paraser.action.recterasure.MSActionRectErasureSaver;
import com.gartanix.mswhiteboardsdk.paraser.action.redo.MSActionRedoSaver;
import com.gartanix.mswhiteboardsdk.paraser.action.rhombus.MSActionDrawRhombusSaver;
import com.gartanix.mswhiteboardsdk.paraser.action.textrecognize.MSTextRecognizeActionSaver;
import com.gartanix.mswhiteboardsdk.paraser.action.trace.MSActionDrawTraceSaver;
import com.gartanix.mswhiteboardsdk.paraser.action.transformgraphic.MSActionTransformGraphicSaver;
import com.gartanix.mswhiteboardsdk.paraser.action.undo.MSActionUndoSaver;
import com.gartanix.mswhiteboardsdk.paraser.graphic.arc.MSGraphicArcSaver;
import com.gartanix.mswhiteboardsdk.paraser.graphic.arrowline.MSGraphicArrowLineSaver;
import com.gartanix.mswhiteboardsdk.paraser.graphic.capsulerect.MSGraphicCapsuleRectSaver;
import com.gartanix.mswhiteboardsdk.paraser.graphic.circle.MSGraphicCircleSaver;
import com.gartanix.mswhiteboardsdk.paraser.graphic.ellipse.MSGraphicEllipseSaver;
import com.gartanix.mswhiteboardsdk.paraser.graphic.hexagon.MSGraphicHexagonSaver;
import com.gartanix.mswhiteboardsdk.paraser.graphic.line.MSGraphicLineSaver;
import com.gartanix.mswhiteboardsdk.paraser.graphic.pentagon.MSGraphicPentagonSaver;
import com.gartanix.mswhiteboardsdk.paraser.graphic.pic.MSGraphicPicSaver;
import com.gartanix.mswhiteboardsdk.paraser.graphic.polygon.MSGraphicPolygonSaver;
import com.gartanix.mswhiteboardsdk.paraser.graphic.polyline.MSGraphicPolylineSaver;
import com.gartanix.mswhiteboardsdk.paraser.graphic.rect.MSGraphicQuadrilateralSaver;
import com.gartanix.mswhiteboardsdk.paraser.graphic.text.MSGraphicTextSaver;
import com.gartanix.mswhiteboardsdk.paraser.graphic.trace.MSGraphicTraceSaver;
import com.gartanix.mswhiteboardsdk.paraser.graphic.triangle.MSGraphicTriangleSaver;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSCoordinateGridDrawableBgSaver;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSDotDrawableBgSaver;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSEmptyDrawableBgSaver;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSEnglishDrawableBgSaver;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSFourLineStaffDrawableBgSaver;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSGridDenseDrawableBgSaver;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSGridDrawableBgSaver;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSHorizontalStripesDrawableBgSaver;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSMizigeDrawableBgSaver;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSMizigeWithBoxDrawableBgSaver;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSPagePathBitmapDrawableSaver;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSTianzigeDrawableBgSaver;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSTransparentDrawableSaver;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSVerticalStripesDrawableBgSaver;

/**
 * Adds no fields or methods of its own; all of its behavior is the set of registrations made in
 * the constructor, so supporting another action, graphic or background type means adding a
 * registration line here along with the matching saver class.
 */
public class MSSimplePageSaver extends MSPageSaver{

    /**
     * The superclass constructor runs first and must already have created graphicSaverMap and
     * pageBgSaverMap, since they are filled directly below; once this constructor returns the
     * tables are complete and any later save call can look a saver up.
     */
    public MSSimplePageSaver(MSSaverContext saverContext) {
        super(saverContext);
        // actionManagerSaver is an inherited field; a fresh manager is built here and filled with
        // one saver per action type before it is handed to setActionManagerSaver once filling is
        // done.
        actionManagerSaver = new MSActionManagerSaver(saverContext);
        // Each action type code maps to the saver that writes that kind of action;
        // MSSimpleSaver4Remote finds it through getActionSaverMap() keyed by MSAction.getType(),
        // so the key used here must equal the type the action object reports.
        actionManagerSaver.addActionSaver(MSActionType.ACTION_DRAWLINE, new MSActionDrawLineSaver(saverContext));
        actionManagerSaver.addActionSaver(MSActionType.ACTION_DRAWARC, new MSActionDrawArcSaver(saverContext));
        // Non-drawing actions such as clear-all, undo, redo, copy, modify, transform and delete go
        // into the same table as the drawing ones, so all of them are saved through one lookup by
        // type.
        actionManagerSaver.addActionSaver(MSActionType.ACTION_CLEARALL, new MSActionClearAllSaver(saverContext));
        actionManagerSaver.addActionSaver(MSActionType.ACTION_DRAWARROWLINE, new MSActionDrawArrowLineSaver(saverContext));
        actionManagerSaver.addActionSaver(MSActionType.ACTION_DRAWTRACE, new MSActionDrawTraceSaver(saverContext));
        actionManagerSaver.addActionSaver(MSActionType.ACTION_RECTERASURE, new MSActionRectErasureSaver(saverContext));
        actionManagerSaver.addActionSaver(MSActionType.ACTION_UNDO, new MSActionUndoSaver(saverContext));
        actionManagerSaver.addActionSaver(MSActionType.ACTION_REDO, new MSActionRedoSaver(saverContext));
        actionManagerSaver.addActionSaver(MSActionType.ACTION_DRAWCIRCLE, new MSActionDrawCircleSaver(saverContext));
        actionManagerSaver.addActionSaver(MSActionType.ACTION_DRAWEQUILATERALTRIANGLE, new MSActionDrawEquilateralTriangleSaver(saverContext));
        actionManagerSaver.addActionSaver(MSActionType.ACTION_DRAWRECT, new MSActionDrawRectSaver(saverContext));
        actionManagerSaver.addActionSaver(MSActionType.ACTION_DRAWEQUILATERALHEXAGON, new MSActionDrawEquilateralHexagonSaver(saverContext));
        actionManagerSaver.addActionSaver(MSActionType.ACTION_DRAWPENTAGON, new MSActionDrawPentagonSaver(saverContext));
        actionManagerSaver.addActionSaver(MSActionType.ACTION_DRAWPARALLELOGRAM, new MSActionDrawParallelogramSaver(saverContext));
        actionManagerSaver.addActionSaver(MSActionType.ACTION_DRAWRHOMBUS, new MSActionDrawRhombusSaver(saverContext));
        actionManagerSaver.addActionSaver(MSActionType.ACTION_DRAWCAPSULERECT, new MSActionDrawCapsuleRectSaver(saverContext));
        actionManagerSaver.addActionSaver(MSActionType.ACTION_COPY, new MSActionCopySaver(saverContext));
        actionManagerSaver.addActionSaver(MSActionType.ACTION_MODIFYGRAPHIC, new MSActionModifyGraphicSaver(saverContext));
        actionManagerSaver.addActionSaver(MSActionType.ACTION_TRANSFORMGRAPHIC, new MSActionTransformGraphicSaver(saverContext));
        actionManagerSaver.addActionSaver(MSActionType.ACTION_DELETE, new MSActionDeleteSaver(saverContext));
        actionManagerSaver.addActionSaver(MSActionType.ACTION_RECOGNIZE_TEXT, new MSTextRecognizeActionSaver(saverContext));
        actionManagerSaver.addActionSaver(MSActionType.ACTION_DRAWPIC, new MSActionDrawPicSaver(saverContext));
        // The same manager is passed to the superclass setter only after every registration above,
        // so whatever the setter does with it works on the complete table.
        setActionManagerSaver(actionManagerSaver);

        // Graphic savers are keyed by graphic type, which is separate from action type: an action
        // and its graphic are looked up in different tables, and MSSimpleSaver4Remote writes the
        // results under separate keys.
        addGraphicSaver(MSGraphicType.TYPE_LINE, new MSGraphicLineSaver(saverContext));
        addGraphicSaver(MSGraphicType.TYPE_ARC, new MSGraphicArcSaver(saverContext));
        addGraphicSaver(MSGraphicType.TYPE_ARROWLINE, new MSGraphicArrowLineSaver(saverContext));
        addGraphicSaver(MSGraphicType.TYPE_TRACE, new MSGraphicTraceSaver(saverContext));
        addGraphicSaver(MSGraphicType.TYPE_CIRCLE, new MSGraphicCircleSaver(saverContext));
        // The triangle, quadrilateral, hexagon and pentagon keys are general shapes, while the
        // actions above include rect, parallelogram and rhombus with no graphic key of their own;
        // only graphics whose type equals one of the keys registered here are saved.
        addGraphicSaver(MSGraphicType.TYPE_TRIANGLE, new MSGraphicTriangleSaver(saverContext));
        addGraphicSaver(MSGraphicType.TYPE_QUADRILATERAL, new MSGraphicQuadrilateralSaver(saverContext));
        addGraphicSaver(MSGraphicType.TYPE_HEXAGON, new MSGraphicHexagonSaver(saverContext));
        addGraphicSaver(MSGraphicType.TYPE_PENTAGON, new MSGraphicPentagonSaver(saverContext));
        addGraphicSaver(MSGraphicType.TYPE_CAPSULERECT, new MSGraphicCapsuleRectSaver(saverContext));
        // Polyline, text, polygon and ellipse graphics are registered although no action of the
        // same name is registered above, because saving a graphic depends only on the graphic's
        // own type code, not on a matching action saver.
        addGraphicSaver(MSGraphicType.TYPE_POLYLINE, new MSGraphicPolylineSaver(saverContext));
        addGraphicSaver(MSGraphicType.TYPE_TEXT, new MSGraphicTextSaver(saverContext));
        addGraphicSaver(MSGraphicType.TYPE_PIC, new MSGraphicPicSaver(saverContext));
        addGraphicSaver(MSGraphicType.TYPE_POLYGON, new MSGraphicPolygonSaver(saverContext));
        addGraphicSaver(MSGraphicType.TYPE_ELLIPSE, new MSGraphicEllipseSaver(saverContext));

        // Background savers go straight into the inherited pageBgSaverMap, keyed by the int that
        // MSPageBgDrawable.getType() returns; saveWBStatus4Remote skips a page's background when
        // its type has no entry here.
        pageBgSaverMap.put(WBBgType.DOT_TYPE, new MSDotDrawableBgSaver(saverContext));
        pageBgSaverMap.put(WBBgType.NONE_TYPE, new MSTransparentDrawableSaver(saverContext));
        // This key comes from MSPageBgType while the others come from WBBgType; both sets of
        // constants share one map, so a value equal to another key would replace the saver stored
        // under it.
        pageBgSaverMap.put(MSPageBgType.PATHBITMAP_BG, new MSPagePathBitmapDrawableSaver(saverContext));
        pageBgSaverMap.put(WBBgType.STAFF_TYPE, new MSFourLineStaffDrawableBgSaver(saverContext));
        pageBgSaverMap.put(WBBgType.HORIZONTAL_STRIPES_TYPE, new MSHorizontalStripesDrawableBgSaver(saverContext));
        pageBgSaverMap.put(WBBgType.VERTICAL_STRIPES_TYPE, new MSVerticalStripesDrawableBgSaver(saverContext));
        pageBgSaverMap.put(WBBgType.GRIDLINE_DENSE_TYPE, new MSGridDenseDrawableBgSaver(saverContext));
        pageBgSaverMap.put(WBBgType.GRIDLINE_TYPE, new MSGridDrawableBgSaver(saverContext));
        pageBgSaverMap.put(WBBgType.TIANZHI_TYPE, new MSTianzigeDrawableBgSaver(saverContext));
        pageBgSaverMap.put(WBBgType.CARTESIAN_PLANE_TYPE, new MSCoordinateGridDrawableBgSaver(saverContext));
        pageBgSaverMap.put(WBBgType.FOUR_LINE_THREE_GRID_TYPE, new MSEnglishDrawableBgSaver(saverContext));
        pageBgSaverMap.put(WBBgType.MIZI_BOX_GRID_TYPE, new MSMizigeWithBoxDrawableBgSaver(saverContext));
        pageBgSaverMap.put(WBBgType.MIZI_GRID_TYPE, new MSMizigeDrawableBgSaver(saverContext));
        // EMPTY_TYPE and NONE_TYPE are separate keys with separate savers, so a page reporting
        // either one still has its background type and data written.
        pageBgSaverMap.put(WBBgType.EMPTY_TYPE, new MSEmptyDrawableBgSaver(saverContext));
    }
}
