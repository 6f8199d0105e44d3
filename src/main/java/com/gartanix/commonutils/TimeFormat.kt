/*
 * Builds a timestamp for the current moment in the default locale, with underscores in place of
 * spaces and colons between fields.
 */
package com.gartanix.commonutils

import android.icu.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TimeFormat {
    companion object {
        fun getCurrentFormattedTime(): String {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.getDefault())
            val currentTime = Date()
            return dateFormat.format(currentTime)
        }
    }
}
