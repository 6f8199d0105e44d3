/*
 * Each invocation builds a new SelectedGraphicController, so callers never receive a shared
 * instance.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswhiteboardsdk.manager.SelectedGraphicController

object SelectedGraphicControllerProvider : () -> SelectedGraphicController {
    override fun invoke(): SelectedGraphicController {
        return SelectedGraphicController()
    }
}
