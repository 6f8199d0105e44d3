/*
 * Creates, positions and restores measuring instruments on an overlay, and routes draw and touch
 * calls to a renderer and a gesture dispatcher that share one scene. The viewport size comes from
 * the attached view or onViewportChanged. It sets where new or reset instruments are placed and
 * caps how long rulers may grow; a zero size falls back to fixed coordinates. Scene changes end in
 * invalidate, which redraws only while a view is attached. Lifecycle methods cancel any active
 * gesture before changing state. After release, add, reset and attach calls throw, and the
 * lifecycle setters return without effect.
 */
package com.gartanix.mswbframework.instrument;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.gartanix.mswbframework.instrument.action.MSInstrumentActionManager;
import com.gartanix.mswbframework.instrument.bridge.MSInstrumentWhiteboardBridge;
import com.gartanix.mswbframework.instrument.compass.MSCompassConfig;
import com.gartanix.mswbframework.instrument.compass.MSCompassGraphic;
import com.gartanix.mswbframework.instrument.draw.MSInstrumentOverlayView;
import com.gartanix.mswbframework.instrument.draw.MSInstrumentRenderer;
import com.gartanix.mswbframework.instrument.gesture.MSInstrumentGestureDispatcher;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentGraphic;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentGraphicFactory;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentState;
import com.gartanix.mswbframework.instrument.ruler.MSRulerConfig;
import com.gartanix.mswbframework.instrument.ruler.MSStraightRulerGraphic;
import com.gartanix.mswbframework.instrument.ruler.MSTriangleRulerConfig;
import com.gartanix.mswbframework.instrument.ruler.MSTriangleRulerGraphic;
import com.gartanix.mswbframework.instrument.scene.MSInstrumentScene;
import com.gartanix.mswbframework.instrument.scene.MSInstrumentSceneSnapshot;

public class MSInstrumentController{
    private final MSInstrumentScene scene=new MSInstrumentScene();
    /**
     * Built on the same scene the controller edits, so it draws whatever is added here or moved by
     * gestures.
     */
    private final MSInstrumentRenderer renderer=new MSInstrumentRenderer(scene);
    private final MSInstrumentGestureDispatcher gestureDispatcher;
    private final MSInstrumentActionManager actionManager;
    private final MSInstrumentConfig config;
    private MSInstrumentWhiteboardBridge whiteboardBridge;
    private MSInstrumentOverlayView overlayView;
    private boolean enabled=true;
    private boolean released;
    private int viewportWidth;
    private int viewportHeight;

    public MSInstrumentController(MSInstrumentConfig config,MSInstrumentWhiteboardBridge whiteboardBridge){
        // Null config and bridge are replaced with defaults, so these fields always hold objects.
        this.config=config==null?new MSInstrumentConfig():config;
        this.whiteboardBridge=whiteboardBridge==null?MSInstrumentWhiteboardBridge.NO_OP:whiteboardBridge;
        // Only the flag's value is passed, so changing it on the config afterwards does not reach
        // this manager through this call.
        this.actionManager=new MSInstrumentActionManager(this.config.isHistoryEnabled());
        // The invalidate callback lets gesture-driven changes redraw the attached view.
        this.gestureDispatcher=new MSInstrumentGestureDispatcher(scene,actionManager,this.config,this.whiteboardBridge,renderer,this::invalidate);
    }

    public void attachOverlayView(MSInstrumentOverlayView overlayView){
        if(released)throw new IllegalStateException("Instrument controller is released");
        this.overlayView=overlayView;
        // A view that is not laid out yet reports 0×0, so placement uses the fallback coordinates
        // and the ruler caps are skipped until a real size arrives.
        onViewportChanged(overlayView.getWidth(),overlayView.getHeight());
    }

    public void detachOverlayView(MSInstrumentOverlayView overlayView){
        // A view other than the attached one is ignored. Detaching disables touch, and attaching
        // again does not re-enable it; only enterForeground does.
        if(this.overlayView!=overlayView)return;
        enterBackground();
        this.overlayView=null;
    }

