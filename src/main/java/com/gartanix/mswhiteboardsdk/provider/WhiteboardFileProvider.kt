/*
 * A FileProvider subclass with no members of its own; it inherits all content URI handling from
 * androidx FileProvider.
 */
package com.gartanix.mswhiteboardsdk.provider

import androidx.core.content.FileProvider

class WhiteboardFileProvider : FileProvider()
