package app.puzzle

/**
 * Builds asset directory paths for puzzle images of a given resolution.
 */
object PuzzleImagePaths {
    /**
     * Trailing slash lets a file name be appended directly, e.g. "puzzle_images/1024/".
     */
    fun getImageDirectory(resolution: String): String = "puzzle_images/$resolution/"
}
