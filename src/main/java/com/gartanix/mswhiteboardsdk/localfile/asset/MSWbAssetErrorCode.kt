/*
 * Lists the failure kinds an MSWbAssetException carries, so callers can branch on a code.
 */
package com.gartanix.mswhiteboardsdk.localfile.asset

enum class MSWbAssetErrorCode {
    ASSET_MISSING,
    ASSET_TOO_LARGE,
    ASSET_CHANGED,
    ASSET_READ_FAILED,
    ASSET_WRITE_FAILED,
}
