/*
 * Turns saved graphic records back into MSGraphic objects, from either a streaming JSON reader or
 * an already parsed map. A subclass creates the concrete graphic and may read its own fields
 * first; this base then fills the shared ones: id, props, transform matrix and availability. The
 * remote path also restores the drawer size the graphic was made on. It also restores a name label
 * point that was stored as a fraction of the drawer and is scaled by the current drawer size from
 * GlobalDataManager. A null from the subclass hook makes each path return null.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic;

import android.util.Log;
import android.util.Size;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;

import java.util.List;
import java.util.Map;

public abstract class MSGraphicLoader {
    private static final String TAG = "MSGraphicLoader";
    protected MSLoaderContext loaderContext;

    public MSGraphicLoader(MSLoaderContext loaderContext) {
        this.loaderContext = loaderContext;
    }

    /**
     * Expects the reader to be positioned inside the record's object, since the loop reads a key
     * and then its value until no entries remain.
     */
    public MSGraphic load(JSONReader jsonReader, int param) {
        MSGraphic graphic = createNewGraphic(jsonReader);
        if (graphic == null) {
            return null;
        }

        try {
            while (jsonReader.hasNext()) {
                String key = jsonReader.readString();
                // The subclass sees each key first; if it returns true it must already have
                // consumed the value, and the shared handling below is skipped.
                if (dealWithChildJsonReader(jsonReader, key, graphic)) {
                    continue;
                }

                switch (key) {
                    case MSGraphicKeys.KEY_ID:
                        // == id ==
                        String id = jsonReader.readString();
                        graphic.setId(id);
                        break;
                    case MSGraphicKeys.KEY_TRANSFORM:
                        // == transformMatrix ==
                        jsonReader.startArray();

                        // Slots default to 1, so a three-value array such as [2, 0, 0] leaves the
                        // last three of the six entries at 1.
                        float[] transforms = new float[6];
                        for (int i = 0; i < transforms.length; i++) {
                            transforms[i] = 1;
                        }
                        int i = 0;
                        while (jsonReader.hasNext() && i < transforms.length) {
                            // Each value is turned into text and parsed, so both integer and
                            // decimal numbers are accepted.
                            transforms[i++] = Float.parseFloat(jsonReader.readObject().toString());
                        }

                        jsonReader.endArray();
                        graphic.setTransformMatrix(ParserUtils.floatArray2Matrix(transforms));
                        graphic.transformEnd();
                        break;
                    case MSGraphicKeys.KEY_AVALIBLE:
                        // == avalible ==
                        int avali = jsonReader.readInteger();
                        // Any nonzero integer counts as available, for example 1 or -1.
                        graphic.setAvailable(avali != 0);
                        break;
                    case MSGraphicKeys.KEY_PROPS:
                        // == props ==
                        Map<String, Object> values = (Map<String, Object>) jsonReader.readObject();
                        graphic.modify(values);
                        break;
                    default:
                        // ignore the useless key
                        jsonReader.readObject();
                        break;
                }
            }
        } catch (Exception e) {
            // Any failure, such as a bad number or cast, discards the partly filled graphic and
            // yields null.
            Log.e(TAG, " - Error parsing JSON: " + e.getMessage());
            return null;
        }

        return graphic;
    }

    protected abstract MSGraphic createNewGraphic(JSONReader jsonReader);

    protected abstract boolean dealWithChildJsonReader(JSONReader jsonReader, String key, MSGraphic graphic);

    /**
     * Builds the graphic from a parsed map. Shared fields are applied after the subclass hook, so
     * the id and availability set here replace whatever the hook set.
     */
    public MSGraphic load(Map<String, Object> value) {
        MSGraphic graphic = loadChildToGraphic(value);
        if (graphic == null) {
            return null;
        }

        // == id ==
        String id = (String) value.get("id");
        // A missing id key sets the id to null here, whereas load4Remote keeps the hook's id in
        // that case.
        graphic.setId(id);
        // == props ==
        if (value.containsKey(MSGraphicKeys.KEY_PROPS)) {
            Map<String, Object> props = (Map<String, Object>) value.get(MSGraphicKeys.KEY_PROPS);
            graphic.modify(props);
        }
        // == transformMatrix ==
        if (value.containsKey("transform")) {
            // The value must be a fastjson JSONArray; any other list type fails this cast.
            JSONArray transformArray = (JSONArray) value.get("transform");
            // Unlike the reader path, unset slots stay 0 here, so [2, 0, 0] leaves the last three
            // entries at 0.
            float[] transforms = new float[6];
            for (int i = 0; i < transformArray.size() && i < transforms.length; i++) {
                transforms[i] = transformArray.getFloat(i);
            }
            graphic.setTransformMatrix(ParserUtils.floatArray2Matrix(transforms));
            graphic.transformEnd();
        }

        // == avalible ==
        boolean avali = false;
        // Only an Integer above zero marks the graphic available; a missing key, 0, or a
        // non-Integer value such as a Long leaves it unavailable.
        if (value.get("delete") instanceof Integer) {
            avali = (((Integer) value.get("delete")) > 0);
        }
        graphic.setAvailable(avali);

        return graphic;
    }

    /**
     * Creates the graphic with its type-specific fields from a saved record.
     *
     * @param value
     * @return
     */
    public abstract MSGraphic loadChildToGraphic(Map<String, Object> value);

    public MSGraphic load4Remote(Map<String, Object> value) {
        // Remote variant of load: it uses the remote hook, keeps the hook's id when none is sent,
        // and skips a transform that is not a List.
        MSGraphic graphic = loadChildToGraphic4Remote(value);
        if (graphic == null) {
            return null;
        }

        // == id ==
        if (value.containsKey(MSGraphicKeys.KEY_ID)) {
            String id = (String) value.get(MSGraphicKeys.KEY_ID);
            graphic.setId(id);
        }
        if (value.containsKey(MSGraphicKeys.KEY_PROPS)) {
            Map<String, Object> props = (Map<String, Object>) value.get(MSGraphicKeys.KEY_PROPS);
            graphic.modify(props);
        }
        // == transformMatrix ==
        if (value.containsKey(MSGraphicKeys.KEY_TRANSFORM)) {
            Object transformObj = value.get(MSGraphicKeys.KEY_TRANSFORM);
            if (transformObj instanceof List) {
                List transformArray = (List) transformObj;
                float[] transforms = new float[6];
                for (int i = 0; i < transformArray.size() && i < transforms.length; i++) {
                    // Each entry must be a Number; unset slots stay 0.
                    transforms[i] = ((Number) transformArray.get(i)).floatValue();
                }
                graphic.setTransformMatrix(ParserUtils.floatArray2Matrix(transforms));
                graphic.transformEnd();
            }
        }
        // A size is set only when both the width and height keys are present.
        if (value.containsKey(MSGraphicKeys.KEY_ORIGINDRAWER_SIZE_W) && value.containsKey(MSGraphicKeys.KEY_ORIGINDRAWER_SIZE_H)) {
            int drawerWidth = (int) Utils.getValue(value, MSGraphicKeys.KEY_ORIGINDRAWER_SIZE_W, Integer.class, -1);
            int drawerHeight = (int) Utils.getValue(value, MSGraphicKeys.KEY_ORIGINDRAWER_SIZE_H, Integer.class, -1);

            graphic.setOriginDrawerSize(new Size(drawerWidth, drawerHeight));
        }

        // set the namelabel start point
        int w = GlobalDataManager.getInstance().getDrawerWidth();
        int h = GlobalDataManager.getInstance().getDrawerHeight();
        // If the keys are absent, x and y keep the -1 default and scale to -w and -h.
        float x = (float) Utils.getValue(value, MSGraphicKeys.KEY_NAMELABELPOINTF_X, Float.class, -1f);
        float y = (float) Utils.getValue(value, MSGraphicKeys.KEY_NAMELABELPOINTF_Y, Float.class, -1f);
        x *= w;
        y *= h;
        graphic.setNameLabelStartPointF(x, y);

        // == avalible ==
        boolean avali = false;
        if (value.get(MSGraphicKeys.KEY_AVALIBLE) instanceof Integer) {
            avali = (((Integer) value.get(MSGraphicKeys.KEY_AVALIBLE)) > 0);
        }
        graphic.setAvailable(avali);

        return graphic;
    }

    public abstract MSGraphic loadChildToGraphic4Remote(Map<String, Object> value);
}
