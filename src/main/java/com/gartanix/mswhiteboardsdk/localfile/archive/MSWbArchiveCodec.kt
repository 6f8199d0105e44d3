package com.gartanix.mswhiteboardsdk.localfile.archive

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.gartanix.mswhiteboardsdk.localfile.asset.MSWbAssetContent
import com.gartanix.mswhiteboardsdk.localfile.asset.MSWbAssetErrorCode
import com.gartanix.mswhiteboardsdk.localfile.asset.MSWbAssetException
import com.gartanix.mswhiteboardsdk.localfile.asset.MSWbCaptureBundle
import com.gartanix.mswhiteboardsdk.localfile.codec.MSWbValueNormalizer
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbAssetSnapshot
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbBackgroundSnapshot
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbCanvasSnapshot
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbGraphicSnapshot
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbGraphicTransformSnapshot
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbPageSnapshot
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbSnapshot
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbViewportSnapshot
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FilterOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Reads and writes whiteboard archives: a ZIP holding board.json, the asset
 * entries and manifest.json.
 */
class MSWbArchiveCodec(
  private val gson: Gson = Gson(),
  private val limits: MSWbArchiveLimits = MSWbArchiveLimits()
) {
  /**
   * MAGIC must match on read, and entry names decide how readEntries routes each entry: the two
   * core names are kept in memory, and names under ASSET_ENTRY_PREFIX are staged to disk.
   */
  companion object {
    const val MAGIC = "MSWB"
    const val MIN_READER_VERSION = 1
    const val MANIFEST_ENTRY = "manifest.json"
    const val BOARD_ENTRY = "board.json"
    const val ASSET_ENTRY_PREFIX = "assets/"
    private const val SHA_256 = "SHA-256"
    /**
     * A hex-encoded SHA-256 is 32 bytes times 2 characters, so exactly 64 hex digits are accepted,
     * in either case.
     */
    private val SHA_256_PATTERN = Regex("[0-9a-fA-F]{64}")
  }

  /**
   * Without asset content there is nothing to copy, so a snapshot that declares assets is refused
   * rather than written with dangling references; the archive then holds only board.json and
   * manifest.json.
   */
  fun write(snapshot: MSWbSnapshot, output: OutputStream) {
    if (snapshot.assets.isNotEmpty()) {
      throw MSWbArchiveException(
        MSWbArchiveErrorCode.WRITE_FAILED,
        "Snapshot declares assets but no asset content was supplied"
      )
    }
    writeArchive(snapshot, emptyList(), output)
  }

  /**
   * Each supplied asset is copied and verified against its metadata as it is written.
   */
  fun write(bundle: MSWbCaptureBundle, output: OutputStream) {
    writeArchive(bundle.snapshot, bundle.assets, output)
  }

  /**
   * The checks use declared metadata sizes and run before anything is written to output; for
   * example maxEntries of 10 leaves room for at most 8 assets.
   */
  private fun writeArchive(snapshot: MSWbSnapshot, assets: List<MSWbAssetContent>, output: OutputStream) {
    // Two entries are taken by board.json and manifest.json.
    if (assets.size > limits.maxEntries - 2 ||
      assets.any { it.metadata.byteSize > limits.maxAssetBytes } ||
      assets.sumOf { it.metadata.byteSize } > limits.maxTotalUncompressedBytes
    ) {
      throw MSWbArchiveException(
        MSWbArchiveErrorCode.ARCHIVE_LIMIT_EXCEEDED,
        "Whiteboard assets exceed archive limits"
      )
    }

    try {
      // The caller owns output, so closing through this wrapper only flushes it; zip.finish below
      // completes the archive without closing the stream.
      val zip = ZipOutputStream(NonClosingOutputStream(output))
      val digest = MessageDigest.getInstance(SHA_256)
      zip.putNextEntry(ZipEntry(BOARD_ENTRY))
      // The digest sits between the writer and the ZIP stream, so it hashes the uncompressed JSON
      // bytes, which are the same bytes decodeArchive hashes after reading the entry.
      val boardOutput = DigestOutputStream(zip, digest)
      val writer = OutputStreamWriter(NonClosingOutputStream(boardOutput), StandardCharsets.UTF_8)
      gson.toJson(snapshot, MSWbSnapshot::class.java, writer)
      // OutputStreamWriter buffers encoded text; without this flush the JSON tail would land in
      // whatever entry is open next and be missing from the checksum.
      writer.flush()
      zip.closeEntry()

      // Entry order does not matter to the reader, because readEntries keys entries by name.
      assets.forEach { asset -> writeAsset(zip, asset) }

      // digest() finalizes and resets the board digest, so it is called only once, here.
      // assetCount comes from the snapshot's declared assets rather than from the supplied content
      // list.
      val manifest = MSWbArchiveManifest(
        magic = MAGIC,
        formatVersion = snapshot.formatVersion,
        minReaderVersion = MIN_READER_VERSION,
        documentId = snapshot.documentId,
        capturedAtEpochMillis = snapshot.capturedAtEpochMillis,
        canvasWidth = snapshot.canvas.width,
        canvasHeight = snapshot.canvas.height,
        pageCount = snapshot.pages.size,
        assetCount = snapshot.assets.size,
        activePageIndex = snapshot.activePageIndex,
        boardEntry = BOARD_ENTRY,
        boardSha256 = digest.digest().toHex()
      )

      zip.putNextEntry(ZipEntry(MANIFEST_ENTRY))
      val manifestWriter = OutputStreamWriter(NonClosingOutputStream(zip), StandardCharsets.UTF_8)
      gson.toJson(manifest, MSWbArchiveManifest::class.java, manifestWriter)
      manifestWriter.flush()
      zip.closeEntry()
      // finish writes the ZIP central directory without closing the stream, and flush pushes it
      // through the non-closing wrappers.
      zip.finish()
      zip.flush()
    } catch (exception: MSWbArchiveException) {
      throw exception
    } catch (exception: MSWbAssetException) {
      throw exception
    } catch (throwable: Throwable) {
      throw MSWbArchiveException(
        MSWbArchiveErrorCode.WRITE_FAILED,
        "Failed to encode whiteboard archive",
        throwable
      )
    }
  }

  /**
   * Streams one asset into its own entry while counting and hashing, so the content is checked
   * against the size and checksum recorded at capture time.
   */
  private fun writeAsset(zip: ZipOutputStream, asset: MSWbAssetContent) {
    val digest = MessageDigest.getInstance(SHA_256)
    var bytes = 0L
    zip.putNextEntry(ZipEntry(asset.metadata.entryName))
    asset.openStream().use { input ->
      val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        bytes += read
        // The copy stops as soon as the source grows past its declared size or the per-asset
        // limit, rather than copying the whole grown source first.
        if (bytes > asset.metadata.byteSize || bytes > limits.maxAssetBytes) {
          throw MSWbAssetException(
            MSWbAssetErrorCode.ASSET_CHANGED,
            "Whiteboard asset changed after capture"
          )
        }
        digest.update(buffer, 0, read)
        zip.write(buffer, 0, read)
      }
    }
    zip.closeEntry()
    // A source that shrank is caught only here: declared 100 bytes but 90 read ends the loop, and
    // 90 differs from 100, so the copy fails. The checksum is compared case-insensitively.
    if (bytes != asset.metadata.byteSize ||
      !digest.digest().toHex().equals(asset.metadata.sha256, ignoreCase = true)
    ) {
      throw MSWbAssetException(
        MSWbAssetErrorCode.ASSET_CHANGED,
        "Whiteboard asset changed after capture"
      )
    }
  }

  /**
   * No staging directory is passed, so any archive containing an assets/ entry fails with
   * INVALID_ARCHIVE.
   */
  fun read(input: InputStream): MSWbSnapshot =
    decodeArchive(input, null).snapshot

  /**
   * Staging lives inside the cache root under a random .staging- name, so concurrent reads do not
   * collide, and the later renameTo stays within the same root.
   */
  fun read(input: InputStream, assetCacheRoot: File): MSWbSnapshot {
    if (!assetCacheRoot.exists() && !assetCacheRoot.mkdirs()) {
      throw MSWbAssetException(
        MSWbAssetErrorCode.ASSET_WRITE_FAILED,
        "Cannot create whiteboard asset cache"
      )
    }
    val staging = File(assetCacheRoot, ".staging-" + UUID.randomUUID())
    if (!staging.mkdirs()) {
      throw MSWbAssetException(
        MSWbAssetErrorCode.ASSET_WRITE_FAILED,
        "Cannot create whiteboard asset staging directory"
      )
    }
    try {
      val staged = decodeArchive(input, staging)
      // With no declared assets, the snapshot is returned as is and no document directory is
      // created.
      if (staged.snapshot.assets.isEmpty()) return staged.snapshot
      val resolved = extractAssets(staged, assetCacheRoot)
      return rewriteAssetReferences(staged.snapshot, resolved)
    } finally {
      // Best-effort cleanup; a failure here must not obscure the primary exception.
      runCatching { staging.deleteRecursively() }
    }
  }

  /**
   * The steps run in this order: size-checked entries, manifest parse and validation, board
   * checksum, board JSON parse, snapshot rebuild, and finally the manifest and asset cross-checks.
   */
  private fun decodeArchive(input: InputStream, assetStaging: File?): DecodedArchive {
    try {
      val entries = readEntries(input, assetStaging)
      val manifestBytes = entries.core[MANIFEST_ENTRY]
        ?: invalid("Archive has no manifest.json")
      val boardBytes = entries.core[BOARD_ENTRY]
        ?: invalid("Archive has no board.json")
      val manifest = parseManifest(manifestBytes)
      validateManifest(manifest)
      if (manifest.boardEntry != BOARD_ENTRY) invalid("Manifest references an unsupported board entry")
      // The checksum is verified before the board JSON is parsed, so a board that does not match
      // its manifest never reaches Gson.
      val actualChecksum = MessageDigest.getInstance(SHA_256).digest(boardBytes).toHex()
      if (!actualChecksum.equals(manifest.boardSha256, ignoreCase = true)) {
        throw MSWbArchiveException(
          MSWbArchiveErrorCode.CHECKSUM_MISMATCH,
          "Whiteboard data checksum does not match"
        )
      }

      // Gson returns null for empty input, and the elvis operator turns that into INVALID_ARCHIVE.
      val decoded = gson.fromJson(
        String(boardBytes, StandardCharsets.UTF_8),
        MSWbSnapshot::class.java
      ) ?: invalid("Whiteboard data is empty")
      val snapshot = reconstructAndValidate(decoded)
      validateConsistency(manifest, snapshot)
      validateAssets(manifest, snapshot, entries.assets)
      return DecodedArchive(snapshot, entries.assets)
    } catch (exception: MSWbArchiveException) {
      throw exception
    } catch (error: JsonParseException) {
      throw MSWbArchiveException(
        MSWbArchiveErrorCode.INVALID_ARCHIVE,
        "Whiteboard archive contains invalid JSON",
        error
      )
    } catch (error: Throwable) {
      throw MSWbArchiveException(
        MSWbArchiveErrorCode.READ_FAILED,
        "Failed to read whiteboard archive",
        error
      )
    }
  }

  /**
   * The check runs in both directions: every declared asset must be staged with the same size and
   * checksum, and every staged entry must be declared.
   */
  private fun validateAssets(
    manifest: MSWbArchiveManifest,
    snapshot: MSWbSnapshot,
    stagedAssets: Map<String, StagedAsset>
  ) {
    if (manifest.assetCount != snapshot.assets.size) {
      invalid("Manifest and whiteboard asset counts do not agree")
    }
    snapshot.assets.forEach { asset ->
      validateEntryName(asset.entryName)
      if (asset.byteSize > limits.maxAssetBytes) limit("Asset exceeds the per-file size limit")
      val stagedAsset = stagedAssets[asset.entryName] ?: invalid("Archive is missing an asset")
      if (stagedAsset.byteSize != asset.byteSize) invalid("Asset size does not match metadata")
      if (!stagedAsset.sha256.equals(asset.sha256, ignoreCase = true)) {
        throw MSWbArchiveException(
          MSWbArchiveErrorCode.CHECKSUM_MISMATCH,
          "Whiteboard asset checksum does not match"
        )
      }
    }
    val declaredEntries = snapshot.assets.map { it.entryName }.toSet()
    if (stagedAssets.keys.any { it !in declaredEntries }) {
      invalid("Archive contains an undeclared asset")
    }
  }

  /**
   * The document directory is named by the SHA-256 hex of documentId, so any document id becomes a
   * fixed 64-character name with no path characters.
   */
  private fun extractAssets(decoded: DecodedArchive, assetCacheRoot: File): Map<String, String> {
    val documentDirectory = File(assetCacheRoot, decoded.snapshot.documentId.sha256())
    if (!documentDirectory.exists() && !documentDirectory.mkdirs()) {
      throw MSWbAssetException(
        MSWbAssetErrorCode.ASSET_WRITE_FAILED,
        "Cannot create whiteboard document asset cache"
      )
    }

    return decoded.snapshot.assets.associate { asset ->
      val extension = asset.entryName.substringAfterLast('.', "bin")
      val target = File(documentDirectory, "${asset.id}.$extension")
      // The asset id comes from the archive and must not lead outside the document cache.
      if (target.canonicalFile.parentFile != documentDirectory.canonicalFile) {
        invalid("Archive contains an unsafe asset id")
      }
      // This cannot fail, because validateAssets already proved that every declared entry was
      // staged.
      val stagedAsset = requireNotNull(decoded.assets[asset.entryName])
      try {
        if (
          target.isFile &&
          target.length() == asset.byteSize &&
          hashFile(target).equals(asset.sha256, ignoreCase = true)
        ) {
          // A cached copy with matching size and checksum is reused as is.
          stagedAsset.file.delete()
        } else {
          // The existing target is stale; remove it before committing the staged file.
          if (target.exists() && !target.delete()) {
            error("Cannot replace cached asset")
          }
          if (!stagedAsset.file.renameTo(target)) {
            error("Cannot commit cached asset")
          }
        }
      } catch (error: Throwable) {
        throw MSWbAssetException(
          MSWbAssetErrorCode.ASSET_WRITE_FAILED,
          "Cannot extract whiteboard asset",
          cause = error
        )
      }
      asset.id to target.absolutePath
    }
  }

  /**
   * Only background and graphic payloads are rewritten, through copies; all other snapshot fields
   * are kept.
   */
  private fun rewriteAssetReferences(
    snapshot: MSWbSnapshot,
    resolvedPaths: Map<String, String>
  ): MSWbSnapshot = snapshot.copy(
    pages = snapshot.pages.map { page ->
      page.copy(
        background = page.background?.copy(
          payload = rewriteValues(page.background.payload, resolvedPaths)
        ),
        graphics = page.graphics.map { graphic ->
          graphic.copy(payload = rewriteValues(graphic.payload, resolvedPaths))
        }
      )
    }
  )

  private fun rewriteValues(
    source: Map<String, Any?>,
    resolvedPaths: Map<String, String>
  ): Map<String, Any?> = source.mapValues { (_, value) -> rewriteValue(value, resolvedPaths) }

  private fun rewriteValue(value: Any?, resolvedPaths: Map<String, String>): Any? = when (value) {
    is String -> {
      if (value.startsWith("wb-asset://")) {
        val id = value.removePrefix("wb-asset://")
        resolvedPaths[id] ?: invalid("Whiteboard data references an unknown asset")
      } else {
        value
      }
    }

    is Map<*, *> -> value.entries.associate { (key, item) ->
      (key as? String ?: invalid("Payload key is not a string")) to
        rewriteValue(item, resolvedPaths)
    }

    is List<*> -> value.map { rewriteValue(it, resolvedPaths) }
    else -> value
  }

  /**
   * Used only to derive the per-document cache directory name.
   */
  private fun String.sha256(): String = MessageDigest.getInstance(SHA_256)
    .digest(toByteArray(StandardCharsets.UTF_8))
    .toHex()

  /**
   * Streams the file so that large cached assets are hashed without loading them whole.
   */
  private fun hashFile(file: File): String = MessageDigest.getInstance(SHA_256).run {
    file.inputStream().use { input ->
      val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        update(buffer, 0, read)
      }
    }
    digest().toHex()
  }

  /**
   * Sorts entries into core bytes and staged asset files while enforcing the entry count,
   * per-entry size and total uncompressed size limits.
   */
  private fun readEntries(input: InputStream, assetStaging: File?): ReadEntries {
    val core = mutableMapOf<String, ByteArray>()
    val assets = mutableMapOf<String, StagedAsset>()
    var entries = 0
    var totalBytes = 0L

    // use closes the ZipInputStream and with it the caller's input stream.
    ZipInputStream(input.buffered()).use { zip ->
      while (true) {
        val entry = zip.nextEntry ?: break
        // Directory entries also count toward maxEntries.
        entries++
        if (entries > limits.maxEntries) limit("Archive has too many entries")
        // Directory names end with '/', which would otherwise count as an empty path segment.
        validateEntryName(if (entry.isDirectory) entry.name.removeSuffix("/") else entry.name)
        if (entry.isDirectory) {
          zip.closeEntry()
          continue
        }
        // A repeated name would otherwise silently replace earlier content, so it fails instead.
        if (entry.name in core || entry.name in assets) invalid("Archive contains duplicate entries")

        when {
          entry.name == MANIFEST_ENTRY -> {
            // The manifest and board are held in memory, so each is capped by its own limit while
            // it is being read.
            val bytes = zip.readBounded(limits.maxManifestBytes)
            core[entry.name] = bytes
            totalBytes += bytes.size
          }

          entry.name == BOARD_ENTRY -> {
            val bytes = zip.readBounded(limits.maxBoardBytes)
            core[entry.name] = bytes
            totalBytes += bytes.size
          }

          entry.name.startsWith(ASSET_ENTRY_PREFIX) -> {
            // Assets need a staging directory; read(input) without a cache root supplies none.
            val staging = assetStaging ?: invalid("Archive contains assets but no cache destination was supplied")
            val asset = zip.readAssetToStaging(staging)
            assets[entry.name] = asset
            totalBytes += asset.byteSize
          }

          else -> invalid("Archive contains an unsupported entry")
        }
        // The total is checked after each entry, so one entry can add up to its own cap before the
        // total limit triggers.
        if (totalBytes > limits.maxTotalUncompressedBytes) {
          limit("Archive expands beyond the allowed size")
        }
        zip.closeEntry()
      }
    }
    return ReadEntries(core, assets)
  }

  /**
   * The staged file gets a random name, so the archive's entry name never forms a filesystem path.
   * On any failure the partial file is deleted and the error is rethrown.
   */
  private fun InputStream.readAssetToStaging(directory: File): StagedAsset {
    val file = File(directory, UUID.randomUUID().toString())
    val digest = MessageDigest.getInstance(SHA_256)
    var bytes = 0L
    try {
      file.outputStream().use { output ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
          val read = read(buffer)
          if (read < 0) break
          bytes += read
          if (bytes > limits.maxAssetBytes) limit("Asset expands beyond the per-file size limit")
          digest.update(buffer, 0, read)
          output.write(buffer, 0, read)
        }
        // Syncing writes the bytes to storage before the file can be renamed into the cache.
        output.fd.sync()
      }
      return StagedAsset(file, bytes, digest.digest().toHex())
    } catch (error: Throwable) {
      runCatching { file.delete() }
      throw error
    }
  }

  @Suppress("MagicNumber")
  private fun InputStream.readBounded(maxBytes: Long): ByteArray {
    val output = ByteArrayOutputStream(minOf(maxBytes, 8_192L).toInt())
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var total = 0L
    while (true) {
      val read = read(buffer)
      if (read < 0) break
      total += read
      if (total > maxBytes) limit("Archive entry expands beyond the allowed size")
      output.write(buffer, 0, read)
    }
    return output.toByteArray()
  }

  private fun parseManifest(bytes: ByteArray): MSWbArchiveManifest = gson.fromJson(
    String(bytes, StandardCharsets.UTF_8),
    MSWbArchiveManifest::class.java
  ) ?: invalid("Manifest is empty")

  /**
   * Versions are checked first, so a file from a newer writer reports UNSUPPORTED_VERSION rather
   * than a generic metadata error.
   */
  private fun validateManifest(manifest: MSWbArchiveManifest) {
    if (manifest.magic != MAGIC) invalid("Manifest magic does not match")
    // This reader understands format version 1 only.
    if (manifest.formatVersion > 1 ||
      manifest.minReaderVersion > 1
    ) {
      throw MSWbArchiveException(
        MSWbArchiveErrorCode.UNSUPPORTED_VERSION,
        "Whiteboard file requires a newer reader"
      )
    }
    // A version of zero or below is malformed rather than newer.
    if (manifest.formatVersion <= 0 || manifest.minReaderVersion <= 0) {
      invalid("Manifest version is invalid")
    }
    if (manifest.documentId.isBlank() || manifest.canvasWidth <= 0 || manifest.canvasHeight <= 0) {
      invalid("Manifest metadata is invalid")
    }
    // For example, a pageCount of 3 allows activePageIndex values 0, 1 or 2 only.
    if (manifest.pageCount !in 1..limits.maxPages ||
      manifest.activePageIndex !in 0 until manifest.pageCount
    ) {
      invalid("Manifest page metadata is invalid")
    }
    // Two entries are reserved for board.json and manifest.json, matching the check writeArchive
    // makes.
    if (manifest.assetCount !in 0..(limits.maxEntries - 2)) {
      invalid("Manifest asset count is invalid")
    }
    if (!SHA_256_PATTERN.matches(manifest.boardSha256)) invalid("Manifest checksum is invalid")
  }

  /**
   * Gson can leave non-null Kotlin properties null. Rebuilding every nested object through its
   * constructor makes such gaps throw a RuntimeException, which is reported below as a schema
   * violation, and it also enforces the graphics-per-page limit.
   */
  private fun reconstructAndValidate(source: MSWbSnapshot): MSWbSnapshot {
    return try {
      MSWbSnapshot(
        formatVersion = source.formatVersion,
        documentId = source.documentId,
        capturedAtEpochMillis = source.capturedAtEpochMillis,
        canvas = MSWbCanvasSnapshot(source.canvas.width, source.canvas.height),
        activePageIndex = source.activePageIndex,
        pages = source.pages.map { page ->
          if (page.graphics.size > limits.maxGraphicsPerPage) {
            limit("Page contains too many graphics")
          }
          MSWbPageSnapshot(
            id = page.id,
            maxBitmapMemoryBytes = page.maxBitmapMemoryBytes,
            currentBitmapMemoryBytes = page.currentBitmapMemoryBytes,
            background = page.background?.let {
              MSWbBackgroundSnapshot(
                type = it.type,
                payload = MSWbValueNormalizer.normalizeMap(it.payload)
              )
            },
            graphics = page.graphics.map { graphic ->
              MSWbGraphicSnapshot(
                id = graphic.id,
                type = graphic.type,
                layer = graphic.layer,
                index = graphic.index,
                parentGraphicId = graphic.parentGraphicId,
                payload = MSWbValueNormalizer.normalizeMap(graphic.payload),
                transform = graphic.transform?.let {
                  MSWbGraphicTransformSnapshot(
                    it.scaleX,
                    it.skewX,
                    it.skewY,
                    it.scaleY,
                    it.translationXRatio,
                    it.translationYRatio
                  )
                }
              )
            },
            viewport = page.viewport?.let {
              MSWbViewportSnapshot(
                currentScale = it.currentScale,
                scaleX = it.scaleX,
                skewX = it.skewX,
                skewY = it.skewY,
                scaleY = it.scaleY,
                translationXRatio = it.translationXRatio,
                translationYRatio = it.translationYRatio
              )
            }
          )
        },
        assets = (source.assets ?: emptyList()).map {
          MSWbAssetSnapshot(it.id, it.entryName, it.mimeType, it.byteSize, it.sha256)
        }
      )
    } catch (error: RuntimeException) {
      throw MSWbArchiveException(
        MSWbArchiveErrorCode.INVALID_ARCHIVE,
        "Whiteboard data violates the snapshot schema",
        error
      )
    }
  }

  /**
   * Every field that the manifest shares with the board must be equal; the asset count is checked
   * separately in validateAssets.
   */
  private fun validateConsistency(manifest: MSWbArchiveManifest, snapshot: MSWbSnapshot) {
    if (manifest.formatVersion != snapshot.formatVersion ||
      manifest.documentId != snapshot.documentId ||
      manifest.capturedAtEpochMillis != snapshot.capturedAtEpochMillis ||
      manifest.canvasWidth != snapshot.canvas.width ||
      manifest.canvasHeight != snapshot.canvas.height ||
      manifest.pageCount != snapshot.pages.size ||
      manifest.activePageIndex != snapshot.activePageIndex
    ) {
      invalid("Manifest and whiteboard data do not agree")
    }
  }

  /**
   * Rejects absolute paths, backslashes and empty, "." or ".." segments; for example "assets//x"
   * and "assets/../x" both fail.
   */
  private fun validateEntryName(name: String) {
    if (name.isBlank() || name.startsWith('/') || name.contains('\\')) {
      invalid("Archive contains an unsafe entry name")
    }
    val segments = name.split('/')
    if (segments.any { it.isEmpty() || it == "." || it == ".." }) {
      invalid("Archive contains an unsafe entry path")
    }
  }

  /**
   * Returning Nothing lets this be used after elvis operators and in expression branches.
   */
  private fun invalid(message: String): Nothing {
    throw MSWbArchiveException(MSWbArchiveErrorCode.INVALID_ARCHIVE, message)
  }

  private fun limit(message: String): Nothing {
    throw MSWbArchiveException(MSWbArchiveErrorCode.ARCHIVE_LIMIT_EXCEEDED, message)
  }

  /**
   * The rebuilt snapshot together with its staged asset files, keyed by entry name.
   */
  private data class DecodedArchive(
    val snapshot: MSWbSnapshot,
    val assets: Map<String, StagedAsset>
  )

  /**
   * Turns close into flush, so closing a wrapper never closes the stream underneath.
   */
  private class NonClosingOutputStream(output: OutputStream) : FilterOutputStream(output) {
    override fun close() = flush()
  }

  /**
   * The core map holds board.json and manifest.json bytes; the assets map holds staged files keyed
   * by entry name.
   */
  private data class ReadEntries(
    val core: Map<String, ByteArray>,
    val assets: Map<String, StagedAsset>
  )

  /**
   * Size and checksum are measured while staging, so they can be compared against the snapshot's
   * metadata.
   */
  private data class StagedAsset(
    val file: File,
    val byteSize: Long,
    val sha256: String
  )

  /**
   * Two lowercase hex digits per byte; for example the byte -1 becomes "ff".
   */
  private fun ByteArray.toHex(): String =
    joinToString(separator = "") { "%02x".format(it) }
}
