/*
 * A null body or a false status counts as failure.
 */
package com.gartanix.mswhiteboardsdk.api

object AiCreatePicResponseMapper {
    fun isSuccess(body: AiCreatePicApiResponse?): Boolean = body?.status == true
}
