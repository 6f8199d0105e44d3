/*
 * Declares four conflict policies as plain constants with no behaviour of their own.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.operation

enum class MSConflictPolicy {
    ASK,
    REPLACE,
    CREATE_NEW,
    SKIP
}
