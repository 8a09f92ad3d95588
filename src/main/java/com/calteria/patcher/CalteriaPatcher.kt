package com.calteria.patcher

import com.github.sisong.HPatch
import java.io.File
import kotlin.jvm.JvmStatic

object CalteriaPatcher {

    /**
     * Runs on first use of this object, so hpatchz is loaded before any patch call reaches HPatch.
     */
    init {
        System.loadLibrary("hpatchz")
    }

    /**
     * Diff patch from old files to newFile
     * @param oldFile old file for patch
     * @param diffFile diff file
     * @param outNewFile result patched file
     * @param cacheMemory memory size for a cache, -1 by default.
     */
    @JvmStatic
    @JvmOverloads
    fun patch(oldFile: File, diffFile: File, outNewFile: File, cacheMemory: Long = -1) =
        patch(oldFile.absolutePath, diffFile.absolutePath, outNewFile.absolutePath, cacheMemory)

    /**
     * Diff patch from old files to newFile
     * @param oldFileName old file for patch
     * @param diffFileName diff file
     * @param outNewFileName result patched file
     * @param cacheMemory memory size for a cache, -1 by default.
     */
    @JvmStatic
    @JvmOverloads
    fun patch(
        oldFileName: String,
        diffFileName: String,
        outNewFileName: String,
        cacheMemory: Long = -1
    ) =
        HPatch.patch(oldFileName, diffFileName, outNewFileName, cacheMemory)
}
