/*
 * Static helpers for pulling typed values out of loosely typed maps such as parsed JSON,
 * converting colors to and from ARGB ints, cutting text to a display width, and reading the clock.
 * getValue does the central lookup. It returns a stored object that already has the wanted class,
 * sends numeric targets through convertNumber and string targets through toString, and otherwise
 * returns the caller's default. getNestedMap wraps it.
 */
package com.gartanix.mswbframework.utils;

import android.graphics.Color;

import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;

public class Utils {
    // 截断字符串
    public static String truncateText(String input, int maxWidth) {
        int currentWidth = 0;
        StringBuilder truncatedText = new StringBuilder();

        for (char ch : input.toCharArray()) {
            // ASCII字符按一个宽度计算，其他字符按两个宽度计算
            if (ch <= 0x007F) {
                currentWidth += 1;
            } else {
                currentWidth += 2;
            }

            // 检查添加当前字符后的宽度
            if (currentWidth > maxWidth - 3) { // 保留3个字符给省略号
                truncatedText.append("...");
                break;
            }

            truncatedText.append(ch);
        }
        return truncatedText.toString();
    }

    public static long getCurrentTS() {
        return Instant.now().toEpochMilli();
    }

    /**
     * 从 Map 中取出 key 对应的值，并按 clazz 转换类型
     *
     * @param metaData     原Map
     * @param key          For Example for prop: {"pos":{"x":0,"y":0}}, key = "pos" that value is {"x":0,"y":0} which is Map!
     * @param clazz        目标类型
     * @param defaultValue 默认值
     * @return 转换后的值，无法取得或转换时返回 defaultValue
     */
    public static <T> T getValue(Map<?, ?> metaData, Object key, Class<T> clazz, T defaultValue) {
        // 检查参数有效性
        if (metaData == null || key == null || clazz == null) {
            return defaultValue;
        }
        // 获取指定键的值
        Object value = metaData.get(key);
        // An absent key and a key mapped to null both give defaultValue.
        if (value == null) {
            return defaultValue;
        }
        // 如果值本身就是目标类的实例，直接返回
        if (clazz.isInstance(value)) {
            return clazz.cast(value);
        }
        // 处理数值类型的转换
        try {
            // A Double 3.7 asked as Integer gives 3, and the string "12" gives 12. Bad numeric
            // text throws and ends in defaultValue. A value that is neither Number nor String
            // makes convertNumber return null, and getValue returns that null rather than the
            // default.
            if (Number.class.isAssignableFrom(clazz)) {
                return (T) convertNumber(value, clazz);
            }
            // 处理字符串转换
            if (clazz == String.class) {
                return clazz.cast(value.toString());
            }
        } catch (Exception e) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, "LegacyException", "legacy_print_stack_trace",
                    "printStackTrace invoked", e, null);
        }
        // 其他情况返回默认值
        return defaultValue;
    }

    /**
     * Numbers are narrowed with xxxValue, which truncates or wraps (300 as Byte gives 44). Strings
     * are parsed with parseXxx. Any other value type, or a target outside the six listed classes,
     * yields null.
     */
    private static Number convertNumber(Object value, Class<?> targetClass) {
        // 如果已经是Number类型，转换为目标数值类型
        if (value instanceof Number) {
            Number number = (Number) value;
            if (targetClass == Integer.class) {
                return number.intValue();
            } else if (targetClass == Long.class) {
                return number.longValue();
            } else if (targetClass == Float.class) {
                return number.floatValue();
            } else if (targetClass == Double.class) {
                return number.doubleValue();
            } else if (targetClass == Short.class) {
                return number.shortValue();
            } else if (targetClass == Byte.class) {
                return number.byteValue();
            }
        }
        // 如果是字符串，尝试解析为数值
        else if (value instanceof String) {
            String str = (String) value;
            if (targetClass == Integer.class) {
                return Integer.parseInt(str);
            } else if (targetClass == Long.class) {
                return Long.parseLong(str);
            } else if (targetClass == Float.class) {
                return Float.parseFloat(str);
            } else if (targetClass == Double.class) {
                return Double.parseDouble(str);
            } else if (targetClass == Short.class) {
                return Short.parseShort(str);
            } else if (targetClass == Byte.class) {
                return Byte.parseByte(str);
            }
        }
        return null;
    }

    public static Map<String, Object> getNestedMap(Map<?, ?> map, Object key) {
        // Uses the raw Map.class, so any stored map comes back typed as Map<String, Object>. A
        // missing, null or non-map value gives the immutable Collections.emptyMap(), so callers
        // must not write into the result.
        return getValue(map, key, Map.class, Collections.emptyMap());
    }

    /**
     * 解析颜色值（支持8位带透明度的十六进制字符串）
     * @param colorObj 颜色对象（字符串或整数）
     * @param defaultColor 默认颜色
     * @return 解析后的整数颜色值
     */
    public static int parseColor(Object colorObj, int defaultColor) {
        if (colorObj == null) {
            return defaultColor;
        }

        // Integers pass through unchanged. Types other than Integer and String, such as Long, get
        // defaultColor.
        if (colorObj instanceof Integer) {
            return (int) colorObj;
        }

        if (colorObj instanceof String) {
            String colorStr = ((String) colorObj).trim();

            try {
                // 先尝试标准解析
                return Color.parseColor(colorStr);
            } catch (IllegalArgumentException e1) {
                // Retry for bare hex: a 0x or 0X prefix is dropped and # is added. So "0xFF00FF00"
                // becomes "#FF00FF00" and "ff0000" becomes "#ff0000".
                try {
                    // 移除可能的0x前缀
                    if (colorStr.startsWith("0x") || colorStr.startsWith("0X")) {
                        colorStr = colorStr.substring(2);
                    }

                    // 确保以#开头
                    if (!colorStr.startsWith("#")) {
                        colorStr = "#" + colorStr;
                    }

                    // 再次尝试解析
                    return Color.parseColor(colorStr);
                } catch (IllegalArgumentException e2) {
                    return defaultColor;
                }
            }
        }

        return defaultColor;
    }

    /**
     * 将int颜色值转换为包含透明度的十六进制字符串
     * @param color 拓展颜色值
     * @return 包含透明度的十六进制字符串
     */
    public static String toHexWithAlpha(int color) {
        // Prints all 32 bits, alpha first and zero-padded. For example, -65536 becomes
        // "#FFFF0000".
        return String.format("#%08X", color);
    }

    /**
     * Cuts at the last "_c_", so "a_c_b_c_1" gives "a_c_b". Input without the marker gives null.
     */
    public static String getSubStringBeforeC(String input) {
        final String marker = "_c_";
        int index = input.lastIndexOf(marker);
        if (index != -1) {
            return input.substring(0, index);
        } else {
            return null;
        }
    }
}
