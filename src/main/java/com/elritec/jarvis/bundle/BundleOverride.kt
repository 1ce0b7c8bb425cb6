package com.elritec.jarvis.bundle

import android.content.res.AssetManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class BundleOverride @JvmOverloads constructor(
    private val assetBundleDirName: String = DEFAULT_OVERRIDE_BUNDLE_DIR,
    private val bundleFileName: String = DEFAULT_BUNDLE_NAME
) {

    companion object {
        const val DEFAULT_OVERRIDE_BUNDLE_DIR = "override-bundle"
        const val DEFAULT_BUNDLE_NAME = "main.jsbundle"
    }

    @Throws(IOException::class)
    fun shouldOverrideBundle(assetManager: AssetManager): Boolean {
        // An override counts only when the asset folder lists at least one entry; a null listing
        // means no override.
        return assetManager.list(assetBundleDirName)?.isNotEmpty() ?: false
    }

    @Throws(IOException::class)
    fun getJSBundleFile(assetManager: AssetManager, filesDir: File): String? {
        if (shouldOverrideBundle(assetManager)) {
            val outputDir = File(filesDir, assetBundleDirName)
            // The copy runs only on first use. Once the folder exists under filesDir, later calls
            // reuse it even if the assets have changed. A failed copy is deleted, so the next call
            // copies again, and no override is used until then.
            if (!outputDir.exists() && !assetManager.copyAssetFolder(assetBundleDirName, outputDir.absolutePath)) {
                outputDir.deleteRecursively()
                return null
            }
            val bundleFile = File(outputDir, bundleFileName)
            return bundleFile.absolutePath
        }

        return null
    }
}

/**
 * Copies an asset path recursively into dstName. Returns true only if every copy succeeded. An
 * IOException is logged and reported as false.
 */
fun AssetManager.copyAssetFolder(srcName: String, dstName: String): Boolean {
    try {
        var result = true
        val fileList = this.list(srcName) ?: return false

        // A plain asset file lists no children, so an empty listing is copied as a single file.
        if (fileList.isEmpty()) { // Copying file(srcName) -> File(dstName)
            result = copyAssetFile(srcName, dstName)
        } else { // Copying folder(srcName) -> File(dstName)
            val file = File(dstName)
            result = file.mkdirs()

            for (filename in fileList) {
                // The next entry is still copied after an earlier failure, and the failure stays
                // in result.
                result = result and copyAssetFolder(
                    srcName + File.separator + filename,
                    dstName + File.separator + filename
                )
            }
        }

        return result

    } catch (e: IOException) {
        e.printStackTrace()
        return false
    }

}

fun AssetManager.copyAssetFile(srcName: String, dstName: String): Boolean {
    try {
        // Both streams are closed when their use blocks end, also when a copy step throws.
        this.open(srcName).use { inputStream ->
            val outputFile = File(dstName)
            FileOutputStream(outputFile).use { out ->
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                val buffer = ByteArray(1024)
                var read: Int
                while (true) {
                    read = inputStream.read(buffer)
                    if (read == -1) {
                        break
                    }
                    out.write(buffer, 0, read)
                }
            }
        }
        return true
    } catch (e: IOException) {
        e.printStackTrace()
        return false
    }

}
