/*
 * Fetches images over HTTP, stores them as flat files in the app's private files directory, and
 * reads them back, optionally cropped to a ringed circle. Each download uses a fresh client from
 * buildClient. The body is decoded with BitmapFactory and handed to StorageUtils.saveBitmap, which
 * writes it as folder + "_" + name with slashes removed. readCachedBitmap and isImageCached
 * rebuild that name with the folder fixed as "images", so they find an image only if it was saved
 * under that folder with its URL as the name. Errors are logged through ErrorLogger and become
 * false or null results rather than being thrown.
 */
package app.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.selrivio.puzzle.unblockit.SelriVioApplication
import com.selrivio.puzzle.unblockit.R
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.Response
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.TimeUnit

object NetworkCommon {

    /**
     * Each call builds a new client with 60-second connect, read and write timeouts, so requests
     * share no client settings or state.
     */
    private fun buildClient(): OkHttpClient {
        val client = OkHttpClient()
        client.setConnectTimeout(60000, TimeUnit.MILLISECONDS)
        client.setReadTimeout(60000, TimeUnit.MILLISECONDS)
        client.setWriteTimeout(60000, TimeUnit.MILLISECONDS)
        return client
    }

    // Masks the bitmap to a circle and draws a ring around it, leaving padding on every side.
    private fun circleCrop(bitmap: Bitmap): Bitmap {
        val context = SelriVioApplication.getInstance().applicationContext
        val padding = context.resources.getDimension(R.dimen.padding_1)
        val w = bitmap.width
        val h = bitmap.height
        // Integer halves: a 100x80 bitmap gives a radius of 40, so the circle fits the shorter
        // side and the longer side is cut.
        val radius = Math.min(h / 2, w / 2)
        // With a padding of 4, that bitmap gives a 108x88 output; padding is truncated to whole
        // pixels for the size but stays fractional for the offsets below. ARGB_4444 keeps an alpha
        // channel for the area outside the circle.
        val output = Bitmap.createBitmap(w + (padding * 2).toInt(), h + (padding * 2).toInt(), Bitmap.Config.ARGB_4444)
        val p = Paint()
        p.isAntiAlias = true
        val c = Canvas(output)
        // Clears to fully transparent so everything outside the circle stays see-through.
        c.drawARGB(0, 0, 0, 0)
        p.style = Paint.Style.FILL
        // This opaque disc, centred at (54, 44) in the example, becomes the mask for the next
        // draw.
        c.drawCircle(w / 2f + padding, h / 2f + padding, radius.toFloat(), p)
        // SRC_IN keeps source pixels only where the disc was drawn, so the bitmap is clipped to
        // the circle.
        p.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        c.drawBitmap(bitmap, padding, padding, p)
        // Cleared so the ring is drawn normally over the result instead of being composited with
        // SRC_IN.
        p.xfermode = null
        p.style = Paint.Style.STROKE
        p.color = SelriVioApplication.getInstance().applicationContext.resources.getColor(R.color.red_dark)
        p.strokeWidth = SelriVioApplication.getInstance().applicationContext.resources.getDimension(R.dimen.padding_05)
        // Uses the same centre and radius as the mask, so the stroke lies along the cut edge.
        c.drawCircle(w / 2f + padding, h / 2f + padding, radius.toFloat(), p)
        return output
    }

    /**
     * Returns true when the server answers 200 and the decoded body has been passed to saveBitmap,
     * which logs its own errors instead of throwing. Any other status or any exception returns
     * false.
     */
    fun downloadToFile(urlString: String, fileName: String, folder: String): Boolean {

        var bitmap: Bitmap? = null
        var response: Response? = null

        try {

            val request = Request.Builder().url(urlString).build()
            response = buildClient().newCall(request).execute()

            // A missing response counts as not found
            if ((response?.code() ?: 404) == 200) {

                val options = BitmapFactory.Options()
                options.inDither = false
                options.inPurgeable = true
                options.inInputShareable = true
                options.inMutable = true
                bitmap = BitmapFactory.decodeStream(response!!.body().byteStream(), null, options)
                StorageUtils.saveBitmap(bitmap, fileName, folder);

                return true
            }

        } catch (e: Exception) {
            ErrorLogger.log(NetworkCommon::class.java.simpleName, e)
        } finally {
            // The finally block also runs after the early return above, so the body is closed on
            // success and on failure; a failure to close is only logged.
            if (response != null) {
                try {
                    response.body().close()
                } catch (e: Exception) {
                    ErrorLogger.log(NetworkCommon::class.java.simpleName, e)
                }
            }
        }

        return false
    }

