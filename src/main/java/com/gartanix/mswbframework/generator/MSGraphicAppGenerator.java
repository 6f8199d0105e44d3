/*
 * Turns integer graphic type codes into new graphic objects. The constructor registers each
 * supported code against a graphic class in one MSGraphicGenerator. generateGraphic creates a
 * single shared instance on first use and calls generate, which passes the code on unchanged.
 * Unlike the action path, no page is involved: the graphic is only built and given an id. It is
 * not handed to any manager, and the result is null if reflection fails.
 */
package com.gartanix.mswbframework.generator;

import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicArc;
import com.gartanix.mswbframework.graphic.MSGraphicArrowLine;
import com.gartanix.mswbframework.graphic.MSGraphicCapsuleRect;
import com.gartanix.mswbframework.graphic.MSGraphicCircle;
import com.gartanix.mswbframework.graphic.MSGraphicEllipse;
import com.gartanix.mswbframework.graphic.MSGraphicHexagon;
import com.gartanix.mswbframework.graphic.MSGraphicLine;
import com.gartanix.mswbframework.graphic.MSGraphicNameLabel;
import com.gartanix.mswbframework.graphic.MSGraphicPentagon;
import com.gartanix.mswbframework.graphic.MSGraphicPic;
import com.gartanix.mswbframework.graphic.MSGraphicPolygon;
import com.gartanix.mswbframework.graphic.MSGraphicPolyline;
import com.gartanix.mswbframework.graphic.MSGraphicQuadrilateral;
import com.gartanix.mswbframework.graphic.MSGraphicSelected;
import com.gartanix.mswbframework.graphic.MSGraphicText;
import com.gartanix.mswbframework.graphic.MSGraphicTrace;
import com.gartanix.mswbframework.graphic.MSGraphicTriangle;
import com.gartanix.mswbframework.graphic.MSGraphicType;

public class MSGraphicAppGenerator {
    /**
     * The single shared instance, created by the first generateGraphic call and reused afterwards.
     */
    private static MSGraphicAppGenerator instanceApp = null;
    private MSGraphicGenerator graphicGenerator;

    /**
     * Fills the code-to-class table once. Every class listed must have a no-argument constructor,
     * because the generator instantiates through getDeclaredConstructor() with no parameters.
     */
    public MSGraphicAppGenerator(){
        // 创建Generator：工厂模式
        graphicGenerator = new MSGraphicGenerator();

        // 加载反射类生成器
        graphicGenerator.addCreator(MSGraphicType.TYPE_NAME_LABEL, MSGraphicNameLabel.class);
        graphicGenerator.addCreator(MSGraphicType.TYPE_TRACE, MSGraphicTrace.class);
        graphicGenerator.addCreator(MSGraphicType.TYPE_CAPSULERECT,MSGraphicCapsuleRect.class);
        graphicGenerator.addCreator(MSGraphicType.TYPE_PIC, MSGraphicPic.class);
        graphicGenerator.addCreator(MSGraphicType.TYPE_SELECTED,MSGraphicSelected.class);
        graphicGenerator.addCreator(MSGraphicType.TYPE_LINE,MSGraphicLine.class);
        graphicGenerator.addCreator(MSGraphicType.TYPE_CIRCLE,MSGraphicCircle.class);
        graphicGenerator.addCreator(MSGraphicType.TYPE_TRIANGLE,MSGraphicTriangle.class);
        graphicGenerator.addCreator(MSGraphicType.TYPE_HEXAGON,MSGraphicHexagon.class);
        graphicGenerator.addCreator(MSGraphicType.TYPE_QUADRILATERAL,MSGraphicQuadrilateral.class);
        graphicGenerator.addCreator(MSGraphicType.TYPE_ARROWLINE,MSGraphicArrowLine.class);
        graphicGenerator.addCreator(MSGraphicType.TYPE_PENTAGON,MSGraphicPentagon.class);
        graphicGenerator.addCreator(MSGraphicType.TYPE_ARC,MSGraphicArc.class);
        graphicGenerator.addCreator(MSGraphicType.TYPE_TEXT,MSGraphicText.class);
        graphicGenerator.addCreator(MSGraphicType.TYPE_POLYLINE,MSGraphicPolyline.class);
        graphicGenerator.addCreator(MSGraphicType.TYPE_POLYGON,MSGraphicPolygon.class);
        // The table also covers ellipses, polylines and polygons, which have no matching entry in
        // the action table.
        graphicGenerator.addCreator(MSGraphicType.TYPE_ELLIPSE,MSGraphicEllipse.class);

    }

    /**
     * Static entry point. Callers get null back if the type's class cannot be instantiated.
     */
    public static MSGraphic generateGraphic(int graphicType){
        if(instanceApp == null){
            instanceApp = new MSGraphicAppGenerator();
        }
        return instanceApp.generate(graphicType);
    }

    /**
     * Instance form of the lookup, usable without the shared static instance.
     */
    public MSGraphic generate(int graphicType){
        return graphicGenerator.createGraphic(graphicType);
    }
}
