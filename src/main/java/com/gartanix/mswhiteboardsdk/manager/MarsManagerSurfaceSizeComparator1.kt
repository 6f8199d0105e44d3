/*
 * Orders BoardMessage values by ascending timestamp, oldest first; with sortedWith, equal
 * timestamps keep their input order because Kotlin's sort is stable.
 */
package com.gartanix.mswhiteboardsdk.manager

import com.gartanix.mars.proto.BoardMessageOuterClass
import kotlin.comparisons.compareValues

/**
 * Mars 管理器画布尺寸就绪时的消息比较器
 * 用于在画布尺寸就绪时对消息按时间戳排序
 */
class MarsManagerSurfaceSizeComparator1<T> : Comparator<BoardMessageOuterClass.BoardMessage> {
    override fun compare(a: BoardMessageOuterClass.BoardMessage, b: BoardMessageOuterClass.BoardMessage) = compareValues(a.timestamp, b.timestamp)
}
