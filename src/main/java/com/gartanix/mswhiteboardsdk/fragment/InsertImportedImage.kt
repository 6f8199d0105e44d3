/*
 * Holds one imported image so that its insertion can be run later through invoke().
 */
package com.gartanix.mswhiteboardsdk.fragment

/**
 * 把导入的外部图片交给 [WhiteboardLocalFragment.insertImportedImage] 插入白板。
 */
internal class InsertImportedImage(
    private val fragment: WhiteboardLocalFragment,
    private val imported: WhiteboardLocalFragment.ImportedImageFile,
) {
    fun invoke() {
        fragment.insertImportedImage(imported)
    }
}
