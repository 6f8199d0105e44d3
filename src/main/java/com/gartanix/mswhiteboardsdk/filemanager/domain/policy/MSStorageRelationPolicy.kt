/*
 * Decides whether one storage locator is the same as another or nested inside it. Only two
 * AbsolutePath locators are compared by normalized path, and other kinds match only when equal.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.policy

import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocator
import java.io.File

class MSStorageRelationPolicy {
    fun isSameOrDescendant(
        candidate: MSStorageLocator,
        ancestor: MSStorageLocator
    ): Boolean {
        if (candidate == ancestor) return true
        if (candidate !is MSStorageLocator.AbsolutePath ||
            ancestor !is MSStorageLocator.AbsolutePath
        ) {
            return false
        }
        val normalizedAncestor = normalizePath(ancestor.value)
        val normalizedCandidate = normalizePath(candidate.value)
        // The added slash keeps "/data/ab" from counting as inside "/data/a".
        return normalizedCandidate == normalizedAncestor ||
            normalizedCandidate.startsWith("$normalizedAncestor/")
    }

    private fun normalizePath(value: String): String {
        val normalized = File(value).normalize().path
        // Strips trailing slashes except from a single-character path such as "/".
        return if (normalized.length > 1) normalized.trimEnd('/') else normalized
    }
}
