/*
 * Callback for a shape-recognition result; the empty default body lets implementers skip it.
 */
package com.gartanix.mswbframework.graphic;

import com.gartanix.mswbframework.shape.ShapeInfo;

public interface MSShapeRecognizerInterface {
    /*图形识别结果回调*/
    default void toGraphic(ShapeInfo shapeInfo){};

}
