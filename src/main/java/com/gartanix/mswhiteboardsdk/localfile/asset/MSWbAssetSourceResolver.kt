/*
 * A single-method interface that picks a readable local source from the candidate references, or
 * returns null.
 */
package com.gartanix.mswhiteboardsdk.localfile.asset

fun interface MSWbAssetSourceResolver {
    fun resolve(references: List<String>): MSWbResolvedAssetSource?
}
