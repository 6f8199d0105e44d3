/*
 * Selection modes: a dragged selection area, or, on a long press on a blank area, selecting the
 * whole page.
 */
package com.gartanix.mswbframework.graphic;

public enum  SelectType {
    Normal,// 拖拽选区
    NoPoint; // 长按空白区域选取整篇
}
