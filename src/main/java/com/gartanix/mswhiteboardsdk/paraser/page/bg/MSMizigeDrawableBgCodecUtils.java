/*
 * Shared helpers for the two mizige savers and loaders: one builds the five-entry map, the others
 * read numeric fields with validation.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;

import java.util.HashMap;
import java.util.Map;

final class MSMizigeDrawableBgCodecUtils {
    private MSMizigeDrawableBgCodecUtils() {
    }

    /**
     * Width, rows and cols are stored as boxed Float and Integer, which the readers below accept
     * as Number.
     */
    static Map<String, Object> save(int backgroundColor, int lineColor,
                                    float lineWidth, int rows, int cols) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(MSMizigeDrawableBgKeys.KEY_BGCOLOR, ParserUtils.color2Hex(backgroundColor));
        map.put(MSMizigeDrawableBgKeys.KEY_LINECOLOR, ParserUtils.color2Hex(lineColor));
        map.put(MSMizigeDrawableBgKeys.KEY_LINE_WIDTH, lineWidth);
        map.put(MSMizigeDrawableBgKeys.KEY_ROWS, rows);
        map.put(MSMizigeDrawableBgKeys.KEY_COLS, cols);
        return map;
    }

    static float positiveFloat(Map<String, Object> map, String key, float defaultValue) {
        Object value = map.get(key);
        // An absent key yields null, and a String such as "3" is not a Number, so both return the
        // default.
        if (!(value instanceof Number)) {
            return defaultValue;
        }
        float floatValue = ((Number) value).floatValue();
        // Zero, negatives, NaN and infinities are rejected: 3.5 is kept, while -1 returns the
        // default.
        if (floatValue <= 0 || Float.isInfinite(floatValue) || Float.isNaN(floatValue)) {
            return defaultValue;
        }
        return floatValue;
    }

    static int positiveInt(Map<String, Object> map, String key, int defaultValue) {
        Object value = map.get(key);
        if (!(value instanceof Number)) {
            return defaultValue;
        }
        // intValue truncates first, so 2.9 becomes 2 and 0.5 becomes 0, which then returns the
        // default.
        int intValue = ((Number) value).intValue();
        return intValue > 0 ? intValue : defaultValue;
    }
}
