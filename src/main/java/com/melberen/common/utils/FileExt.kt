/*
 * File and stream helpers for creating and deleting file trees, copying, zipping, unzipping,
 * checksums, MD5 hashes, disk-space queries, size formatting and content URIs. createFile and
 * deleteAll underpin most of the others. zip first copies every source into a temporary "zip"
 * folder beside the output, then hands that folder to the recursive compress. unzip walks the
 * archive's entries, skips unsafe names and passes the rest to unZipChildFile. Disk-space
 * functions return -1 when external storage is not mounted.
 */
package com.melberen.common.utils

import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.text.format.Formatter
import android.util.Log
import androidx.core.content.FileProvider
import com.melberen.common.getContextGlobal
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.text.DecimalFormat
import java.util.zip.CRC32
import java.util.zip.CheckedInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * 创建文件或文件夹：名称中带有"."时视为文件，否则视为文件夹
 */
fun File.createFile(deleteOld: Boolean): File {
    if (this.exists()) {
        if (deleteOld) {
            this.deleteAll()
            // After deleteAll the path no longer exists, so this call takes the else branch and
            // decides between file and folder from the name.
            return this.createFile(false)
        }
        // createNewFile returns false for a file that already exists, so an existing file or
        // folder is returned unchanged.
        if (this.isFile) {
            try {
                this.createNewFile()
            } catch (e: IOException) {
            }
        }
    } else {
        // isDirectory() is false for a missing path, so only the name decides: "logs" becomes a
        // folder and "a.txt" becomes a file.
        if (isDirectory() || name.lastIndexOf(".") == -1) {
            mkdirs()
        } else {
            parentFile?.let {
                if (it.exists()) {

                } else {
                    // The parent is created first so that createNewFile does not fail on a missing
                    // folder; an IOException is swallowed and the File is still returned.
                    it.mkdirs()
                }
            }
            try {
                createNewFile()
            } catch (e: IOException) {
            }
        }
    }
    return this
}


/**
 * 创建文件夹
 * @param deleteOld 如果以前有文件，则是否需要删除以前的文件
 */
fun File.createDirDirect(deleteOld: Boolean): File {
    // With deleteOld, whatever is at the path is removed first, so mkdirs yields a fresh empty
    // folder. Without it, an existing plain file at the path is left there.
    if (deleteOld) this.deleteAll()
    if (!this.exists()) {
        this.mkdirs()
    }
    return this
}

/**
 * 删除文件
 */
fun File.deleteAll() {
    if (!exists()) return
    if (isDirectory) {
        // Children are removed depth-first, because File.delete fails on a folder that is not
        // empty.
        listFiles()?.forEach {
            if (isDirectory) it.deleteAll()
            it.delete()
        }
    }
    delete()
}

/**
 * 文件打包为zip，当压缩文件过大的时候会非常耗费资源
 */
@JvmOverloads
fun zip(sourceFiles: List<File>, zipFile: File, uncompressed: Boolean = false) {
    // The temporary folder is wiped and recreated first; its name has no dot, so createFile makes
    // it a folder.
    val tempFolder = File(zipFile.parentFile, "zip").createFile(true)
    ZipOutputStream(FileOutputStream(zipFile)).use { out ->
        sourceFiles.forEach {
            // Sources are flattened to their bare names, so a later source with the same name
            // replaces an earlier copy.
            val tempFile = File(tempFolder, it.name).createFile(true)
            copyFile(it, tempFile)
        }
        // compress adds the folder's own name to each path, so source a.txt is stored as entry
        // "zip/a.txt".
        compress(out, tempFolder, "", uncompressed)
        out.finish()
    }
    // Runs after the stream is closed by use, so the temporary copies outlive the write.
    tempFolder.deleteAll()
}

