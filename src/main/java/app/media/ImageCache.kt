/*
 * Serves bitmaps from an in-memory LRU cache, reading each one from the app's files directory on a
 * miss and caching it under its lookup key. Downloads are looked up by URL, and puzzle images by
 * directory plus image key; those are decoded on the background pool and delivered on the main
 * thread, falling back to NetworkCommon when no file exists.
 */
package app.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.LruCache
import android.widget.ImageView
import com.selrivio.puzzle.unblockit.SelriVioApplication
import com.selrivio.puzzle.unblockit.model.Puzzle
import java.io.File

/**
 * Keeps decoded images in memory. Each image is read once from the files StorageUtils writes:
 * "images_<url without '/'>" for downloads, and "puzzle_images_<density>_<key>" for the bundled
 * puzzle images that copyAssetFolder copies from assets/puzzle_images/<density>/.
 */
object ImageCache {

    /**
     * The budget is an eighth of the heap limit in kilobytes, and sizeOf counts each bitmap in
     * kilobytes, so a 64 MB heap allows 8192 KB of bitmaps.
     */
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8 / 1024).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    /**
     * The image downloaded from this URL, or null when it was never stored.
     */
    fun getBitmap(url: String): Bitmap? {
        return cache.get(url) ?: decode(SelriVioApplication.getInstance(), "images_" + url.replace("/", ""), url)
    }

    /**
     * Shows the placeholder, then the puzzle's image from imageDir (such as
     * "puzzle_images/xxhdpi/") once it is read off the main thread, or else the one at its URL.
     */
    fun loadImage(context: Context, imageView: ImageView, puzzle: Puzzle, imageDir: String, placeholder: Drawable) {
        val key = imageDir + puzzle.imageKey
        // The tag records the image the view asked for last; when a recycled view gets a new
        // puzzle before an older read finishes, the check below drops the older bitmap.
        imageView.tag = key
        val cached = cache.get(key)
        if (cached != null) {
            imageView.setImageBitmap(cached)
            return
        }
        imageView.setImageDrawable(placeholder)
        ExecutorProvider.backgroundExecutor().execute {
            // The file name swaps each '/' for '_', so "puzzle_images/xxhdpi/" plus key k reads
            // "puzzle_images_xxhdpi_k", while the bitmap is cached under the unchanged key.
            val bitmap = decode(context, key.replace("/", "_"), key)
                ?: puzzle.imageUrl?.let { NetworkCommon.loadImage(it, it, "images") }
            if (bitmap != null) {
                ExecutorProvider.mainThread().execute {
                    if (imageView.tag == key) {
                        imageView.setImageBitmap(bitmap)
                    }
                }
            }
        }
    }

    private fun decode(context: Context, fileName: String, key: String): Bitmap? {
        val file = File(context.filesDir, fileName)
        // A missing or undecodable file gives null and nothing is cached, so a later call reads
        // the file again.
        val bitmap = if (file.exists()) BitmapFactory.decodeFile(file.path) else null
        if (bitmap != null) {
            cache.put(key, bitmap)
        }
        return bitmap
    }
}
