/*
 * Checks CalteriaPatcher.patch against patches made by jbsdiff. A real diff rebuilds the new bytes
 * and returns 0, while a file that is not a diff gives a nonzero code.
 */
package com.calteria.patcher

import io.sigpipe.jbsdiff.Diff
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class CalteriaPatcherTest {
    private val dir = Files.createTempDirectory("patch").toFile()
    private val old = File(dir, "old").apply { writeText("the old file ".repeat(40)) }
    private val out = File(dir, "new")

    @Test
    fun patch_appliesDiff() {
        val newBytes = "the new file, longer than the old one ".repeat(40).toByteArray()
        // Diff.diff writes a bsdiff-format patch that turns the old file's bytes into newBytes.
        val diff = File(dir, "diff").apply { outputStream().use { Diff.diff(old.readBytes(), newBytes, it) } }
        assertEquals(0, CalteriaPatcher.patch(old, diff, out))
        assertArrayEquals(newBytes, out.readBytes())
    }

    @Test
    fun patch_badDiffFails() {
        val diff = File(dir, "diff").apply { writeText("no diff") }
        // Plain text is not a valid patch, so patch must report failure through its return code
        // rather than throw.
        assertNotEquals(0, CalteriaPatcher.patch(old, diff, out))
    }
}
