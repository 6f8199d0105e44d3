/*
 * Streams a whiteboard archive, built from either a snapshot or a capture bundle, into an
 * MSFileContentSink. writeTo runs the codec on an IO coroutine that writes into a pipe, while the
 * calling coroutine copies the pipe's other end into the sink in 32 KiB chunks. asWriteContent
 * wraps this source with the archive MIME type.
 */
package com.gartanix.mswhiteboardsdk.localfile.storage

import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileContentSink
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileContentSource
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileWriteContent
import com.gartanix.mswhiteboardsdk.localfile.archive.MSWbArchiveCodec
import com.gartanix.mswhiteboardsdk.localfile.asset.MSWbCaptureBundle
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbSnapshot

import java.io.PipedInputStream
import java.io.PipedOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Each secondary constructor sets exactly one of snapshot and bundle, which is why writeTo can
 * fall back to requireNotNull(snapshot).
 */
class MSWbArchiveContentSource private constructor(
    private val snapshot: MSWbSnapshot?,
    private val bundle: MSWbCaptureBundle?,
    private val archiveCodec: MSWbArchiveCodec,
    private val pipeBufferBytes: Int
) : MSFileContentSource {

    constructor(
        snapshot: MSWbSnapshot,
        archiveCodec: MSWbArchiveCodec = MSWbArchiveCodec(),
        pipeBufferBytes: Int = DEFAULT_PIPE_BUFFER_BYTES
    ) : this(
        snapshot = snapshot,
        bundle = null,
        archiveCodec = archiveCodec,
        pipeBufferBytes = pipeBufferBytes
    )

    constructor(
        bundle: MSWbCaptureBundle,
        archiveCodec: MSWbArchiveCodec = MSWbArchiveCodec(),
        pipeBufferBytes: Int = DEFAULT_PIPE_BUFFER_BYTES
    ) : this(
        snapshot = null,
        bundle = bundle,
        archiveCodec = archiveCodec,
        pipeBufferBytes = pipeBufferBytes
    )

    init {
        require(pipeBufferBytes > 0) { "Pipe buffer size must be positive" }
    }

    override suspend fun writeTo(sink: MSFileContentSink) {
        withContext(Dispatchers.IO) {
            coroutineScope {
                // The archive is encoded on a separate coroutine and streamed to the sink through a pipe.
                val pipeInput = PipedInputStream(pipeBufferBytes)
                val pipeOutput = PipedOutputStream(pipeInput)
                // Writer and reader must run at the same time, because a PipedOutputStream blocks
                // once the pipe buffer is full (64 KiB by default) until the loop below drains it.
                val writer = async(Dispatchers.IO) {
                    // Closing the output, even when the codec throws, makes the read loop's read
                    // return -1.
                    pipeOutput.use { output ->
                        if (bundle != null) {
                            archiveCodec.write(bundle, output)
                        } else {
                            archiveCodec.write(requireNotNull(snapshot), output)
                        }
                    }
                }
                try {
                    pipeInput.use { input ->
                        val buffer = ByteArray(DEFAULT_COPY_BUFFER_BYTES)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            sink.write(buffer, 0, read)
                        }
                    }
                    // If the codec failed, the pipe still ended normally, so only this await
                    // rethrows the error instead of leaving a truncated archive in the sink.
                    writer.await()
                } finally {
                    // If the sink write throws, closing the input makes a writer that is blocked
                    // on a full pipe fail instead of hanging. runCatching drops close errors so
                    // the first exception propagates.
                    runCatching { pipeInput.close() }
                    runCatching { pipeOutput.close() }
                    if (writer.isActive) {
                        writer.cancel()
                    }
                }
            }
        }
    }

    fun asWriteContent(): MSFileWriteContent {
        return MSFileWriteContent(this, null, MIME_TYPE)
    }

    companion object {
        const val MIME_TYPE = "application/vnd.gartanix.whiteboard"
        private const val DEFAULT_COPY_BUFFER_BYTES = 32 * 1024
        private const val DEFAULT_PIPE_BUFFER_BYTES = 64 * 1024
    }
}