    /**
     * Returns the ImageCache entry for the URL if one exists. Otherwise it downloads, decodes and
     * saves the image under imageName in folder, then looks the URL up in ImageCache again and
     * returns that entry, so the result always comes from ImageCache and not from the bitmap
     * decoded here.
     */
    fun loadImage(urlString: String, imageName: String, folder: String): Bitmap? {

        var bitmap: Bitmap? = null
        var response: Response? = null

        try {

            bitmap = ImageCache.getBitmap(urlString)

            if (bitmap != null)
                return bitmap

            val request = Request.Builder().url(urlString).build()
            response = buildClient().newCall(request).execute()

            // A missing response counts as not found
            if ((response?.code() ?: 404) == 200) {

                val options = BitmapFactory.Options()
                options.inDither = false
                options.inPurgeable = true
                options.inInputShareable = true
                options.inMutable = true
                bitmap = BitmapFactory.decodeStream(response!!.body().byteStream(), null, options)
                StorageUtils.saveBitmap(bitmap, imageName, folder);
            }

        } catch (e: Exception) {
            ErrorLogger.log(NetworkCommon::class.java.simpleName, e)
        } finally {
            if (response != null) {
                try {
                    response.body().close()
                } catch (e: Exception) {
                    ErrorLogger.log(NetworkCommon::class.java.simpleName, e)
                }
            }
        }

        bitmap = ImageCache.getBitmap(urlString)
        return bitmap
    }

    /**
     * A null URL, a missing file, a failed decode or an OutOfMemoryError all give null; circle
     * applies circleCrop to a successfully decoded bitmap.
     */
    fun readCachedBitmap(imageUrl: String?, circle: Boolean): Bitmap? {

        var bitmap: Bitmap? = null

        if (imageUrl != null) {

            // Must match the name saveBitmap writes for folder "images": the URL "a/b.png" maps to
            // "images_ab.png".
            val imageName = imageUrl.replace("/", "")

            val context = SelriVioApplication.getInstance().applicationContext
            val fileName = "images_$imageName"
            try {

                val options = BitmapFactory.Options()
                options.inDither = false
                options.inPurgeable = true
                options.inInputShareable = true
                options.inMutable = true

                var inputStream: FileInputStream? = null

                try {
                    // openFileInput reads from the app's private files directory, where saveBitmap
                    // and copyAssetFolder write.
                    inputStream = context.openFileInput(fileName)

                } catch (e: FileNotFoundException) {
                    ErrorLogger.log(NetworkCommon::class.java.simpleName, e)
                }

                if (inputStream != null) {
                    try {
                        // decodeFileDescriptor returns null for data it cannot decode, and in that
                        // case no crop is attempted.
                        bitmap = BitmapFactory.decodeFileDescriptor(inputStream.fd, null, options)
                        if (circle && bitmap != null) {
                            bitmap = circleCrop(bitmap)
                        }
                    } catch (ie: IOException) {
                        ErrorLogger.log(NetworkCommon::class.java.simpleName, ie)
                    } finally {
                        try {
                            inputStream.close()
                        } catch (e: IOException) {
                            ErrorLogger.log(NetworkCommon::class.java.simpleName, e)
                        }

                    }
                }
            } catch (e: OutOfMemoryError) {
                // Decoding or cropping a large image can run out of memory; the error is wrapped
                // in an Exception to pass it to ErrorLogger.
                ErrorLogger.log(NetworkCommon::class.java.simpleName, Exception(e))
            }

        }

        return bitmap
    }

    /**
     * Connected means there is an active network whose state is CONNECTED. If the lookup throws,
     * the method logs the error and returns true, so callers go on as if they were online.
     */
    fun isNetworkConnected(context: Context): Boolean {
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = cm.activeNetworkInfo
            return networkInfo != null && networkInfo.state == NetworkInfo.State.CONNECTED
        } catch (e: Exception) {
            ErrorLogger.log(NetworkCommon::class.java.simpleName, e)
        }

        return true
    }

    /**
     * Checks, without decoding, for the same file that readCachedBitmap opens: "images_" plus the
     * URL with every slash removed, inside filesDir.
     */
    fun isImageCached(imageUrl: String?): Boolean {

        if (imageUrl == null) {
            return false
        }

        try {
            val context = SelriVioApplication.getInstance().applicationContext
            val dir = context.filesDir
            var fileName = imageUrl
            if (fileName.contains("/")) {
                fileName = fileName.replace("/", "")
            }
            fileName = "images_$fileName"
            val file = File(dir.path, fileName)
            return file.exists()

        } catch (e: Exception) {
            ErrorLogger.log(NetworkCommon::class.java.simpleName, e)
        }

        return false
    }

}
