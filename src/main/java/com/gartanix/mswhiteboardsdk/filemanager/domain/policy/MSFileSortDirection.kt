/*
 * DESCENDING negates only field comparisons, never directory grouping, null placement or the
 * stableId tiebreak.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.policy

enum class MSFileSortDirection {
    ASCENDING,
    DESCENDING
}