    public MSStraightRulerGraphic addStraightRuler(MSRulerConfig rulerConfig){
        ensureActive();
        if(rulerConfig==null)throw new IllegalArgumentException("rulerConfig == null");
        MSStraightRulerGraphic ruler=new MSStraightRulerGraphic(rulerConfig);
        // The viewport cap is applied before getMeasurementLengthPx is read for centering below.
        updateRulerViewportLimit(ruler);
        float x=rulerConfig.getLeftPaddingPx()+rulerConfig.getPixelsPerCm()*0.4f;
        float centeredX=viewportWidth>0?(viewportWidth-ruler.getMeasurementLengthPx())/2f:80f;
        // The larger x wins. Example: viewport 1000, length 600 gives centeredX 200; padding 20
        // with 50 px/cm gives 20+20=40; x becomes 200.
        x=Math.max(x,centeredX);
        float y=viewportHeight>0?viewportHeight/2f:rulerConfig.getBodyHeightPx();
        ruler.setPosition(x,y);
        scene.add(ruler);
        invalidate();
        return ruler;
    }

    public MSTriangleRulerGraphic addTriangleRuler(MSTriangleRulerConfig rulerConfig){
        ensureActive();
        if(rulerConfig==null)throw new IllegalArgumentException("rulerConfig == null");
        MSTriangleRulerGraphic ruler=new MSTriangleRulerGraphic(rulerConfig);
        updateTriangleRulerViewportLimit(ruler);
        // Centers the outer box; with no viewport it sits 0.6 cm from the top-left corner.
        float x=viewportWidth>0?(viewportWidth-ruler.getOuterWidthPx())/2f:ruler.getPixelsPerCm()*0.6f;
        float y=viewportHeight>0?(viewportHeight-ruler.getOuterHeightPx())/2f:0.6f*ruler.getPixelsPerCm();
        ruler.setPosition(x,y);
        scene.add(ruler);
        invalidate();
        return ruler;
    }

    public MSCompassGraphic addCompass(MSCompassConfig compassConfig){
        ensureActive();
        if(compassConfig==null)throw new IllegalArgumentException("compassConfig == null");
        // This writes into the caller's config. Example: width 1000 and min radius 100 give a max
        // radius of 550.
        if(viewportWidth>0)compassConfig.setMaxRadiusPx(Math.max(compassConfig.getMinRadiusPx(),viewportWidth*0.55f));
        MSCompassGraphic compass=new MSCompassGraphic(compassConfig);
        float x=viewportWidth>0?viewportWidth*0.25f:180f;
        float y=viewportHeight>0?viewportHeight*0.62f:420f;
        compass.setPosition(x,y);
        // The pen style is read once here; draw refreshes the renderer's style separately.
        compass.setPenStyle(whiteboardBridge.getSmallPenStyle());
        scene.add(compass);
        invalidate();
        return compass;
    }

    public void resetInstrumentPosition(MSInstrumentGraphic instrument){
        ensureActive();
        // Nothing happens for null or for an instrument that is not in the scene. The gesture is
        // cancelled first so it cannot keep moving the instrument after the reset.
        if(instrument==null||!scene.getInstruments().contains(instrument))return;
        gestureDispatcher.cancelActiveGesture();
        if(instrument instanceof MSStraightRulerGraphic){
            MSStraightRulerGraphic ruler=(MSStraightRulerGraphic)instrument;
            float defaultX=-ruler.getBodyLeft()+ruler.getPixelsPerCm()*0.4f;
            float centeredX=viewportWidth>0?(viewportWidth-ruler.getMeasurementLengthPx())/2f:80f;
            float x=Math.max(defaultX,centeredX);
            float y=viewportHeight>0?viewportHeight/2f:ruler.getLocalBounds().height();
            ruler.setPosition(x,y);
        }else if(instrument instanceof MSTriangleRulerGraphic){
            MSTriangleRulerGraphic ruler=(MSTriangleRulerGraphic)instrument;
            float x=viewportWidth>0?(viewportWidth-ruler.getOuterWidthPx())/2f:ruler.getPixelsPerCm()*0.6f;
            float y=viewportHeight>0?(viewportHeight-ruler.getOuterHeightPx())/2f:0.6f*ruler.getPixelsPerCm();
            ruler.setPosition(x,y);
        }else if(instrument instanceof MSCompassGraphic){
            instrument.setPosition(viewportWidth>0?viewportWidth*0.25f:180f,viewportHeight>0?viewportHeight*0.62f:420f);
        }else return;
        keepInsideViewport(instrument);
        instrument.setVisible(true);
        scene.bringToFront(instrument);
        invalidate();
    }

