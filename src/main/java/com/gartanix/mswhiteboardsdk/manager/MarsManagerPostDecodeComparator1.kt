/*
 * Orders BoardMessage values by ascending timestamp; with sortedWith, equal timestamps keep their
 * input order because Kotlin's sort is stable.
 */
package com.gartanix.mswhiteboardsdk.manager

import com.gartanix.mars.proto.BoardMessageOuterClass
import kotlin.comparisons.compareValues

/**
 * Mars 管理器接收消息比较器
 * 用于对接收到的消息按时间戳排序
 */
class MarsManagerPostDecodeComparator1<T> : Comparator<BoardMessageOuterClass.BoardMessage> {
    override fun compare(a: BoardMessageOuterClass.BoardMessage, b: BoardMessageOuterClass.BoardMessage) = compareValues(a.timestamp, b.timestamp)
}
