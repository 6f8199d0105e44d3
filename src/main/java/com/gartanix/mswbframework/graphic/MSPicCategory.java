/*
 * Integer-coded picture category, NORMAL (0) or COMPATIBLE (1). fromInt maps a stored code back to
 * a constant by scanning all values.
 */
package com.gartanix.mswbframework.graphic;

import java.io.Serializable;

public enum MSPicCategory implements Serializable {

    /**
     * 普通图片类型
     */
    NORMAL(0),
    /**
     * 兼容单页模式兼容课件（老版本单页幻灯课件）
     */
    COMPATIBLE(1);
    private final int value;

    // 构造方法，保存对应的整数值
    MSPicCategory(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    // 根据整数值获取对应的枚举类型，未匹配时返回 NORMAL
    public static MSPicCategory fromInt(int value) {
        for (MSPicCategory category : MSPicCategory.values()) {
            if (category.getValue() == value) {
                return category;
            }
        }
        return NORMAL;
    }
}
