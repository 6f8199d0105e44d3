/*
 * Builds a tool graphic from a saved MSInstrumentState, for example one returned by snapshot.
 */
package com.gartanix.mswbframework.instrument.graphic;

public interface MSInstrumentGraphicFactory {
    MSInstrumentGraphic create(MSInstrumentState state);
}
