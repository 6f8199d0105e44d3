/*
 * A mutable pair that holds a mind-map node together with an int state.
 */
package com.gartanix.mswbframework.graphic;

public final class MSGraphicMindMapClickState {
    public MSGraphicMindMapNode node;
    public int state;
}
