/*
 * Sets up a page loader that can read every action, graphic and page background type this SDK
 * supports, all sharing the one MSLoaderContext passed in. The constructor is the whole class. It
 * first lets the base MSPageLoader initialise itself. It then puts a fresh MSActionManagerLoader
 * in actionManagerLoader and fills it with 22 action loaders. Next it registers 15 graphic loaders
 * through the inherited addGraphicLoader. Last it puts 14 background loaders into the inherited
 * pageBgLoader. Each registration pairs one type constant with one loader instance, so supporting
 * a new kind of record means adding one line to the matching group below.
 */
package com.gartanix.mswhiteboardsdk.paraser.page;

import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.bg.WBBgType;
import com.gartanix.mswbframework.graphic.MSGraphicType;
import com.gartanix.mswbframework.page.MSPageBgType;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.action.actionmanager.MSActionManagerLoader;
import com.gartanix.mswhiteboardsdk.paraser.action.arc.MSActionDrawArcLoader;
import com.gartanix.mswhiteboardsdk.paraser.action.arrowline.MSActionDrawArrowLineLoader;
import com.gartanix.mswhiteboardsdk.paraser.action.capsulerect.MSActionDrawCapsuleRectLoader;
import com.gartanix.mswhiteboardsdk.paraser.action.circle.MSActionDrawCircleLoader;
import com.gartanix.mswhiteboardsdk.paraser.action.clearall.MSActionClearAllLoader;
import com.gartanix.mswhiteboardsdk.paraser.action.copy.MSActionCopyLoader;
import com.gartanix.mswhiteboardsdk.paraser.action.delete.MSActionDeleteLoader;
import com.gartanix.mswhiteboardsdk.paraser.action.equilateraltriangle.MSActionDrawEquilateralTriangleLoader;
import com.gartanix.mswhiteboardsdk.paraser.action.hexagon.MSActionDrawEquilateralHexagonLoader;
import com.gartanix.mswhiteboardsdk.paraser.action.line.MSActionDrawLineLoader;
import com.gartanix.mswhiteboardsdk.paraser.action.modifygraphic.MSActionModifyGraphicLoader;
import com.gartanix.mswhiteboardsdk.paraser.action.parallelogram.MSActionDrawParallelogramLoader;
import com.gartanix.mswhiteboardsdk.paraser.action.pentagon.MSActionDrawPentagonLoader;
import com.gartanix.mswhiteboardsdk.paraser.action.pic.MSActionDrawPicLoader;
import com.gartanix.mswhiteboardsdk.paraser.action.rect.MSActionDrawRectLoader;
import com.gartanix.mswhiteboardsdk.paraser.action.recterasure.MSActionRectErasureLoader;
import com.gartanix.mswhiteboardsdk.paraser.action.redo.MSActionRedoLoader;
import com.gartanix.mswhiteboardsdk.paraser.action.rhombus.MSActionDrawRhombusLoader;
import com.gartanix.mswhiteboardsdk.paraser.action.textrecognize.MSTextRecognizeActionLoader;
import com.gartanix.mswhiteboardsdk.paraser.action.trace.MSActionDrawTraceLoader;
import com.gartanix.mswhiteboardsdk.paraser.action.transformgraphic.MSActionTransformGraphicLoader;
import com.gartanix.mswhiteboardsdk.paraser.action.undo.MSActionUndoLoader;
import com.gartanix.mswhiteboardsdk.paraser.graphic.arc.MSGraphicArcLoader;
import com.gartanix.mswhiteboardsdk.paraser.graphic.arrowline.MSGraphicArrowLineLoader;
import com.gartanix.mswhiteboardsdk.paraser.graphic.capsulerect.MSGraphicCapsuleRectLoader;
import com.gartanix.mswhiteboardsdk.paraser.graphic.circle.MSGraphicCircleLoader;
import com.gartanix.mswhiteboardsdk.paraser.graphic.ellipse.MSGraphicEllipseLoader;
import com.gartanix.mswhiteboardsdk.paraser.graphic.hexagon.MSGraphicHexagonLoader;
import com.gartanix.mswhiteboardsdk.paraser.graphic.line.MSGraphicLineLoader;
import com.gartanix.mswhiteboardsdk.paraser.graphic.pentagon.MSGraphicPentagonLoader;
import com.gartanix.mswhiteboardsdk.paraser.graphic.pic.MSGraphicPicLoader;
import com.gartanix.mswhiteboardsdk.paraser.graphic.polygon.MSGraphicPolygonLoader;
import com.gartanix.mswhiteboardsdk.paraser.graphic.polyline.MSGraphicPolylineLoader;
import com.gartanix.mswhiteboardsdk.paraser.graphic.rect.MSGraphicQuadrilateralLoader;
import com.gartanix.mswhiteboardsdk.paraser.graphic.text.MSGraphicTextLoader;
import com.gartanix.mswhiteboardsdk.paraser.graphic.trace.MSGraphicTraceLoader;
import com.gartanix.mswhiteboardsdk.paraser.graphic.triangle.MSGraphicTriangleLoader;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSCoordinateGridDrawableBgLoader;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSDotDrawableBgLoader;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSEmptyDrawableBgLoader;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSEnglishDrawableBgLoader;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSFourLineStaffDrawableBgLoader;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSGridDenseDrawableBgLoader;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSGridDrawableBgLoader;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSHorizontalStripesDrawableBgLoader;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSMizigeDrawableBgLoader;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSMizigeWithBoxDrawableBgLoader;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSPagePathBitmapDrawableLoader;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSTianzigeDrawableBgLoader;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSTransparentDrawableLoader;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSVerticalStripesDrawableBgLoader;

