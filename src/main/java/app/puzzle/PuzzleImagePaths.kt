package app.puzzle

/**
 * Builds asset directory paths for puzzle images of a given screen density.
 */
object PuzzleImagePaths {
    /**
     * Trailing slash lets a file name be appended directly, e.g. "puzzle_images/xxhdpi/".
     */
    fun getImageDirectory(densityQualifier: String): String = "puzzle_images/$densityQualifier/"
}
