/*
 * Adds an accelerated draw layer, which carries a stored matrix, to the transparent surface
 * drawer. onStart builds a layer in slot 0, sizes it with getWidth and getHeight, applies the
 * stored matrix and then starts the base drawer. setMatrixMode updates both the stored matrix and
 * any live layer, so a matrix set before onStart still reaches the layer.
 */
package com.gartanix.mswbframework.wbdrawer;

import android.graphics.Matrix;
import android.view.SurfaceView;

import com.gartanix.mswbframework.graphic.drawer.MSAccelerateDrawLayer;

public class MSTransparentSurfaceViewAccelerateDrawer extends MSTransparentSurfaceViewDrawer {
    private static final int LAYER_START_NUMBER = 2;
    private Matrix MatrixMode;
    private MSAccelerateDrawLayer[] accelerateDrawLayers = new MSAccelerateDrawLayer[LAYER_START_NUMBER];
    private int currentAccelerateLayer = 0;

    public MSTransparentSurfaceViewAccelerateDrawer(Matrix MatrixMode) {
        this.MatrixMode = MatrixMode;
    }

    @Override
    public void attachSurfaceView(SurfaceView surfaceView) {
        super.attachSurfaceView(surfaceView);
    }

    public MSAccelerateDrawLayer getCurrentAccelerateLayer() {
        return accelerateDrawLayers[0];
    }

    public int getCurrentLayerNumber() {
        return this.currentAccelerateLayer;
    }

    @Override
    public void onStart() {
        // Creates a new layer on every call; the array has 2 slots, but only slot 0 is used.
        accelerateDrawLayers[0] = new MSAccelerateDrawLayer(LAYER_START_NUMBER);
        accelerateDrawLayers[0].init(getWidth(), getHeight());
        accelerateDrawLayers[0].setMatrixMode(MatrixMode);

        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void setMatrixMode(Matrix m) {
        this.MatrixMode = m;

        MSAccelerateDrawLayer layer = accelerateDrawLayers[0];
        if (layer != null) {
            layer.setMatrixMode(m);
        }
    }

    @Override
    public void setOffSet(int x, int y) {
        MSAccelerateDrawLayer layer = accelerateDrawLayers[0];
        if (layer != null) {
            layer.setOffSet(x, y);
        }
    }

    public void switchAccelerateLayer() {
        // Cycles the index through 0 and 1; from 1, 2 % 2 gives 0.
        currentAccelerateLayer++;
        currentAccelerateLayer = currentAccelerateLayer % LAYER_START_NUMBER;
    }
}
