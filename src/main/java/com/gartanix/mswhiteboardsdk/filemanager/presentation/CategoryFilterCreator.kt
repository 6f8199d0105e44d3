/*
 * Adapts the category filter factory to a plain function type, so a category-to-filter mapping can
 * be passed wherever a lambda is expected.
 */
package com.gartanix.mswhiteboardsdk.filemanager.presentation

import com.gartanix.mswhiteboardsdk.filemanager.domain.filter.MSFileCategory
import com.gartanix.mswhiteboardsdk.filemanager.domain.filter.MSFileCategoryFilterFactory
import com.gartanix.mswhiteboardsdk.filemanager.domain.filter.MSFileFilter

internal class CategoryFilterCreator(
    private val factory: MSFileCategoryFilterFactory,
) : (MSFileCategory) -> MSFileFilter {
    override fun invoke(category: MSFileCategory): MSFileFilter = factory.create(category)
}
