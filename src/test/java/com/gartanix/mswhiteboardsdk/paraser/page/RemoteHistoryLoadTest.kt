/*
 * Feeds MSSimpleLoader4Remote the same fetched status twice and checks that the page list still
 * holds exactly one page, p1, neither duplicated nor cleared.
 */
package com.gartanix.mswhiteboardsdk.paraser.page

import com.gartanix.mswhiteboardsdk.paraser.MSNetLoaderContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The remote board's history load, as MSSimpleLoader4Remote applies a fetched status.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteHistoryLoadTest {
    @Test
    fun historyFetchedAgainWithTheSameStatusKeepsItsPages() {
        val loader = MSSimpleLoader4Remote(MSNetLoaderContext(RuntimeEnvironment.getApplication()))
        // ts is 5, cp is 0, and pd lists one page with id p1.
        val status = mapOf<String, Any>("ts" to 5L, "cp" to 0, "pd" to arrayListOf(mapOf<String, Any>("id" to "p1")))
        loader.loadDataFromServer(status, emptyList())
        // The second identical call is the case under test.
        loader.loadDataFromServer(status, emptyList())
        assertEquals(listOf("p1"), loader.msPageManager.pages.map { it.id })
    }
}
