/*
 * Copies bundled assets and saved bitmaps into the app's private files directory under flat names
 * of the form folder_name, and checks whether such a file exists. copyAssetFolder walks asset
 * folders recursively and streams each file through copyStream. saveBitmap compresses a bitmap to
 * PNG or JPEG according to the name's extension. fileExists rebuilds the same name to test for the
 * file. Asset paths have their slashes turned into underscores, while names passed to fileExists
 * and saveBitmap have slashes removed.
 */
package app.media

import android.content.Context
import android.graphics.Bitmap
import com.selrivio.puzzle.unblockit.SelriVioApplication
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object StorageUtils {

    /**
     * Copies in 1 KB chunks until read returns -1 at the end of the stream, writing only the bytes
     * actually read each time. Neither stream is closed here.
     */
    private fun copyStream(input: InputStream, output: OutputStream) {
        val buffer = ByteArray(1024)
        var read: Int = input.read(buffer)
        while (read != -1) {
            output.write(buffer, 0, read)
            read = input.read(buffer)
        }
    }

    /**
     * Flattens each asset into filesDir. For example, "images/a.png" becomes "images_a.png", the
     * name readCachedBitmap looks for, and "puzzle_images/hdpi/b.png" in a subfolder becomes
     * "puzzle_images_hdpi_b.png". A file that fails to copy is logged and skipped.
     */
    fun copyAssetFolder(context: Context, folder: String) {
        val assets = context.assets
        var files: Array<String>? = null
        try {
            files = assets.list(folder)
        } catch (e: IOException) {
            ErrorLogger.log(StorageUtils::class.java.simpleName, e)
        }

        for (name in files!!) {
            // An asset path that lists entries is treated as a folder and copied recursively; a
            // plain file lists none.
            if (assets.list("$folder/$name")!!.isNotEmpty()) {
                copyAssetFolder(context, "$folder/$name")
                continue
            }
            try {
                assets.open("$folder/$name").use { inputStream ->
                    val file = File(context.filesDir.path, "${folder}_${name}".replace("/", "_"))
                    // An existing file with the same name is overwritten, and use closes both
                    // streams even if the copy throws.
                    FileOutputStream(file).use { outputStream ->
                        copyStream(inputStream, outputStream)
                        outputStream.flush()
                    }
                }
            } catch (e: IOException) {
                ErrorLogger.log(StorageUtils::class.java.simpleName, e)
            }
        }
    }

    /**
     * For example, "a/b.png" with folder "images" looks for images_ab.png in filesDir; a null URL
     * returns false without touching storage.
     */
    fun fileExists(imageUrl: String?, folder: String): Boolean {

        if (imageUrl == null) {
            return false
        }

        try {
            var fileName = imageUrl

            val context = SelriVioApplication.getInstance().applicationContext
            val dir = context.filesDir
            if (fileName.contains("/")) {
                fileName = fileName.replace("/", "")
            }
            fileName = "${folder}_$fileName"
            val file = File(dir.path, fileName)
            return file.exists()

        } catch (e: Exception) {
            ErrorLogger.log(NetworkCommon::class.java.simpleName, e)
        }

        return false
    }

    /**
     * A null bitmap writes nothing and leaves any existing file as it is.
     */
    fun saveBitmap(bitmap: Bitmap?, fileName: String, folder: String) {

        val context = SelriVioApplication.getInstance().applicationContext
        var name = fileName
        if (name.contains("/")) {
            name = name.replace("/", "")
        }

        try {
            val fileName = "${folder}_$name"
            if (context.filesDir != null && bitmap != null) {
                // MODE_PRIVATE replaces any existing file with that name.
                val out = context.openFileOutput(fileName, Context.MODE_PRIVATE)
                // The extension is matched without regard to case, so "images_ab.png" yields "png"
                // and is saved as PNG. With no dot, lastIndexOf returns -1 and the extension
                // becomes the whole name, so the file is saved as JPEG.
                val lastIndexOfDot = fileName.lastIndexOf(".")
                val extension = fileName.substring(lastIndexOfDot + 1)

                if (extension.equals("png", true)) {
                    // PNG is lossless, so the quality of 70 only matters in the JPEG branch.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 70, out)
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)
                }

                out.close()
            }
        } catch (e: Exception) {
            ErrorLogger.log(NetworkCommon::class.java.simpleName, e)
        }

    }
}
