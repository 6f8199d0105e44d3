/*
 * Builds a no-op callback; invoking the returned lambda has no effect.
 */
package com.gartanix.mswhiteboardsdk.fragment

private fun picItemClickedCallback(): () -> Unit = {
}