fun compress(
    zipOutStream: ZipOutputStream,
    sourceFile: File,
    dir: String = "",
    uncompressed: Boolean = false
) {
    // A missing source is skipped silently.
    if (!sourceFile.exists()) return
    var name = dir + sourceFile.name
    if (sourceFile.isDirectory) {
        // The trailing separator makes this folder a path prefix for its children, e.g. "zip/" +
        // "sub" + "/". Empty folders produce no entry.
        name += File.separator
        sourceFile.listFiles()?.let { files ->
            if (files.isNotEmpty()) {
                files.forEach {
                    compress(zipOutStream, it, name, uncompressed)
                }
            }
        }
    } else {
        val entry = ZipEntry(name)
        // A STORED entry needs its size and CRC before putNextEntry, or ZipOutputStream throws.
        // Computing the CRC reads the file one extra time.
        if (uncompressed) {
            entry.method = ZipEntry.STORED
            entry.size = sourceFile.length()
            entry.crc = sourceFile.calFileCRC32()
        }
        zipOutStream.putNextEntry(entry)
        FileInputStream(sourceFile).use { input ->
            BufferedInputStream(input).use { origin ->
                val buffer = ByteArray(2048)
                var len: Int
                while (true) {
                    len = origin.read(buffer)
                    if (len == -1) break
                    zipOutStream.write(buffer, 0, len)
                }
                zipOutStream.closeEntry()
            }
        }
    }
}

private fun File.calFileCRC32(): Long {
    // CheckedInputStream updates the CRC as bytes pass through, so draining the stream yields the
    // checksum of the whole file.
    FileInputStream(this).use { fi ->
        CheckedInputStream(fi, CRC32()).use { count ->
            while (count.read() != -1) {
                // empty statement
            }
            return count.checksum.value
        }
    }
}

/**
 * 拷贝文件
 * source file 源文件
 * newFile 新文件路径
 */
fun copyFile(source: File, newFile: File) {
    if (!source.exists()) return
    val size = source.length()
    // An empty source returns early, so the destination is neither created nor changed.
    if (size == 0L) return
    if (!newFile.exists()) {//checking file exists or not
        newFile.createFile(false)
    }
    // The whole source is mapped read-only and written at position 0 of the destination.
    RandomAccessFile(source, "r").channel.use { fc ->
        val buffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size())
        RandomAccessFile(newFile, "rw").channel.use { outChannel ->
            outChannel.write(buffer) // finally good copy file.
            // Truncating drops leftover bytes when the destination was longer; copying 10 bytes
            // over a 50-byte file leaves 10 bytes.
            outChannel.truncate(fc.size())
        }
    }
}


/**
 * 获取SD卡可用空间，外部存储路径
 * @return 可用空间大小
 */
fun getFreeDiskSpace(): Long {
    var freeSpace: Long = 0
    val status = Environment.getExternalStorageState()
    // -1 means storage is not mounted, while 0 can also mean that the StatFs call failed.
    if (status == Environment.MEDIA_MOUNTED) {
        try {
            val directory = Environment.getExternalStorageDirectory()
            val stat = StatFs(directory.path)
            // Example: 4096-byte blocks × 1000 available blocks = 4,096,000 bytes.
            freeSpace = stat.blockSizeLong * stat.availableBlocksLong
        } catch (e: Exception) {
            e.printStackTrace()
        }
    } else {
        return -1
    }
    return freeSpace
}

/**
 * 获取SD卡总空间，外部存储路径
 * @return 总空间大小
 */
fun getTotalDiskSpace(): Long {
    var totalSpace: Long = 0
    val status = Environment.getExternalStorageState()
    if (status == Environment.MEDIA_MOUNTED) {
        try {
            val dir = Environment.getExternalStorageDirectory()
            val sf = StatFs(dir.path)
            totalSpace = sf.blockCountLong * sf.blockSizeLong
        } catch (e: Exception) {
            e.printStackTrace()
        }
    } else {
        return -1L
    }
    return totalSpace
}


/**
 * 格式化单位
 *
 * @param size
 */
fun formatFileSize(size: Long): String {
    // "##.##" keeps at most two decimals and drops trailing zeros, so 1536 → 1.5KB and 500 → 500B.
    val format = DecimalFormat("##.##")
    return when {
        size < 1024 -> {
            format.format(size.toDouble()) + "B"
        }
        size < 1024 * 1024 -> {
            format.format(size.toDouble() / 1024) + "KB"
        }
        size < 1024 * 1024 * 1024 -> {
            format.format(size.toDouble() / (1024 * 1024)) + "MB"
        }
        else -> {
            format.format(size.toDouble() / (1024 * 1024 * 1024)) + "G"
        }
    }
}