/**
 * Adds no fields or methods of its own; the type-to-loader lookups and the parsing live in the
 * base class and in the registered loaders, and this class only chooses which loaders exist.
 */
public class MSSimplePageLoader extends MSPageLoader {



    /**
     * super(context) runs before any registration, so whatever the base class prepares from the
     * context is in place first. Every loader below is built with this same context reference, so
     * they all share that one object rather than each getting its own.
     */
    public MSSimplePageLoader(MSLoaderContext context) {
        super(context);
        // The action registrations below all target this instance, so it must be assigned before
        // them. Assigning it here also replaces anything the base constructor may have left in the
        // field.
        actionManagerLoader = new MSActionManagerLoader(context);
        // Each line pairs one MSActionType constant with a new loader, 22 in all. The drawing
        // actions are finer-grained than the graphic types. Equilateral triangle, rect,
        // parallelogram and rhombus each get their own action loader, while the graphic group
        // further down registers only TYPE_TRIANGLE and TYPE_QUADRILATERAL for those shapes.
        actionManagerLoader.addActionLoader(MSActionType.ACTION_DRAWLINE,new MSActionDrawLineLoader(context));
        actionManagerLoader.addActionLoader(MSActionType.ACTION_DRAWARC,new MSActionDrawArcLoader(context));
        actionManagerLoader.addActionLoader(MSActionType.ACTION_DRAWARROWLINE,new MSActionDrawArrowLineLoader(context));
        actionManagerLoader.addActionLoader(MSActionType.ACTION_CLEARALL,new MSActionClearAllLoader(context));
        actionManagerLoader.addActionLoader(MSActionType.ACTION_RECTERASURE,new MSActionRectErasureLoader(context));
        actionManagerLoader.addActionLoader(MSActionType.ACTION_DRAWTRACE,new MSActionDrawTraceLoader(context));
        // Undo and redo are registered the same way as drawing actions, so each gets its own
        // loader keyed by its own action type.
        actionManagerLoader.addActionLoader(MSActionType.ACTION_REDO,new MSActionRedoLoader(context));
        actionManagerLoader.addActionLoader(MSActionType.ACTION_UNDO,new MSActionUndoLoader(context));
        actionManagerLoader.addActionLoader(MSActionType.ACTION_DRAWCIRCLE,new MSActionDrawCircleLoader(context));
        actionManagerLoader.addActionLoader(MSActionType.ACTION_DRAWEQUILATERALTRIANGLE,new MSActionDrawEquilateralTriangleLoader(context));
        actionManagerLoader.addActionLoader(MSActionType.ACTION_DRAWRECT,new MSActionDrawRectLoader(context));
        actionManagerLoader.addActionLoader(MSActionType.ACTION_DRAWEQUILATERALHEXAGON,new MSActionDrawEquilateralHexagonLoader(context));
        actionManagerLoader.addActionLoader(MSActionType.ACTION_DRAWPENTAGON,new MSActionDrawPentagonLoader(context));
        actionManagerLoader.addActionLoader(MSActionType.ACTION_DRAWPARALLELOGRAM,new MSActionDrawParallelogramLoader(context));
        actionManagerLoader.addActionLoader(MSActionType.ACTION_DRAWRHOMBUS,new MSActionDrawRhombusLoader(context));
        actionManagerLoader.addActionLoader(MSActionType.ACTION_DRAWCAPSULERECT,new MSActionDrawCapsuleRectLoader(context));
        // Copy, modify, transform and delete are keyed separately from the draw actions, so each
        // needs its own loader class even though they concern graphics that already exist.
        actionManagerLoader.addActionLoader(MSActionType.ACTION_COPY,new MSActionCopyLoader(context));
        actionManagerLoader.addActionLoader(MSActionType.ACTION_MODIFYGRAPHIC,new MSActionModifyGraphicLoader(context));
        actionManagerLoader.addActionLoader(MSActionType.ACTION_TRANSFORMGRAPHIC,new MSActionTransformGraphicLoader(context));
        actionManagerLoader.addActionLoader(MSActionType.ACTION_DELETE,new MSActionDeleteLoader(context));
        // Text recognition and picture drawing are the last two action keys;
        // MSTextRecognizeActionLoader is the one loader here whose class name does not start with
        // MSAction.
        actionManagerLoader.addActionLoader(MSActionType.ACTION_RECOGNIZE_TEXT,new MSTextRecognizeActionLoader(context));
        actionManagerLoader.addActionLoader(MSActionType.ACTION_DRAWPIC,new MSActionDrawPicLoader(context));


        // Graphic loaders go through the inherited addGraphicLoader, keyed by MSGraphicType, 15
        // types in all. Polyline, polygon, text and ellipse appear only in this group: no action
        // loader above carries a matching name.
        addGraphicLoader(MSGraphicType.TYPE_TRACE,new MSGraphicTraceLoader(context));
        addGraphicLoader(MSGraphicType.TYPE_LINE,new MSGraphicLineLoader(context));
        addGraphicLoader(MSGraphicType.TYPE_ARC,new MSGraphicArcLoader(context));
        addGraphicLoader(MSGraphicType.TYPE_ARROWLINE,new MSGraphicArrowLineLoader(context));
        addGraphicLoader(MSGraphicType.TYPE_CIRCLE,new MSGraphicCircleLoader(context));
        addGraphicLoader(MSGraphicType.TYPE_TRIANGLE,new MSGraphicTriangleLoader(context));
        addGraphicLoader(MSGraphicType.TYPE_QUADRILATERAL,new MSGraphicQuadrilateralLoader(context));
        addGraphicLoader(MSGraphicType.TYPE_HEXAGON,new MSGraphicHexagonLoader(context));
        addGraphicLoader(MSGraphicType.TYPE_PENTAGON,new MSGraphicPentagonLoader(context));
        addGraphicLoader(MSGraphicType.TYPE_CAPSULERECT,new MSGraphicCapsuleRectLoader(context));
        // Polyline and polygon are separate keys with separate loaders, so an edit must keep both
        // registrations for both kinds of graphic to load.
        addGraphicLoader(MSGraphicType.TYPE_POLYLINE,new MSGraphicPolylineLoader(context));
        addGraphicLoader(MSGraphicType.TYPE_TEXT,new MSGraphicTextLoader(context));
        // TYPE_PIC has its graphic loader here and ACTION_DRAWPIC its action loader above; the two
        // registrations are independent and both are needed.
        addGraphicLoader(MSGraphicType.TYPE_PIC,new MSGraphicPicLoader(context));
        addGraphicLoader(MSGraphicType.TYPE_POLYGON,new MSGraphicPolygonLoader(context));
        addGraphicLoader(MSGraphicType.TYPE_ELLIPSE,new MSGraphicEllipseLoader(context));

        // Background loaders are put straight into the inherited pageBgLoader, with no helper
        // method, keyed by a background type constant, 14 entries in all.
        pageBgLoader.put(WBBgType.DOT_TYPE,new MSDotDrawableBgLoader(context));
        // NONE_TYPE maps to the transparent loader, while EMPTY_TYPE at the end maps to a
        // different empty-background loader. These are two distinct keys and must stay two
        // entries.
        pageBgLoader.put(WBBgType.NONE_TYPE,new MSTransparentDrawableLoader(context));
        // This key comes from MSPageBgType while every other key comes from WBBgType. Both
        // constant sets must therefore fit the same key type, and this value must differ from
        // every WBBgType key used here, or two registrations would land on one key.
        pageBgLoader.put(MSPageBgType.PATHBITMAP_BG,new MSPagePathBitmapDrawableLoader(context));
        pageBgLoader.put(WBBgType.STAFF_TYPE,new MSFourLineStaffDrawableBgLoader(context));
        pageBgLoader.put(WBBgType.HORIZONTAL_STRIPES_TYPE,new MSHorizontalStripesDrawableBgLoader(context));
        pageBgLoader.put(WBBgType.VERTICAL_STRIPES_TYPE, new MSVerticalStripesDrawableBgLoader(context));
        // Dense and normal grid lines are separate keys with separate loaders, so the two grid
        // spacings are chosen by key rather than by a parameter.
        pageBgLoader.put(WBBgType.GRIDLINE_DENSE_TYPE,new MSGridDenseDrawableBgLoader(context));
        pageBgLoader.put(WBBgType.GRIDLINE_TYPE,new MSGridDrawableBgLoader(context));
        pageBgLoader.put(WBBgType.TIANZHI_TYPE,new MSTianzigeDrawableBgLoader(context));
        pageBgLoader.put(WBBgType.CARTESIAN_PLANE_TYPE,new MSCoordinateGridDrawableBgLoader(context));
        pageBgLoader.put(WBBgType.FOUR_LINE_THREE_GRID_TYPE,new MSEnglishDrawableBgLoader(context));
        // The boxed and plain Mizige variants are also two keys mapped to two loader classes, so
        // changing one leaves the other as it is.
        pageBgLoader.put(WBBgType.MIZI_BOX_GRID_TYPE,new MSMizigeWithBoxDrawableBgLoader(context));
        pageBgLoader.put(WBBgType.MIZI_GRID_TYPE,new MSMizigeDrawableBgLoader(context));
        // EMPTY_TYPE is the last registration; it completes the background set, and after it the
        // constructor returns with all three groups filled.
        pageBgLoader.put(WBBgType.EMPTY_TYPE,new MSEmptyDrawableBgLoader(context));

    }
}
