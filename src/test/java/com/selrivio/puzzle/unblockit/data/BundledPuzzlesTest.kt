package com.selrivio.puzzle.unblockit.data

import app.data.PuzzleDao
import com.selrivio.puzzle.unblockit.TestSupport
import com.selrivio.puzzle.unblockit.model.PuzzleCategory
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BundledPuzzlesTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun firstStartImportsEverySet() {
        TestSupport.importBundledPuzzles()
        for (category in PuzzleCategory.values()) {
            assertTrue(PuzzleDao.countActivePuzzlesByLevel(category).values.sum() > 0)
        }
    }
}
