/*
 * Callbacks that the background popups fire when the user picks an item. The three pick callbacks
 * must be implemented. The three custom-image callbacks default to no-ops, so an implementer only
 * overrides them where custom images are offered.
 */
package com.gartanix.mswhiteboardsdk.popup

import com.gartanix.mswhiteboardsdk.api.CustomWhiteboardBGPicModel
import com.gartanix.mswhiteboardsdk.api.WhiteboardBGPicModel

interface BackgroundSelectedPopupListener{
    /**
     * 颜色选项被选择 回调
     */
    fun onColorItemClicked(colorInt: Int)

    /**
     * 图形选项被选择 回调
     */
    fun onPatternItemClicked(type :Int)


    /**
     * 图片选项被选择 回调
     */
    fun onPicItemClicked(model: WhiteboardBGPicModel)

    /**
     * 新增自定义图片 回调
     */
    fun onAddCustomImageRequested() {}

    /**
     * 删除自定义图片 回调
     */
    fun onCustomPicDeleted(model: CustomWhiteboardBGPicModel) {}

    /**
     * 自定义图片被选择 回调
     */
    fun onCustomPicClicked(model: CustomWhiteboardBGPicModel) {}
}
