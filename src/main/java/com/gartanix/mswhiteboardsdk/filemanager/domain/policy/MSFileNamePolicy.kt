/*
 * Checks a proposed file name against a fixed sequence of rules and returns Valid or the first
 * violation hit. Because checks stop at the first failure, a name breaking several rules reports
 * only the earliest one.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.policy

class MSFileNamePolicy(
    private val maxCodePoints: Int = DEFAULT_MAX_CODE_POINTS
) {
    init {
        // A zero or negative limit fails construction with IllegalArgumentException.
        require(maxCodePoints > 0) { "Maximum filename length must be positive" }
    }

    fun validate(name: String): MSFileNameValidation {
        if (name.isBlank()) {
            return MSFileNameValidation.Invalid(MSFileNameViolation.BLANK)
        }
        // Blank names were caught above, so any name that changes under trim, such as " a", has
        // leading or trailing whitespace.
        if (name != name.trim()) {
            return MSFileNameValidation.Invalid(
                MSFileNameViolation.LEADING_OR_TRAILING_SPACE
            )
        }
        if (name == CURRENT_DIRECTORY || name == PARENT_DIRECTORY) {
            return MSFileNameValidation.Invalid(MSFileNameViolation.RESERVED_NAME)
        }
        if (MSFileInternalName.isReserved(name)) {
            return MSFileNameValidation.Invalid(MSFileNameViolation.RESERVED_NAME)
        }
        // This runs after the reserved checks, so "." and ".." report RESERVED_NAME rather than
        // TRAILING_DOT.
        if (name.endsWith('.')) {
            return MSFileNameValidation.Invalid(MSFileNameViolation.TRAILING_DOT)
        }
        // The limit counts code points, so an emoji stored as a surrogate pair counts once toward
        // the default of 255.
        if (name.codePointCount(0, name.length) > maxCodePoints) {
            return MSFileNameValidation.Invalid(MSFileNameViolation.TOO_LONG)
        }
        // This scans UTF-16 chars, and codes 0 through 31 count as control characters alongside
        // the listed symbols.
        if (name.any { it.code < CONTROL_CHARACTER_LIMIT || it in FORBIDDEN_CHARACTERS }) {
            return MSFileNameValidation.Invalid(MSFileNameViolation.FORBIDDEN_CHARACTER)
        }
        return MSFileNameValidation.Valid
    }

    private companion object {
        const val CONTROL_CHARACTER_LIMIT = 32
        const val DEFAULT_MAX_CODE_POINTS = 255
        const val CURRENT_DIRECTORY = "."
        const val PARENT_DIRECTORY = ".."
        val FORBIDDEN_CHARACTERS = setOf('<', '>', ':', '"', '/', '\\', '|', '?', '*')
    }
}
