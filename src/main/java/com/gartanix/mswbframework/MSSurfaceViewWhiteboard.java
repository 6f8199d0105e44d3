/*
 * A whiteboard whose constructors choose a SurfaceView-based drawer from two flags, accelerate and
 * transparent, and register it as this whiteboard's drawer. After construction, attachSurfaceView
 * binds that drawer to a SurfaceView's holder, and attachView hands the drawer a plain View,
 * records the view and its Context in GlobalDataManager, and prewarms the acceleration backend for
 * the device model. Both attach methods only log when the drawer is not an
 * MSAbstraceSurfaceViewDrawer. Readiness is delegated to the drawer rather than fixed at true.
 */
package com.gartanix.mswbframework;

import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.SurfaceView;
import android.view.View;

import com.gartanix.mswbframework.acceleration.WhiteboardAccelerationBackendFactory;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSSurfaceViewAccelerateDrawer;
import com.gartanix.mswbframework.wbdrawer.MSSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSTransparentSurfaceViewAccelerateDrawer;
import com.gartanix.mswbframework.wbdrawer.MSTransparentSurfaceViewDrawer;

public class MSSurfaceViewWhiteboard extends MSWhiteboard {
    private static final String TAG = "MSSurfaceViewWhiteboard";
    /**
     * Leaves whiteboardDrawer null; until setWhiteboardDrawer is called, both attach methods only
     * log and isWhiteboardReady returns false.
     */
    public MSSurfaceViewWhiteboard(){

    }

    /**
     * An accelerated drawer receives the flag and the matrix; the plain drawer is built without
     * the matrix, so the matrix is ignored when isAccelerate is false.
     */
    public MSSurfaceViewWhiteboard(boolean isAccelerate, Matrix matrix) {
        if(isAccelerate){
            MSSurfaceViewAccelerateDrawer accelerateDrawer = new MSSurfaceViewAccelerateDrawer(isAccelerate,matrix);
            accelerateDrawer.setWhiteboard(this);
            setWhiteboardDrawer(accelerateDrawer);
        }else {
            MSSurfaceViewDrawer surfaceViewDrawer = new MSSurfaceViewDrawer();
            surfaceViewDrawer.setWhiteboard(this);
            setWhiteboardDrawer(surfaceViewDrawer);
        }

    }

    /**
     * Four cases: accelerated and transparent gives the transparent accelerate drawer; accelerated
     * only gives the accelerate drawer; transparent only gives the transparent drawer; neither
     * gives the plain drawer. The matrix is used only in the two accelerated cases.
     */
    public MSSurfaceViewWhiteboard(boolean isAccelerate, boolean isTransParent, Matrix matrix) {
        if (isAccelerate) {
            if (isTransParent) {
                MSTransparentSurfaceViewAccelerateDrawer transparentSurfaceViewDrawer = new MSTransparentSurfaceViewAccelerateDrawer(matrix);
                transparentSurfaceViewDrawer.setWhiteboard(this);
                setWhiteboardDrawer(transparentSurfaceViewDrawer);
            } else {
                MSSurfaceViewAccelerateDrawer accelerateDrawer = new MSSurfaceViewAccelerateDrawer(matrix);
                accelerateDrawer.setWhiteboard(this);
                setWhiteboardDrawer(accelerateDrawer);
            }

        } else {
            if (isTransParent) {
                MSTransparentSurfaceViewDrawer transparentSurfaceViewDrawer = new MSTransparentSurfaceViewDrawer();
                transparentSurfaceViewDrawer.setWhiteboard(this);
                setWhiteboardDrawer(transparentSurfaceViewDrawer);
            } else {
                MSSurfaceViewDrawer surfaceViewDrawer = new MSSurfaceViewDrawer();
                surfaceViewDrawer.setWhiteboard(this);
                setWhiteboardDrawer(surfaceViewDrawer);

            }

        }

    }

    /**
     * 必须先调用 setWhiteboardDrawer()
     */
    public void attachSurfaceView(SurfaceView sfv){
        //whiteboardDrawer must be MSAbstraceSurfaceViewDrawer or subclass
            if(whiteboardDrawer instanceof MSAbstraceSurfaceViewDrawer){
                // The instanceof check above guarantees this cast succeeds.
                MSAbstraceSurfaceViewDrawer drawer = (MSAbstraceSurfaceViewDrawer)whiteboardDrawer;
                // Registers the drawer as the holder's callback, so it is told when the surface is
                // created, changed and destroyed.
                sfv.getHolder().addCallback(drawer);
                MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i", "1111");
                // Stacks this surface above any media surface beneath it, and the translucent
                // format lets the content behind show through wherever nothing is drawn.
                sfv.setZOrderMediaOverlay(true);
                sfv.getHolder().setFormat(PixelFormat.TRANSLUCENT);
                drawer.attachSurfaceView(sfv);
            }else {
                MSWBLogger.d(MSWBLogType.WB_CORE, TAG, "legacy_log_d", "attachSurfaceView -> drawer is not an instance of surfaceviewDrawer:::::::");
            }

    }

    public void attachView(View view){
        //whiteboardDrawer must be MSAbstraceSurfaceViewDrawer or subclass
        if(whiteboardDrawer instanceof MSAbstraceSurfaceViewDrawer){
            MSAbstraceSurfaceViewDrawer drawer = (MSAbstraceSurfaceViewDrawer)whiteboardDrawer;
            drawer.attachDrawingSurfaceView(view);
            // Stores the view's Context and the view itself globally; the view is kept only
            // through a weak reference.
            GlobalDataManager.getInstance().setContext(view.getContext());
            GlobalDataManager.getInstance().setAccelerationHostView(view);
            // Prewarming is keyed on the device model name reported by Build.MODEL.
            WhiteboardAccelerationBackendFactory.prewarmIfNeeded(Build.MODEL, view.getContext());
        }else {
            MSWBLogger.d(MSWBLogType.WB_CORE, TAG, "legacy_log_d", "attachView -> drawer is not an instance of surfaceviewDrawer:::::::");
        }

    }

    @Override
    public boolean isWhiteboardReady() {
        // Unlike the base class, which always reports ready, this is false until a drawer is set
        // and that drawer reports it is ready.
        return whiteboardDrawer != null && whiteboardDrawer.isDrawerReady();
    }
}