    private void keepInsideViewport(MSInstrumentGraphic instrument){
        // Does nothing until both viewport sides are known.
        if(viewportWidth<=0||viewportHeight<=0)return;
        RectF bounds=instrument.getOverlayBounds();
        float dx=calculateVisibleOffset(bounds.left,bounds.right,viewportWidth);
        float dy=calculateVisibleOffset(bounds.top,bounds.bottom,viewportHeight);
        instrument.setPosition(instrument.getPositionX()+dx,instrument.getPositionY()+dy);
    }

    // Offset that moves [start, end] into [0, size]; content larger than the viewport is centered.
    static float calculateVisibleOffset(float start,float end,float size){
        float width=end-start;
        // Example: start 0, end 600, size 500 gives 250-300=-50, centering it. Start -30, end 70
        // gives +30.
        if(width>size)return size/2f-(start+end)/2f;
        if(start<0)return-start;
        if(end>size)return size-end;
        return 0f;
    }

    public void removeAll(){
        // The gesture is cancelled before the scene is cleared, so no gesture continues on a
        // removed instrument. There is no released check, so this also runs after release.
        gestureDispatcher.cancelActiveGesture();
        renderer.clearCompassPreview();
        scene.clear();
        actionManager.clear();
        invalidate();
    }

    public void draw(Canvas canvas){
        // The pen style is refreshed on every frame, so bridge changes show on the next draw.
        renderer.setSmallPenStyle(whiteboardBridge.getSmallPenStyle());
        renderer.draw(canvas);
    }

    public boolean onTouchEvent(MotionEvent event){
        // Short-circuits: when released or disabled the dispatcher is not called, and false leaves
        // the event unconsumed.
        return!released&&enabled&&gestureDispatcher.onTouchEvent(event);
    }

    public void onViewportChanged(int width,int height){
        viewportWidth=width;
        viewportHeight=height;
        // Only ruler caps are recomputed; a compass keeps the max radius it was given at creation.
        for(MSInstrumentGraphic instrument:scene.getInstruments()){
            if(instrument instanceof MSStraightRulerGraphic)updateRulerViewportLimit((MSStraightRulerGraphic)instrument);
            else if(instrument instanceof MSTriangleRulerGraphic)updateTriangleRulerViewportLimit((MSTriangleRulerGraphic)instrument);
        }
        invalidate();
    }

    private void updateRulerViewportLimit(MSStraightRulerGraphic ruler){
        if(viewportWidth<=0)return;
        float nonMeasureWidth=ruler.getLocalBounds().width()-ruler.getMeasurementLengthPx();
        float max=Math.max(0f,viewportWidth-nonMeasureWidth-ruler.getPixelsPerCm()*0.6f);
        // Example: local width 700, measurement 600, so 100 px is outside the scale. Viewport 1000
        // at 50 px/cm gives 1000-100-30=870 px, which is 17.4 cm.
        ruler.setViewportLimitedMaxLengthCm(max/ruler.getPixelsPerCm());
    }

    private void updateTriangleRulerViewportLimit(MSTriangleRulerGraphic ruler){
        if(viewportWidth<=0||viewportHeight<=0)return;
        float nonMeasureWidth=ruler.getOuterWidthPx()-ruler.getMeasurementLengthCm()*ruler.getPixelsPerCm();
        float nonMeasureHeight=ruler.getOuterHeightPx()-ruler.getVerticalMeasurementLengthCm()*ruler.getPixelsPerCm();
        float safeWidth=Math.max(0f,viewportWidth-ruler.getPixelsPerCm()*0.6f);
        float safeHeight=Math.max(0f,viewportHeight-ruler.getPixelsPerCm()*0.6f);
        float maxByWidth=Math.max(0f,safeWidth-nonMeasureWidth)/ruler.getPixelsPerCm();
        float maxByHeight=Math.max(0f,safeHeight-nonMeasureHeight)/(ruler.getPixelsPerCm()*ruler.getVerticalToHorizontalRatio());
        // The tighter axis wins. Example: 50 px/cm, viewport 1000×800, outer 500×400 with 8 cm and
        // 6 cm scales gives 100 px unused each way. Width: (970-100)/50=17.4. Height with ratio
        // 0.75: (770-100)/37.5≈17.87. The cap is 17.4 cm.
        ruler.setViewportLimitedMaxLengthCm(Math.min(maxByWidth,maxByHeight));
    }

