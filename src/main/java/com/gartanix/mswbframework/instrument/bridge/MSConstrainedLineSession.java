/*
 * Follows one line drawing: update() moves the end point, end() commits the line and cancel()
 * abandons it.
 */
package com.gartanix.mswbframework.instrument.bridge;

import android.graphics.PointF;

import androidx.annotation.NonNull;

public interface MSConstrainedLineSession {

    void update(@NonNull PointF overlayEndPoint);

    void end(@NonNull PointF overlayEndPoint);

    void cancel();
}
