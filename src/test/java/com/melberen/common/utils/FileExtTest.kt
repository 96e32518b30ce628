/*
 * Tests the file helpers inside a temporary folder made for each test: creation by the dot rule,
 * the delete-old option, recursive deletion, zip and unzip round trips including hostile entry
 * names, copying, MD5 hashing, recursive listing, reading bytes, size formatting and disk space
 * read from external storage.
 */
package com.melberen.common.utils

import android.os.Environment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class FileExtTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun createFollowsTheDotRuleAndDeleteAllEmptiesTrees() {
        // A name without a dot, like logs, becomes a directory and a name with one, like c.txt,
        // becomes a file; missing parents are created along the way.
        val dir = File(tmp.root, "a/logs").createFile(false)
        val file = File(tmp.root, "a/b/c.txt").createFile(false)
        assertTrue(dir.isDirectory && file.isFile)
        file.writeText("x")
        // deleteOld set to true recreates the file empty, dropping the x just written.
        assertEquals(0L, File(file.path).createFile(true).length())
        assertTrue(File(tmp.root, "d").createDirDirect(false).isDirectory)
        // deleteAll removes the whole tree, including the directory it is called on.
        File(tmp.root, "a").deleteAll()
        assertFalse(File(tmp.root, "a").exists())
    }

    @Test
    fun createFileWithDeleteOldRebuildsAnExistingFileOrFolderEmpty() {
        val file = File(tmp.root, "docs/notes/alpha.txt").createFile(false).apply { writeText("one\ntwo\n") }
        val dir = File(tmp.root, "docs/logs").createFile(false)
        File(dir, "old.txt").writeText("x")
        // With deleteOld, an existing file comes back empty and an existing folder stays a folder
        // but loses its contents.
        assertTrue(file.createFile(true).let { it.isFile && it.length() == 0L })
        assertTrue(dir.createFile(true).let { it.isDirectory && it.list()!!.isEmpty() })
    }

    @Test
    fun zipAndUnzipRoundTripSkippingParentEntries() {
        val a = File(tmp.root, "a.txt").apply { writeText("alpha") }
        val b = File(tmp.root, "b.txt").apply { writeText("beta") }
        val zip = File(tmp.newFolder("out"), "all.zip")
        zip(listOf(a, b), zip, true)
        val files = unzip(zip, tmp.newFolder("unzipped"))
        // The contents are sorted because the order in which entries are extracted is not asserted
        // here.
        assertEquals(listOf("alpha", "beta"), files.filter { it.isFile }.map { it.readText() }.sorted())
        // Zipping is expected to leave no stray folder named zip beside the archive.
        assertFalse(File(zip.parentFile, "zip").exists())

        val evil = File(tmp.root, "evil.zip")
        ZipOutputStream(evil.outputStream()).use {
            // The entry that climbs out with .. must be skipped, so nothing may appear in the
            // temporary root.
            it.putNextEntry(ZipEntry("../escaped.txt")); it.write(1); it.closeEntry()
            it.putNextEntry(ZipEntry("ok.txt")); it.write(2); it.closeEntry()
            // the entry's kind decides, not a dot in its name
            it.putNextEntry(ZipEntry("v1.0/")); it.closeEntry()
            it.putNextEntry(ZipEntry("v1.0/LICENSE")); it.write(3); it.closeEntry()
        }
        val dest = tmp.newFolder("dest")
        // The result lists the created files and folders in entry order and leaves out the
        // escaping entry.
        assertEquals(listOf("ok.txt", "v1.0", "LICENSE"), unzip(evil, dest).map { it.name })
        // LICENSE must hold exactly the single byte 3 written for it.
        assertEquals(3, File(dest, "v1.0/LICENSE").readBytes().single().toInt())
        assertFalse(File(tmp.root, "escaped.txt").exists())
    }

    @Test
    fun copyHashListAndRead() {
        val source = File(tmp.root, "s.txt").apply { writeText("abc") }
        val copy = File(tmp.root, "sub/copy.txt")
        copyFile(source, copy)
        assertEquals("abc", copy.readText())
        // Copying an empty source creates no target at all.
        copyFile(File(tmp.root, "empty.log").apply { createNewFile() }, File(tmp.root, "never.log"))
        assertFalse(File(tmp.root, "never.log").exists())
        // The expected hex is the MD5 digest of the three copied bytes.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", copy.encodeMd5())
        File(tmp.root, "sub/x.md").writeText("")
        // Only files are counted: s.txt, empty.log, sub/copy.txt and sub/x.md, but not the sub
        // directory itself.
        assertEquals(4, tmp.root.deepListFiles().size)
        assertEquals(setOf("s.txt", "copy.txt"), tmp.root.deepListFiles(suffix = "txt").map { it.name }.toSet())
        // A suffix with or without the leading dot matches the same two files.
        assertEquals(2, tmp.root.deepListFiles(suffix = ".txt").size)
        assertArrayEquals("abc".toByteArray(), getBytesFromFile(source))
        assertNull(getBytesFromFile(File(tmp.root, "missing")))
        // The file name is whatever follows the last slash of the URL.
        assertEquals("c.apk", getFileNameWithURL("http://host/b/c.apk"))
    }

    @Test
    fun copyFileOntoALongerTargetLeavesExactlyTheSourceBytes() {
        val source = File(tmp.root, "s.json").apply { writeText("{\"k\":[1,2,3],\"name\":\"Zoë\"}") }
        val target = File(tmp.root, "t.txt").apply { writeText("this old target text is much longer than the new source") }
        // The target starts out longer than the source, so the copy must truncate it; the
        // non-ASCII letter makes this a byte comparison, not a character one.
        copyFile(source, target)
        assertArrayEquals(source.readBytes(), target.readBytes())
    }

    @Test
    fun sizesAndDiskSpace() {
        // Units step by 1024: 1536 bytes is 1.5KB, whole values drop the decimal, and the gigabyte
        // suffix is G.
        assertEquals("512B", formatFileSize(512))
        assertEquals("1.5KB", formatFileSize(1536))
        assertEquals("2MB", formatFileSize(2L * 1024 * 1024))
        assertEquals("3G", formatFileSize(3L * 1024 * 1024 * 1024))
        assertTrue(formatFileSize2(1536).startsWith("1.5"))
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
        // Without mounted external storage, both queries return -1.
        assertEquals(-1L, getFreeDiskSpace())
        assertEquals(-1L, getTotalDiskSpace())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // The stats are registered as 100 total, 50 free and 40 available blocks; the free result
        // uses the 40 available blocks, and both results multiply by the shadow's 4096-byte block
        // size.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 40)
        assertEquals(40L * 4096, getFreeDiskSpace())
        assertEquals(100L * 4096, getTotalDiskSpace())
    }
}