    public void setEnabled(boolean enabled){
        if(released)return;
        // The gesture is cancelled only on the change from enabled to disabled.
        if(this.enabled&&!enabled)gestureDispatcher.cancelActiveGesture();
        this.enabled=enabled;
    }

    public void setWhiteboardBridge(MSInstrumentWhiteboardBridge whiteboardBridge){
        if(released)return;
        this.whiteboardBridge=whiteboardBridge==null?MSInstrumentWhiteboardBridge.NO_OP:whiteboardBridge;
        // The dispatcher is given the same bridge so gestures and drawing use one target.
        gestureDispatcher.setWhiteboardBridge(this.whiteboardBridge);
    }

    public MSInstrumentScene getScene(){return scene;}
    public MSInstrumentActionManager getActionManager(){return actionManager;}
    public void cancelActiveGesture(){gestureDispatcher.cancelActiveGesture();}

    public void enterBackground(){
        if(released)return;
        enabled=false;
        gestureDispatcher.cancelActiveGesture();
        renderer.clearCompassPreview();
        invalidate();
    }

    public void enterForeground(){
        if(released)return;
        // Re-enables unconditionally, even if setEnabled(false) was called earlier.
        enabled=true;
        invalidate();
    }

    public MSInstrumentSceneSnapshot captureSceneSnapshot(){
        // After release only the snapshot is taken, and it reflects the scene that release
        // cleared.
        if(!released){
            gestureDispatcher.cancelActiveGesture();
            renderer.clearCompassPreview();
        }
        return scene.snapshot();
    }

    public void restoreScene(MSInstrumentSceneSnapshot snapshot,MSInstrumentGraphicFactory graphicFactory){
        if(released||snapshot==null||graphicFactory==null)return;
        gestureDispatcher.cancelActiveGesture();
        renderer.clearCompassPreview();
        // The scene and history are cleared before the version is checked, so an unsupported
        // snapshot leaves an empty scene.
        scene.clear();
        actionManager.clear();
        if(snapshot.getSchemaVersion()!=1){
            invalidate();
            return;
        }
        for(MSInstrumentState state:snapshot.getStates()){
            // States with no type or another schema version are skipped.
            if(state.type==null||state.schemaVersion!=1)continue;
            // The factory gets a copy of the state, and the original feeds restore; a graphic
            // whose type differs from the state is dropped.
            MSInstrumentGraphic graphic=graphicFactory.create(state.copy());
            if(graphic==null||graphic.getType()!=state.type)continue;
            graphic.restore(state);
            // Caps are recomputed for the current viewport, because the saved state may come from
            // a different size.
            if(graphic instanceof MSStraightRulerGraphic)updateRulerViewportLimit((MSStraightRulerGraphic)graphic);
            else if(graphic instanceof MSTriangleRulerGraphic)updateTriangleRulerViewportLimit((MSTriangleRulerGraphic)graphic);
            scene.addRestored(graphic);
        }
        invalidate();
    }

    public void release(){
        if(released)return;
        // Runs while released is still false, since enterBackground returns early once it is set.
        enterBackground();
        scene.clear();
        actionManager.clear();
        // Invalidates before the view is dropped, so the attached view redraws the emptied scene.
        invalidate();
        overlayView=null;
        whiteboardBridge=MSInstrumentWhiteboardBridge.NO_OP;
        gestureDispatcher.setWhiteboardBridge(whiteboardBridge);
        // Set last, because the calls above check it.
        released=true;
    }

    private void invalidate(){
        if(overlayView!=null)overlayView.invalidate();
    }

    private void ensureActive(){
        if(released)throw new IllegalStateException("Instrument controller is released");
    }
}
