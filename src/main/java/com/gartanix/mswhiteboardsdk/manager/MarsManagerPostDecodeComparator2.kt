/*
 * Orders BoardMessage values by ascending timestamp; with sortedWith, equal timestamps keep their
 * input order because Kotlin's sort is stable.
 */
package com.gartanix.mswhiteboardsdk.manager

import com.gartanix.mars.proto.BoardMessageOuterClass
import kotlin.comparisons.compareValues

/**
 * Mars 管理器解码后消息比较器
 * 用于对解码后的消息按时间戳排序
 */
class MarsManagerPostDecodeComparator2<T> : Comparator<BoardMessageOuterClass.BoardMessage> {
    override fun compare(a: BoardMessageOuterClass.BoardMessage, b: BoardMessageOuterClass.BoardMessage) = compareValues(a.timestamp, b.timestamp)
}
