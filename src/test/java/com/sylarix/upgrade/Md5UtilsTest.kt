/*
 * Checks that Md5Utils.getFileMd5 keeps leading zeros in its 32-digit hex result and returns an
 * empty string, not an exception, for a file that does not exist.
 */
package com.sylarix.upgrade

import com.sylarix.upgrade.util.Md5Utils
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class Md5UtilsTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun md5IsThirtyTwoLowerHexDigitsWithLeadingZerosAndEmptyForAMissingFile() {
        // MD5("jk8ssl") begins with a zero byte
        val file = tmp.newFile().apply { writeText("jk8ssl") }
        assertEquals("0000000018e6137ac2caab16074784a6", Md5Utils.getFileMd5(file))
        assertEquals("", Md5Utils.getFileMd5(File(tmp.root, "missing")))
    }
}
