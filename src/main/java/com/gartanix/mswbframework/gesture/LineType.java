package com.gartanix.mswbframework.gesture;

import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;

/**
 * 线条类型枚举：
 * <ul>
 *   <li>{@link #LINE}：普通线条</li>
 *   <li>{@link #SOLID_SINGLE}：单实线</li>
 *   <li>{@link #SOLID_DOUBLE}：双实线</li>
 *   <li>{@link #HOLLOW_SINGLE}：单空心线</li>
 *   <li>{@link #HOLLOW_DOUBLE}：双空心线</li>
 * </ul>
 */
public enum LineType {
    /** 普通线条 */
    LINE(0),
    /** 单实线 */
    SOLID_SINGLE(1),
    /** 双实线 */
    SOLID_DOUBLE(2),
    /** 单空心线 */
    HOLLOW_SINGLE(3),
    /** 双空心线 */
    HOLLOW_DOUBLE(4);

    /**
     * Integer code that fromValue matches against; codes must stay distinct because the first
     * match in declaration order wins.
     */
    private final int value;

    LineType(int val) {
        this.value = val;
    }

    /**
     * 获取该线条类型对应的整数值。
     *
     * @return 枚举对应的 int 值
     */
    public int getValue() {
        return value;
    }

    /**
     * 根据整数值获取对应的 LineType 枚举。
     *
     * @param value 枚举对应的 int 值
     * @return 对应的 LineType，找不到时返回 null
     */
    public static LineType fromValue(int value) {
        // An unknown code returns null rather than LINE, so callers must handle null.
        for (LineType type : LineType.values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }

    /**
     * 根据 Object 值（可能是 String、Integer 或 LineType）获取对应的 LineType 枚举。
     * <p>
     * 支持以下类型：
     * <ul>
     *   <li>LineType 本身：直接返回</li>
     *   <li>String：先按整数值解析，失败时再按枚举名匹配</li>
     *   <li>Integer：调用 fromValue 转换</li>
     * </ul>
     * 整数值没有对应枚举时返回 null；字符串无法匹配或类型不支持时，返回默认值 LINE。
     * </p>
     *
     * @param lineTypeObj 要转换的对象
     * @return 对应的 LineType 枚举
     */
    public static LineType fromObject(Object lineTypeObj) {
        // 如果本身就是 LineType 类型，直接返回
        if (lineTypeObj instanceof LineType) {
            return (LineType) lineTypeObj;
        }
        // String 类型：先按整数值解析，不是数字时再按枚举名匹配
        else if (lineTypeObj instanceof String) {
            try {
                // A numeric string goes through fromValue, so an unmatched number such as "7"
                // returns null, not the LINE fallback. Non-numeric text throws
                // NumberFormatException, a subclass of IllegalArgumentException, and is handled by
                // the catch.
                return fromValue(Integer.parseInt(lineTypeObj.toString()));
            } catch (IllegalArgumentException e) {
                // 记录错误日志
                String lineType = lineTypeObj.toString();
                MSWBLogger.e(MSWBLogType.WB_ERROR, "LineType", "legacy_log_e", "Invalid String value for LineType: " + lineTypeObj + "  重新匹配");
                // Name matching is exact and case-sensitive. Any other text, including "LINE",
                // falls through to the LINE return at the end.
                if (lineType.equals("SOLID_SINGLE")) {
                    return SOLID_SINGLE;
                } else if (lineType.equals("SOLID_DOUBLE")) {
                    return SOLID_DOUBLE;
                } else if (lineType.equals("HOLLOW_SINGLE")) {
                    return HOLLOW_SINGLE;
                } else if (lineType.equals("HOLLOW_DOUBLE")) {
                    return HOLLOW_DOUBLE;
                }
            }

        } else if (lineTypeObj instanceof Integer) {
            try {
                // 使用 fromValue 方法转换为对应的 LineType 枚举
                return fromValue((Integer) lineTypeObj);
            } catch (Exception e) {
                // 记录异常信息并处理
                MSWBLogger.e(MSWBLogType.WB_ERROR, "LineType", "legacy_log_e", "Invalid Integer value for LineType: " + lineTypeObj, null, null);
            }
        } else {
            // 处理不支持的类型
            MSWBLogger.e(MSWBLogType.WB_ERROR, "LineType", "legacy_log_e", "Unsupported type for LineType: " + (lineTypeObj == null ? "null" : lineTypeObj.getClass().getName()), null, null);
        }
        // Reached for unmatched names, unsupported types, or a failed Integer conversion.
        return LineType.LINE;
    }
}
