/*
 * Models a storage location as either a slash-rooted path or a scheme-bearing URI string, and each
 * constructor throws IllegalArgumentException when its string does not match.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.model

/**
 * File system location.
 *
 * - Plain absolute path
 * - URI string with a scheme
 */
sealed interface MSStorageLocator {
    val value: String

    data class AbsolutePath(override val value: String) : MSStorageLocator {
        init {
            require(value.startsWith(PATH_SEPARATOR)) { "Absolute path must start with /" }
        }
    }

    data class ContentUri(override val value: String) : MSStorageLocator {
        init {
            require(value.isNotBlank()) { "Content URI cannot be blank" }
            require(value.contains(URI_SCHEME_SEPARATOR)) { "Content URI must contain a scheme" }
        }
    }

    companion object {
        private const val PATH_SEPARATOR = "/"
        private const val URI_SCHEME_SEPARATOR = "://"
    }
}
