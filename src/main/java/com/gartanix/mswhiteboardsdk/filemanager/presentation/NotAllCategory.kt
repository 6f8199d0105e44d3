/*
 * Predicate that accepts every category except ALL, usable as a (MSFileCategory) -> Boolean.
 */
package com.gartanix.mswhiteboardsdk.filemanager.presentation

import com.gartanix.mswhiteboardsdk.filemanager.domain.filter.MSFileCategory

internal object NotAllCategory : (MSFileCategory) -> Boolean {
    override fun invoke(category: MSFileCategory): Boolean = category != MSFileCategory.ALL
}