fun formatFileSize2(size: Long): String {
    // Uses the platform formatter, whose output follows the device locale.
    return Formatter.formatFileSize(getContextGlobal(), size)
}

fun File.encodeMd5(): String {
    val buffer = ByteArray(8192)
    val digester = MessageDigest.getInstance("Md5")
    FileInputStream(this).use { input ->
        var len: Int
        while (true) {
            len = input.read(buffer)
            // The loop stops on either 0 or -1.
            if (len <= 0) break
            digester.update(buffer, 0, len)
        }
    }
    return digester.digest().toHexString()
}


/**
 * 根据文件路径得到文件名
 * url   文件路径
 * return    返回文件名 包含后缀
 */
fun getFileNameWithURL(url: String): String {
    return if (url.isNotEmpty()) {
        // "dir/a.png" gives "a.png". With no separator, lastIndexOf returns -1 and the whole
        // string is returned; an empty URL gives the current time in milliseconds.
        url.substring(url.lastIndexOf(File.separator) + 1)
    } else System.currentTimeMillis().toString()
}

fun File.fileUri(): Uri {
    // Above API 23, FileProvider needs a provider declared with the package name as its authority,
    // or getUriForFile throws.
    return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
        FileProvider.getUriForFile(getContextGlobal(), getContextGlobal().packageName, this)
    } else {
        Uri.fromFile(this)
    }
}

/**
 * All recursive calls share one list, which collects matches depth-first.
 */
fun File.deepListFiles(
    fileArray: MutableList<File> = ArrayList(),
    suffix: String = ""
): MutableList<File> {
    if (isDirectory) {
        this.listFiles()?.forEach {
            it.deepListFiles(fileArray, suffix)
        }
    } else {
        if (isFile) {
            if (suffix.isEmpty()) fileArray.add(this)
            else if (suffix.startsWith(".")) {
                if (".".plus(extension) == suffix)
                    fileArray.add(this)
            } else if (extension == suffix)
                fileArray.add(this)
        }
    }
    return fileArray
}


/**
 * 文件解压
 */
fun unzip(zipFile: File, destDir: File): MutableList<File> {
    val list = mutableListOf<File>()
    ZipFile(zipFile).use {
        val entryEnum = it.entries()
        while (entryEnum.hasMoreElements()) {
            val zipEntry = entryEnum.nextElement()
            var entryName = zipEntry.name
            entryName = entryName.replace("\\", "/")
            // Backslashes are normalized first, so both separator styles are checked. An entry
            // containing "../" is logged and skipped.
            if (entryName.contains("../")) {
                Log.e("default", "entryName: $entryName is dangerous!")
                continue
            }
            unZipChildFile(destDir, list, it, zipEntry, entryName)
        }
    }
    return list
}

private fun unZipChildFile(
    destDir: File,
    files: MutableList<File>,
    zip: ZipFile,
    zipEntry: ZipEntry,
    name: String
) {
    // The entry's own kind, not a dot in its name, makes it a folder or a file in its folder.
    // Folder entries are also added to the returned list.
    val file = File(destDir, name).apply { if (zipEntry.isDirectory) mkdirs() else parentFile?.mkdirs() }
    // Entries are added in archive order.
    files.add(file)
    if (!zipEntry.isDirectory) {
        //获取这个子文件的输入流
        BufferedOutputStream(FileOutputStream(file)).use { bs ->
            BufferedInputStream(zip.getInputStream(zipEntry)).use {
                val buffer = ByteArray(8192)
                var len: Int
                while (true) {
                    len = it.read(buffer)
                    if (len == -1) break
                    bs.write(buffer, 0, len)
                }
            }
        }
    }
}


/**
 * null is returned only for a missing file; read errors propagate to the caller.
 */
fun getBytesFromFile(file: File): ByteArray? {
    if (!file.exists()) return null
    return FileInputStream(file).use { getBytesFromInputStream(it) }
}

fun getBytesFromInputStream(inputStream: InputStream): ByteArray {
    // The caller owns inputStream and must close it; getBytesFromFile does so through use.
    ByteArrayOutputStream().use { bos ->
        val buf = ByteArray(1024)
        var len = 0
        while (inputStream.read(buf).also { len = it } != -1) {
            bos.write(buf, 0, len)
        }
        return bos.toByteArray()
    }
}
