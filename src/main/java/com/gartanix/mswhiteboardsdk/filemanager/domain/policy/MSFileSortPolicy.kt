/*
 * Orders file entries by a chosen field and direction, optionally placing directories ahead of
 * files. Ties fall back to stableId, and sortedWith is stable, so entries that are equal on every
 * key keep their input order.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.policy

import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileEntry
import java.text.Collator
import java.util.Locale

data class MSFileSortPolicy(
    val field: MSFileSortField = MSFileSortField.NAME,
    val direction: MSFileSortDirection = MSFileSortDirection.ASCENDING,
    val directoriesFirst: Boolean = true,
    val locale: Locale = Locale.getDefault()
) {
    fun sort(entries: List<MSFileEntry>): List<MSFileEntry> {
        // PRIMARY strength ignores case and accent differences, so "Résumé" and "resume" compare
        // equal and fall through to the stableId tiebreak.
        val collator = Collator.getInstance(locale).apply {
            strength = Collator.PRIMARY
        }
        val comparator = Comparator<MSFileEntry> { left, right ->
            if (directoriesFirst && left.reference.isDirectory != right.reference.isDirectory) {
                return@Comparator if (left.reference.isDirectory) -1 else 1
            }
            val fieldResult = when (field) {
                MSFileSortField.NAME -> applyDirection(
                    collator.compare(left.reference.displayName, right.reference.displayName)
                )
                MSFileSortField.DATE -> compareNullableLong(
                    left.reference.lastModified,
                    right.reference.lastModified
                )
                MSFileSortField.SIZE -> compareNullableLong(left.reference.size, right.reference.size)
            }
            if (fieldResult != 0) fieldResult else {
                // The tiebreak is always ascending, whatever the direction.
                left.reference.stableId.compareTo(right.reference.stableId)
            }
        }
        return entries.sortedWith(comparator)
    }

    /**
     * Nulls sort last in both directions because only the non-null comparison goes through
     * applyDirection; for example, descending sizes 5, null, 9 give 9, 5, null.
     */
    private fun compareNullableLong(left: Long?, right: Long?): Int = when {
        left == null && right == null -> 0
        left == null -> 1
        right == null -> -1
        else -> applyDirection(left.compareTo(right))
    }

    private fun applyDirection(result: Int): Int =
        if (direction == MSFileSortDirection.ASCENDING) result else -result
}
