/*
 * Turns a stored arc record into an MSGraphicArc, either by streaming tags from a fastjson
 * JSONReader or from an already parsed map. Both paths multiply normalized point coordinates by
 * the current drawer width and height held by GlobalDataManager. Both also keep the stroke size
 * twice: the stored value and a device value derived from it. The local and remote map entry
 * points share one routine.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.arc;

import android.graphics.PointF;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicArc;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicLoader;
import com.gartanix.mswhiteboardsdk.view.LineConstants;

import java.util.List;
import java.util.Map;

public class MSGraphicArcLoader extends MSGraphicLoader {


    public MSGraphicArcLoader(MSLoaderContext loadContext) {
        super(loadContext);
    }

    @Override
    protected MSGraphic createNewGraphic(JSONReader jsonReader) {
        // Pure starts true, so a streamed record without a pure tag still loads as a pure arc; a
        // pure value of 0 later clears it.
        MSGraphicArc graphic = new MSGraphicArc();
        graphic.setPureArc(true);
        return graphic;
    }

    @Override
    protected boolean dealWithChildJsonReader(JSONReader reader, String tagName, MSGraphic graphic) {
        // Each tag is consumed only by its own branch, so the reader stays aligned; the return
        // value says whether the tag was an arc key.
        final MSGraphicArc curGraphic = (MSGraphicArc) graphic;
        boolean hasHandledTag = false;
        if (MSGraphicArcKeys.CENTER.equals(tagName)) {
            final PointF point = readPoint(reader);
            curGraphic.setCenterPoint(point);
            hasHandledTag = true;
        } else if (MSGraphicArcKeys.START.equals(tagName)) {
            final PointF point = readPoint(reader);
            curGraphic.setStartPoint(point);
            hasHandledTag = true;
        } else if (MSGraphicArcKeys.END.equals(tagName)) {
            final PointF point = readPoint(reader);
            curGraphic.setEndPoint(point);
            hasHandledTag = true;
        } else if (MSGraphicArcKeys.SWEEP.equals(tagName)) {
            // Reading an object and parsing its text accepts the sweep as a JSON number or a
            // numeric string; the value is kept as the arc's rotation.
            final String radian = reader.readObject().toString();
            curGraphic.setRotation(Float.parseFloat(radian));
            hasHandledTag = true;
        } else if (MSGraphicArcKeys.COLOR.equals(tagName)) {
            String color = reader.readString();
            curGraphic.setStrokeColor(ParserUtils.hex2Color(color));
            hasHandledTag = true;
        } else if (MSGraphicArcKeys.SIZE.equals(tagName)) {
            final String size = reader.readObject().toString();
            setSize(curGraphic, Float.parseFloat(size));
            hasHandledTag = true;
        } else if (MSGraphicArcKeys.ALPHA.equals(tagName)) {
            Integer alpha = reader.readInteger();
            curGraphic.setAlpha(alpha);
            hasHandledTag = true;
        } else if (MSGraphicArcKeys.PURE.equals(tagName)) {
            Integer pureArc = reader.readInteger();
            // Any nonzero integer counts as true, matching the 1 or 0 the saver writes.
            curGraphic.setPureArc(pureArc != 0);
            hasHandledTag = true;
        }
        return hasHandledTag;
    }

    /**
     * Keeps the stored size as the origin, so a save writes it back unchanged, and sets the drawn
     * stroke width from it through the drawer dimensions.
     */
    private void setSize(MSGraphicArc graphic, float origin) {
        graphic.setStrokeSizeOrigin(origin);
        graphic.setStrokeSize(LineConstants.INSTANCE.getDimenValue(origin, GlobalDataManager.getInstance().getDrawerWidth(),
                GlobalDataManager.getInstance().getDrawerHeight()));
    }

    private PointF readPoint(JSONReader reader) {
        reader.startArray();
        float x = Float.parseFloat(reader.readObject().toString());
        float y = Float.parseFloat(reader.readObject().toString());
        // Elements beyond the first two are read and dropped so endArray finds the closing
        // bracket.
        while (reader.hasNext()) {
            reader.readObject();
        }
        reader.endArray();
        return scaled(x, y);
    }

    /**
     * Maps normalized coordinates to pixels; with an 800 by 600 drawer, (0.25, 0.5) becomes (200,
     * 300).
     */
    private PointF scaled(float x, float y) {
        return new PointF(GlobalDataManager.getInstance().getDrawerWidth() * x, GlobalDataManager.getInstance().getDrawerHeight() * y);
    }

    @Override
    public MSGraphic loadChildToGraphic(Map<String, Object> map) {
        return fromMap(map);
    }

    @Override
    public MSGraphic loadChildToGraphic4Remote(Map<String, Object> map) {
        return fromMap(map);
    }

    /**
     * Center, start, sweep, end, color and size must be present, since their casts and calls fail
     * on a missing key; alpha is optional, and the pure flag stays true here whatever the map
     * holds.
     */
    private MSGraphic fromMap(Map<String, Object> map) {
        MSGraphicArc graphic = new MSGraphicArc();
        graphic.setPureArc(true);
        PointF center = scaledPoint(map.get(MSGraphicArcKeys.CENTER));
        graphic.setCenterPoint(center);

        PointF start = scaledPoint(map.get(MSGraphicArcKeys.START));
        graphic.setStartPoint(start);

        graphic.setRotation(((Number) map.get(MSGraphicArcKeys.SWEEP)).floatValue());

        PointF end = scaledPoint(map.get(MSGraphicArcKeys.END));
        graphic.setEndPoint(end);

        int color = ParserUtils.hex2Color(map.get(MSGraphicArcKeys.COLOR).toString());
        graphic.setStrokeColor(color);

        setSize(graphic, ((Number) map.get(MSGraphicArcKeys.SIZE)).floatValue());
        Object alphaObj = map.get(MSGraphicArcKeys.ALPHA);
        if (alphaObj instanceof Number) {
            graphic.setAlpha(((Number) alphaObj).intValue());
        }
        return graphic;
    }

    /**
     * Expects a list whose first two entries are numbers, such as [0.25, 0.5].
     */
    private PointF scaledPoint(Object obj) {
        List coordinate = (List) obj;
        float x = ((Number) coordinate.get(0)).floatValue();
        float y = ((Number) coordinate.get(1)).floatValue();
        return scaled(x, y);
    }
}
