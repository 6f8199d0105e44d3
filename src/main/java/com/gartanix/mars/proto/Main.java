/*
 * Protobuf-lite enum CmdID pairing command constants with wire numbers, plus the lookup hooks the
 * protobuf runtime uses. forNumber is the one number-to-constant table; valueOf, the EnumLiteMap
 * and the verifier all route through it, so unknown numbers yield null or false. UNRECOGNIZED
 * stands for numbers outside the enum and refuses to report a number. registerAllExtensions does
 * nothing.
 */
package com.gartanix.mars.proto;

import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.Internal;

public final class Main {
    private Main() {
    }

    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    /**
     * Protobuf enum {@code CmdID}
     */
    public enum CmdID implements Internal.EnumLite {
        /**
         * <code>CMD_ID_NOTHING = 0;</code>
         */
        CMD_ID_NOTHING(0),
        /**
         * <code>CMD_ID_INVALID = -1;</code>
         */
        CMD_ID_INVALID(-1),
        /**
         * <code>CMD_ID_WHITEBOARD_VALUE = 9;</code>
         */
        CMD_ID_WHITEBOARD_VALUE(9),
        /**
         * <code>CMD_ID_WHITEBOARD_SCREEN_VALUE = 10;</code>
         */
        CMD_ID_WHITEBOARD_SCREEN_VALUE(10),
        /**
         * <code>CMD_ID_PUSH_MESSAGE = 10001;</code>
         */
        CMD_ID_PUSH_MESSAGE(10001),
        /**
         * <code>CMD_ID_PUSH_MESSAGE_SCREEN = 10006;</code>
         */
        CMD_ID_PUSH_MESSAGE_SCREEN(10006),
        /**
         * <code>CMD_ID_PUSH_MESSAGE_ACK = 10003;</code>
         */
        CMD_ID_PUSH_MESSAGE_ACK(10003),
        /**
         * This shares -1 with CMD_ID_INVALID, but forNumber(-1) returns CMD_ID_INVALID, never
         * UNRECOGNIZED.
         */
        UNRECOGNIZED(-1),
        ;

        /**
         * <code>CMD_ID_NOTHING = 0;</code>
         */
        public static final int CMD_ID_NOTHING_VALUE = 0;
        /**
         * <code>CMD_ID_INVALID = -1;</code>
         */
        public static final int CMD_ID_INVALID_VALUE = -1;
        /**
         * <code>CMD_ID_WHITEBOARD_VALUE = 9;</code>
         */
        public static final int CMD_ID_WHITEBOARD_VALUE_VALUE = 9;
        /**
         * <code>CMD_ID_WHITEBOARD_SCREEN_VALUE = 10;</code>
         */
        public static final int CMD_ID_WHITEBOARD_SCREEN_VALUE_VALUE = 10;
        /**
         * <code>CMD_ID_PUSH_MESSAGE = 10001;</code>
         */
        public static final int CMD_ID_PUSH_MESSAGE_VALUE = 10001;
        /**
         * <code>CMD_ID_PUSH_MESSAGE_SCREEN = 10006;</code>
         */
        public static final int CMD_ID_PUSH_MESSAGE_SCREEN_VALUE = 10006;
        /**
         * <code>CMD_ID_PUSH_MESSAGE_ACK = 10003;</code>
         */
        public static final int CMD_ID_PUSH_MESSAGE_ACK_VALUE = 10003;


        @Override
        public final int getNumber() {
            // This guard keeps UNRECOGNIZED's stored -1 from being mistaken for CMD_ID_INVALID's
            // number.
            if (this == UNRECOGNIZED) {
                throw new IllegalArgumentException(
                        "Can't get the number of an unknown enum value.");
            }
            return value;
        }

        /**
         * @param value 枚举数。
         * @return 具有指定编号的枚举或<code>null</code>，如果没有这样的枚举。
         * @deprecated 使用{@link #forNumber(int)}代替。
         */
        @Deprecated
        public static CmdID valueOf(int value) {
            return forNumber(value);
        }

        /**
         * For example, forNumber(10003) gives CMD_ID_PUSH_MESSAGE_ACK and forNumber(10002) gives
         * null. The case labels must stay in step with the constants and the *_VALUE fields.
         */
        public static CmdID forNumber(int value) {
            switch (value) {
                case 0:
                    return CMD_ID_NOTHING;
                case -1:
                    return CMD_ID_INVALID;
                case 9:
                    return CMD_ID_WHITEBOARD_VALUE;
                case 10:
                    return CMD_ID_WHITEBOARD_SCREEN_VALUE;
                case 10001:
                    return CMD_ID_PUSH_MESSAGE;
                case 10006:
                    return CMD_ID_PUSH_MESSAGE_SCREEN;
                case 10003:
                    return CMD_ID_PUSH_MESSAGE_ACK;
                default:
                    return null;
            }
        }

        public static Internal.EnumLiteMap<CmdID>
        internalGetValueMap() {
            return internalValueMap;
        }

        /**
         * One shared map, returned by internalGetValueMap, that delegates every lookup to
         * forNumber.
         */
        private static final Internal.EnumLiteMap<
                CmdID> internalValueMap =
                new Internal.EnumLiteMap<CmdID>() {
                    @Override
                    public CmdID findValueByNumber(int number) {
                        return CmdID.forNumber(number);
                    }
                };

        public static Internal.EnumVerifier
        internalGetVerifier() {
            return CmdID.CmdIDVerifier.INSTANCE;
        }

        private static final class CmdIDVerifier implements
                Internal.EnumVerifier {
            static final Internal.EnumVerifier INSTANCE =
                    new CmdID.CmdIDVerifier();

            @Override
            public boolean isInRange(int number) {
                // A number is in range only if forNumber maps it, so 10002 is rejected while -1 is
                // accepted.
                return CmdID.forNumber(number) != null;
            }
        }

        /**
         * The wire number given as each constant's constructor argument.
         */
        private final int value;

        private CmdID(int value) {
            this.value = value;
        }
    }
}
