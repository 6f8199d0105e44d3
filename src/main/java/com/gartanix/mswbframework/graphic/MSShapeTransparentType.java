/*
 * Integer codes 0, 1 and 2 for a shape's transparency, where 2 is SOLID. fromInt scans the values
 * and throws IllegalArgumentException for any other code instead of falling back to a default.
 */
package com.gartanix.mswbframework.graphic;

public enum MSShapeTransparentType {
    FULLY_TRANSPARENT(0), // 完全透明
    SEMI_TRANSPARENT(1),  // 半透明
    SOLID(2);
    private final int value;

    MSShapeTransparentType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    // 根据 value 获取对应的 TransparencyType
    public static MSShapeTransparentType fromInt(int value) {
        for (MSShapeTransparentType type : values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown TransparencyType value: " + value);
    }
}
