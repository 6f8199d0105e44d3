package com.gartanix.mars.proto;

import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;

public final class PointOuterClass {
    private PointOuterClass() {
    }

    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    public interface PointOrBuilder extends
            com.google.protobuf.
                    MessageLiteOrBuilder {

        /**
         * <code>int32 action_id = 1;</code>
         *
         * @return The actionId.
         */
        int getActionId();

        /**
         * <code>double x = 2;</code>
         *
         * @return The x.
         */
        double getX();

        /**
         * <code>double y = 3;</code>
         *
         * @return The y.
         */
        double getY();

        /**
         * <code>double pressure = 4;</code>
         *
         * @return The pressure.
         */
        double getPressure();
    }

    public static final class Point extends
            com.google.protobuf.GeneratedMessageLite<
                    Point, Point.Builder> implements
            PointOrBuilder {
        private Point() {
        }

        public static final int ACTIONID_FIELD_NUMBER = 1;
        private int actionId_;

        /**
         * <code>int32 action_id = 1;</code>
         *
         * @return The actionId.
         */
        @Override
        public int getActionId() {
            return actionId_;
        }

        /**
         * <code>int32 action_id = 1;</code>
         *
         * @param value The actionId to set.
         */
        private void setActionId(int value) {

            actionId_ = value;
        }

        /**
         * <code>int32 action_id = 1;</code>
         */
        private void clearActionId() {

            actionId_ = 0;
        }

        public static final int X_FIELD_NUMBER = 2;
        private double x_;

        /**
         * <code>double x = 2;</code>
         *
         * @return The x.
         */
        @Override
        public double getX() {
            return x_;
        }

        /**
         * <code>double x = 2;</code>
         *
         * @param value The x to set.
         */
        private void setX(double value) {

            x_ = value;
        }

        /**
         * <code>double x = 2;</code>
         */
        private void clearX() {

            x_ = 0D;
        }

        public static final int Y_FIELD_NUMBER = 3;
        private double y_;

        /**
         * <code>double y = 3;</code>
         *
         * @return The y.
         */
        @Override
        public double getY() {
            return y_;
        }

        /**
         * <code>double y = 3;</code>
         *
         * @param value The y to set.
         */
        private void setY(double value) {

            y_ = value;
        }

        /**
         * <code>double y = 3;</code>
         */
        private void clearY() {

            y_ = 0D;
        }

        public static final int PRESSURE_FIELD_NUMBER = 4;
        private double pressure_;

        /**
         * <code>double pressure = 4;</code>
         *
         * @return The pressure.
         */
        @Override
        public double getPressure() {
            return pressure_;
        }

        /**
         * <code>double pressure = 4;</code>
         *
         * @param value The pressure to set.
         */
        private void setPressure(double value) {

            pressure_ = value;
        }

        /**
         * <code>double pressure = 4;</code>
         */
        private void clearPressure() {

            pressure_ = 0D;
        }

        public static Point parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static Point parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Point parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static Point parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Point parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static Point parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Point parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static Point parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Point parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static Point parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Point parseFrom(com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static Point parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(Point prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder extends
                com.google.protobuf.GeneratedMessageLite.Builder<
                        Point, Builder> implements
                PointOrBuilder {
            // 构造函数委托给超类构造函数。
            private Builder() {
                super(DEFAULT_INSTANCE);
            }


            /**
             * <code>int32 action_id = 1;</code>
             *
             * @return The actionId.
             */
            @Override
            public int getActionId() {
                return instance.getActionId();
            }

            /**
             * <code>int32 action_id = 1;</code>
             *
             * @param value 要设置的actionId。
             * @return 此生成器，用于链接调用。
             */
            public Builder setActionId(int value) {
                copyOnWrite();
                instance.setActionId(value);
                return this;
            }

            /**
             * <code>int32 action_id = 1;</code>
             *
             * @return 此生成器，用于链接调用。
             */
            public Builder clearActionId() {
                copyOnWrite();
                instance.clearActionId();
                return this;
            }

            /**
             * <code>double x = 2;</code>
             *
             * @return The x.
             */
            @Override
            public double getX() {
                return instance.getX();
            }

            /**
             * <code>double x = 2;</code>
             *
             * @param value The x to set.
             * @return 此生成器，用于链接调用。
             */
            public Builder setX(double value) {
                copyOnWrite();
                instance.setX(value);
                return this;
            }

            /**
             * <code>double x = 2;</code>
             *
             * @return 此生成器，用于链接调用。
             */
            public Builder clearX() {
                copyOnWrite();
                instance.clearX();
                return this;
            }

            /**
             * <code>double y = 3;</code>
             *
             * @return The y.
             */
            @Override
            public double getY() {
                return instance.getY();
            }

            /**
             * <code>double y = 3;</code>
             *
             * @param value The y to set.
             * @return 此生成器，用于链接调用。
             */
            public Builder setY(double value) {
                copyOnWrite();
                instance.setY(value);
                return this;
            }

            /**
             * <code>double y = 3;</code>
             *
             * @return 此生成器，用于链接调用。
             */
            public Builder clearY() {
                copyOnWrite();
                instance.clearY();
                return this;
            }

            /**
             * <code>double pressure = 4;</code>
             *
             * @return The pressure.
             */
            @Override
            public double getPressure() {
                return instance.getPressure();
            }

            /**
             * <code>double pressure = 4;</code>
             *
             * @param value The pressure to set.
             * @return 此生成器，用于链接调用。
             */
            public Builder setPressure(double value) {
                copyOnWrite();
                instance.setPressure(value);
                return this;
            }

            /**
             * <code>double pressure = 4;</code>
             *
             * @return 此生成器，用于链接调用。
             */
            public Builder clearPressure() {
                copyOnWrite();
                instance.clearPressure();
                return this;
            }
        }

        @Override
        @SuppressWarnings({"unchecked", "fallthrough"})
        protected final Object dynamicMethod(
                MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new Point();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[]{
                            "actionId_",
                            "x_",
                            "y_",
                            "pressure_",
                    };
                    String info =
                            "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000" +
                                    "\u0001\u0004\u0002\u0000\u0003\u0000\u0004\u0000";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER: {
                    com.google.protobuf.Parser<Point> parser = PARSER;
                    if (parser == null) {
                        synchronized (Point.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser<Point>(
                                                DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED:
                    return Byte.valueOf((byte) 1);
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
            }
            throw new UnsupportedOperationException();
        }


        private static final Point DEFAULT_INSTANCE;

        static {
            Point defaultInstance = new Point();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(
                    Point.class, defaultInstance);
        }

        public static Point getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<Point> PARSER;

        public static com.google.protobuf.Parser<Point> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

}
