package com.gartanix.mars.proto;

import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;

import java.util.List;

/**
 * Whiteboard messages of the Mars links (protobuf lite, proto3):
 * <pre>
 * message BoardMessage { string action = 1; string nick_name = 2; string number = 3;
 *     string session_id = 4; string owner_number = 5; string content = 6; int64 timestamp = 7; }
 * message BoardMessageListRequest { string session_id = 1; string owner_number = 2;
 *     int64 start_timestamp = 3; int64 end_timestamp = 4; }
 * message BoardMessageListUploadRequest { repeated BoardMessage list = 1; string owner_number = 2;
 *     string session_id = 3; }
 * message BoardMessageListResponse { repeated BoardMessage list = 1; repeated BoardMessage list2 = 2; }
 * </pre>
 */
public final class BoardMessageOuterClass {
    private BoardMessageOuterClass() {
    }

    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    public interface BoardMessageOrBuilder extends
            com.google.protobuf.MessageLiteOrBuilder {
        String getAction();

        String getNickName();

        String getNumber();

        String getSessionId();

        String getOwnerNumber();

        String getContent();

        long getTimestamp();
    }

    /**
     * One whiteboard operation: the action name, its sender and its JSON content.
     */
    public static final class BoardMessage extends
            GeneratedMessageLite<BoardMessage, BoardMessage.Builder> implements
            BoardMessageOrBuilder {
        private String action_ = "";
        private String nickName_ = "";
        private String number_ = "";
        private String sessionId_ = "";
        private String ownerNumber_ = "";
        private String content_ = "";
        private long timestamp_;

        private BoardMessage() {
        }

        @Override
        public String getAction() {
            return action_;
        }

        @Override
        public String getNickName() {
            return nickName_;
        }

        @Override
        public String getNumber() {
            return number_;
        }

        @Override
        public String getSessionId() {
            return sessionId_;
        }

        @Override
        public String getOwnerNumber() {
            return ownerNumber_;
        }

        @Override
        public String getContent() {
            return content_;
        }

        @Override
        public long getTimestamp() {
            return timestamp_;
        }

        public static BoardMessage parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static final class Builder extends
                GeneratedMessageLite.Builder<BoardMessage, Builder> implements
                BoardMessageOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            @Override
            public String getAction() {
                return instance.getAction();
            }

            /**
             * Like the other string setters, a null value throws NullPointerException.
             */
            public Builder setAction(String value) {
                copyOnWrite();
                instance.action_ = value.toString();
                return this;
            }

            @Override
            public String getNickName() {
                return instance.getNickName();
            }

            public Builder setNickName(String value) {
                copyOnWrite();
                instance.nickName_ = value.toString();
                return this;
            }

            @Override
            public String getNumber() {
                return instance.getNumber();
            }

            public Builder setNumber(String value) {
                copyOnWrite();
                instance.number_ = value.toString();
                return this;
            }

            @Override
            public String getSessionId() {
                return instance.getSessionId();
            }

            public Builder setSessionId(String value) {
                copyOnWrite();
                instance.sessionId_ = value.toString();
                return this;
            }

            @Override
            public String getOwnerNumber() {
                return instance.getOwnerNumber();
            }

            public Builder setOwnerNumber(String value) {
                copyOnWrite();
                instance.ownerNumber_ = value.toString();
                return this;
            }

            @Override
            public String getContent() {
                return instance.getContent();
            }

            public Builder setContent(String value) {
                copyOnWrite();
                instance.content_ = value.toString();
                return this;
            }

            @Override
            public long getTimestamp() {
                return instance.getTimestamp();
            }

            public Builder setTimestamp(long value) {
                copyOnWrite();
                instance.timestamp_ = value;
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
                    return new BoardMessage();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[]{
                            "action_",
                            "nickName_",
                            "number_",
                            "sessionId_",
                            "ownerNumber_",
                            "content_",
                            "timestamp_",
                    };
                    String info =
                            "\u0000\u0007\u0000\u0000\u0001\u0007\u0007\u0000\u0000\u0000\u0001\u0208\u0002\u0208" +
                                    "\u0003\u0208\u0004\u0208\u0005\u0208\u0006\u0208\u0007\u0002";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER: {
                    com.google.protobuf.Parser<BoardMessage> parser = PARSER;
                    if (parser == null) {
                        synchronized (BoardMessage.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new DefaultInstanceBasedParser<BoardMessage>(DEFAULT_INSTANCE);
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

        private static final BoardMessage DEFAULT_INSTANCE;

        static {
            BoardMessage defaultInstance = new BoardMessage();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(BoardMessage.class, defaultInstance);
        }

        public static BoardMessage getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<BoardMessage> PARSER;

        /**
         * Appends values to list, copying it first when it is the shared immutable default.
         */
        static Internal.ProtobufList<BoardMessage> addAllTo(
                Internal.ProtobufList<BoardMessage> list, Iterable<? extends BoardMessage> values) {
            if (!list.isModifiable()) {
                list = GeneratedMessageLite.mutableCopy(list);
            }
            com.google.protobuf.AbstractMessageLite.addAll(values, list);
            return list;
        }
    }

    /**
     * History request of one session. A timestamp left at 0 means no bound on that side.
     */
    public static final class BoardMessageListRequest extends
            GeneratedMessageLite<BoardMessageListRequest, BoardMessageListRequest.Builder> {
        private String sessionId_ = "";
        private String ownerNumber_ = "";
        private long startTimestamp_;
        private long endTimestamp_;

        private BoardMessageListRequest() {
        }

        public String getSessionId() {
            return sessionId_;
        }

        public String getOwnerNumber() {
            return ownerNumber_;
        }

        public long getStartTimestamp() {
            return startTimestamp_;
        }

        public long getEndTimestamp() {
            return endTimestamp_;
        }

        public static BoardMessageListRequest parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static final class Builder extends
                GeneratedMessageLite.Builder<BoardMessageListRequest, Builder> {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            public Builder setSessionId(String value) {
                copyOnWrite();
                instance.sessionId_ = value.toString();
                return this;
            }

            public Builder setOwnerNumber(String value) {
                copyOnWrite();
                instance.ownerNumber_ = value.toString();
                return this;
            }

            public Builder setStartTimestamp(long value) {
                copyOnWrite();
                instance.startTimestamp_ = value;
                return this;
            }

            public Builder setEndTimestamp(long value) {
                copyOnWrite();
                instance.endTimestamp_ = value;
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
                    return new BoardMessageListRequest();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[]{
                            "sessionId_",
                            "ownerNumber_",
                            "startTimestamp_",
                            "endTimestamp_",
                    };
                    String info =
                            "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0208\u0002\u0208" +
                                    "\u0003\u0002\u0004\u0002";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER: {
                    com.google.protobuf.Parser<BoardMessageListRequest> parser = PARSER;
                    if (parser == null) {
                        synchronized (BoardMessageListRequest.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new DefaultInstanceBasedParser<BoardMessageListRequest>(DEFAULT_INSTANCE);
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

        private static final BoardMessageListRequest DEFAULT_INSTANCE;

        static {
            BoardMessageListRequest defaultInstance = new BoardMessageListRequest();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(BoardMessageListRequest.class, defaultInstance);
        }

        public static BoardMessageListRequest getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<BoardMessageListRequest> PARSER;
    }

    /**
     * Messages of a local board uploaded into a session.
     */
    public static final class BoardMessageListUploadRequest extends
            GeneratedMessageLite<BoardMessageListUploadRequest, BoardMessageListUploadRequest.Builder> {
        private Internal.ProtobufList<BoardMessage> list_ = emptyProtobufList();
        private String ownerNumber_ = "";
        private String sessionId_ = "";

        private BoardMessageListUploadRequest() {
        }

        public List<BoardMessage> getListList() {
            return list_;
        }

        public String getOwnerNumber() {
            return ownerNumber_;
        }

        public String getSessionId() {
            return sessionId_;
        }

        public static BoardMessageListUploadRequest parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static final class Builder extends
                GeneratedMessageLite.Builder<BoardMessageListUploadRequest, Builder> {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            public Builder addAllList(Iterable<? extends BoardMessage> values) {
                copyOnWrite();
                instance.list_ = BoardMessage.addAllTo(instance.list_, values);
                return this;
            }

            public Builder setOwnerNumber(String value) {
                copyOnWrite();
                instance.ownerNumber_ = value.toString();
                return this;
            }

            public Builder setSessionId(String value) {
                copyOnWrite();
                instance.sessionId_ = value.toString();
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
                    return new BoardMessageListUploadRequest();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[]{
                            "list_",
                            BoardMessage.class,
                            "ownerNumber_",
                            "sessionId_",
                    };
                    String info =
                            "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0001\u0000\u0001\u001b\u0002\u0208" +
                                    "\u0003\u0208";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER: {
                    com.google.protobuf.Parser<BoardMessageListUploadRequest> parser = PARSER;
                    if (parser == null) {
                        synchronized (BoardMessageListUploadRequest.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new DefaultInstanceBasedParser<BoardMessageListUploadRequest>(DEFAULT_INSTANCE);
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

        private static final BoardMessageListUploadRequest DEFAULT_INSTANCE;

        static {
            BoardMessageListUploadRequest defaultInstance = new BoardMessageListUploadRequest();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(BoardMessageListUploadRequest.class, defaultInstance);
        }

        public static BoardMessageListUploadRequest getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<BoardMessageListUploadRequest> PARSER;
    }

    /**
     * History of a session: list holds operations, list2 the board's actions and states.
     */
    public static final class BoardMessageListResponse extends
            GeneratedMessageLite<BoardMessageListResponse, BoardMessageListResponse.Builder> {
        private Internal.ProtobufList<BoardMessage> list_ = emptyProtobufList();
        private Internal.ProtobufList<BoardMessage> list2_ = emptyProtobufList();

        private BoardMessageListResponse() {
        }

        public List<BoardMessage> getListList() {
            return list_;
        }

        public int getListCount() {
            return list_.size();
        }

        public List<BoardMessage> getList2List() {
            return list2_;
        }

        public int getList2Count() {
            return list2_.size();
        }

        public static BoardMessageListResponse parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static final class Builder extends
                GeneratedMessageLite.Builder<BoardMessageListResponse, Builder> {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            public Builder addAllList(Iterable<? extends BoardMessage> values) {
                copyOnWrite();
                instance.list_ = BoardMessage.addAllTo(instance.list_, values);
                return this;
            }

            public Builder addAllList2(Iterable<? extends BoardMessage> values) {
                copyOnWrite();
                instance.list2_ = BoardMessage.addAllTo(instance.list2_, values);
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
                    return new BoardMessageListResponse();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[]{
                            "list_",
                            BoardMessage.class,
                            "list2_",
                            BoardMessage.class,
                    };
                    String info =
                            "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0002\u0000\u0001\u001b\u0002\u001b";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER: {
                    com.google.protobuf.Parser<BoardMessageListResponse> parser = PARSER;
                    if (parser == null) {
                        synchronized (BoardMessageListResponse.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new DefaultInstanceBasedParser<BoardMessageListResponse>(DEFAULT_INSTANCE);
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

        private static final BoardMessageListResponse DEFAULT_INSTANCE;

        static {
            BoardMessageListResponse defaultInstance = new BoardMessageListResponse();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(BoardMessageListResponse.class, defaultInstance);
        }

        public static BoardMessageListResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<BoardMessageListResponse> PARSER;
    }
}
