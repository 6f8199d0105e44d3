/*
 * Mutable record of a tool's shared placement fields, plus float and string maps that each tool
 * type fills with its own values.
 */
package com.gartanix.mswbframework.instrument.graphic;

import java.util.HashMap;
import java.util.Map;

public class MSInstrumentState {
    /**
     * New states take the current version; copy keeps whatever version a loaded state carries.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;
    public int schemaVersion = CURRENT_SCHEMA_VERSION;

    public String id;
    public MSInstrumentType type;
    public float positionX;
    public float positionY;
    public float rotation;
    /**
     * Defaults of scale 1 and visible true match a freshly constructed graphic.
     */
    public float scale = 1f;
    public int zIndex;
    public boolean visible = true;
    public final Map<String, Float> floatValues = new HashMap<>();
    public final Map<String, String> stringValues = new HashMap<>();

    public MSInstrumentState copy() {
        MSInstrumentState state = new MSInstrumentState();
        state.schemaVersion = schemaVersion;
        state.id = id;
        state.type = type;
        state.positionX = positionX;
        state.positionY = positionY;
        state.rotation = rotation;
        state.scale = scale;
        state.zIndex = zIndex;
        state.visible = visible;
        // The maps are final, so copy fills its own maps; Float and String entries are immutable,
        // so nothing mutable is shared.
        state.floatValues.putAll(floatValues);
        state.stringValues.putAll(stringValues);
        return state;
    }
}
