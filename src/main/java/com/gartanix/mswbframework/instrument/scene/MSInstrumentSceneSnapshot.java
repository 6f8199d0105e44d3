/*
 * Holds an immutable list of instrument states tagged with a schema version. States pass through
 * each state's copy() both on construction and on every getStates call, so the snapshot does not
 * hand out the state objects it stores. A null list gives an empty list, and null entries are
 * dropped.
 */
package com.gartanix.mswbframework.instrument.scene;

import com.gartanix.mswbframework.instrument.graphic.MSInstrumentState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MSInstrumentSceneSnapshot {

    public static final int CURRENT_SCHEMA_VERSION = 1;

    private final int schemaVersion;
    private final List<MSInstrumentState> states;

    public MSInstrumentSceneSnapshot(List<MSInstrumentState> states) {
        // Snapshots taken by the scene are stamped with CURRENT_SCHEMA_VERSION; the two-argument
        // constructor records any other version exactly as given.
        this(CURRENT_SCHEMA_VERSION, states);
    }

    public MSInstrumentSceneSnapshot(int schemaVersion, List<MSInstrumentState> states) {
        this.schemaVersion = schemaVersion;
        this.states = copyStates(states);
    }

    public int getSchemaVersion() {
        return schemaVersion;
    }

    public List<MSInstrumentState> getStates() {
        // Copies again on each call, so two calls return different state objects.
        return Collections.unmodifiableList(copyStates(states));
    }

    private static List<MSInstrumentState> copyStates(List<MSInstrumentState> source) {
        List<MSInstrumentState> copies = new ArrayList<>();
        if (source == null) {
            return copies;
        }
        for (MSInstrumentState state : source) {
            if (state != null) {
                copies.add(state.copy());
            }
        }
        return copies;
    }
}
