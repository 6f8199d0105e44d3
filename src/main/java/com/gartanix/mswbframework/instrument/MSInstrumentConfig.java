/*
 * Holds instrument settings as a mutable builder: each setter stores its value and returns this
 * same object so calls can chain. Both pixel lengths are clamped so they are never negative.
 */
package com.gartanix.mswbframework.instrument;

public class MSInstrumentConfig {
    private float touchSlopPx=10f;
    private float minimumDrawLengthPx=10f;
    /**
     * Defaults to false, so history stays off unless it is set.
     */
    private boolean historyEnabled;

    public MSInstrumentConfig(){
    }

    public float getTouchSlopPx(){return touchSlopPx;}
    public MSInstrumentConfig setTouchSlopPx(float touchSlopPx){
        // A negative input is stored as 0; for example, -3 becomes 0.
        this.touchSlopPx=Math.max(0f,touchSlopPx);
        return this;
    }

    public float getMinimumDrawLengthPx(){return minimumDrawLengthPx;}
    public MSInstrumentConfig setMinimumDrawLengthPx(float minimumDrawLengthPx){
        this.minimumDrawLengthPx=Math.max(0f,minimumDrawLengthPx);
        return this;
    }

    public boolean isHistoryEnabled(){return historyEnabled;}
    public MSInstrumentConfig setHistoryEnabled(boolean historyEnabled){
        this.historyEnabled=historyEnabled;
        return this;
    }
}
