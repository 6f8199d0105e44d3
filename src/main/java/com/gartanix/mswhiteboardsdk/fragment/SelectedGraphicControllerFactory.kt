/*
 * Creates a new SelectedGraphicController on each call using its no-argument constructor.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswhiteboardsdk.manager.SelectedGraphicController

private fun createSelectedGraphicController(): SelectedGraphicController =
    SelectedGraphicController()
