/*
 * Codes for the three clear-all scopes, with a lookup from a code back to its scope.
 */
package com.gartanix.mswbframework.action;

/**
 * Scope of a clear-all: every graphic, only the current user's, or only the other users'. The code
 * is what the popups report and what the clear-all saver writes.
 */
public enum MSClearAllEnum {
    ALL_TYPE(0),
    SELF_TYPE(1),
    OTHER_TYPE(2);

    private final int code;

    MSClearAllEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * An unknown or null code gives SELF_TYPE, the default of MSActionClearAll.
     */
    public static MSClearAllEnum fromCode(Integer code) {
        if (code != null) {
            for (MSClearAllEnum value : values()) {
                // The boxed code is unboxed for the comparison, so fromCode(2) gives OTHER_TYPE,
                // while fromCode(7) and fromCode(null) give SELF_TYPE rather than ALL_TYPE.
                if (value.code == code) {
                    return value;
                }
            }
        }
        return SELF_TYPE;
    }
}
