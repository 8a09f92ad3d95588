// Stand-in for HDiffPatch's JNI class: applies BSDIFF40 diffs through jbsdiff.
// HDiffPatch's own diff format is not read.
package com.github.sisong

import io.sigpipe.jbsdiff.Patch
import java.io.File

/**
 * Reads both files whole into memory and ignores cacheMemory; returns 0 on success, or 1 after
 * deleting the output.
 */
object HPatch {
    @JvmStatic
    fun patch(oldFileName: String, diffFileName: String, outNewFileName: String, cacheMemory: Long): Int = try {
        File(outNewFileName).outputStream().use { Patch.patch(File(oldFileName).readBytes(), File(diffFileName).readBytes(), it) }
        0
    } catch (e: Exception) {
        File(outNewFileName).delete()
        1
    }
}
