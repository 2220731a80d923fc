/*
 * Drives the app's puzzle and purchase syncs under Robolectric. Puzzles come from a JSON file
 * named by a system property, and purchases come from documents written through the Firestore API.
 * Each test waits with TestSupport.settleUntil for a pref, a callback or a log line, and flushes
 * the main looper with idle(), before it checks the DAOs or ShadowLog.
 */
package com.selrivio.puzzle.unblockit.sync

import android.os.Looper
import app.analytics.GoogleAnalytics
import app.data.PrefDao
import app.data.PuzzleDao
import app.data.UserDao
import app.user.UserHelper
import com.google.firebase.firestore.FirebaseFirestore
import com.selrivio.puzzle.unblockit.TestSupport
import com.selrivio.puzzle.unblockit.model.PuzzleCategory
import com.selrivio.puzzle.unblockit.model.SyncCallback
import com.selrivio.puzzle.unblockit.model.UserPurchase
import com.selrivio.puzzle.unblockit.view.activity.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {

    @get:Rule
    val dir = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestSupport.reset()

    @After
    fun tearDown() {
        // Cleared so that a later test that never calls serverPuzzles cannot point at this test's
        // file, which has already been deleted.
        System.clearProperty("firebase.database.file")
    }

    /** Points the Realtime Database stand-in at a new file with these puzzles_ref and timer_puzzles_ref entries. */
    private fun serverPuzzles(regular: String, timer: String = "") {
        // An empty timer argument gives an empty timer_puzzles_ref map, and the regular entries
        // must arrive already comma-joined.
        val file = dir.newFile().apply { writeText("""{"puzzles_ref": {$regular}, "timer_puzzles_ref": {$timer}}""") }
        System.setProperty("firebase.database.file", file.path)
    }

    /**
     * Every puzzle shares one three-block board and a three-move solution that matches moveCount
     * 3, so puzzles differ only in id, category and times.
     */
    private fun puzzle(id: String, category: Int, time: Long) = """"$id": {"id": "$id", "categoryId": $category,
        "statusId": 2, "difficultyLevelId": 1, "boardTypeId": 1, "creationTime": $time, "lastModificationTime": $time,
        "moveCount": 3, "imageKey": "dl1.png", "blocks": [{"square": 13, "id": 1, "blockTypeId": 3, "blockSizeId": 2},
        {"square": 7, "id": 2, "blockTypeId": 1, "blockSizeId": 3}, {"square": 15, "id": 3, "blockTypeId": 1, "blockSizeId": 7}],
        "solution": [{"fromSquare": 7, "toSquare": 6, "blockId": 2}, {"fromSquare": 15, "toSquare": 3, "blockId": 3},
        {"fromSquare": 13, "toSquare": 16, "blockId": 1}]}"""

    /**
     * Any return from getPuzzle, even null, counts as stored, and only an exception reads as
     * missing.
     */
    private fun stored(id: String) = runCatching { PuzzleDao.getPuzzle(id) }.isSuccess

    private fun count(category: PuzzleCategory) = PuzzleDao.countActivePuzzlesByLevel(category).values.sum()

    @Test
    fun firstStartAddsNewerServerPuzzlesAndWaitsForTheCutoff() {
        val later = 1700000000000
        serverPuzzles(puzzle("old", 1, 5) + "," + puzzle("new1", 1, later) + "," + puzzle("new2", 2, later + 1),
            puzzle("newTimer", 3, later))
        TestSupport.importBundledPuzzles()
        TestSupport.settleUntil { PrefDao.getLong(app, "PREF_LAST_PUZZLES_DOWN_SYNC_TIME") > 0 }
        // Only old, created at 5, is expected to be skipped, while the puzzles at later and later
        // + 1, including newTimer from the timer list, are stored.
        assertEquals(listOf(false, true, true, true), listOf("old", "new1", "new2", "newTimer").map { stored(it) })

        // A return to the home screen within the cutoff leaves the server alone; after it the next puzzle comes.
        serverPuzzles(puzzle("new3", 2, later + 2))
        UserHelper.syncPuzzles(listener = null)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(stored("new3"))
        // 24 * 3600000 is 86,400,000 ms, so the last sync is set one second more than 24 hours
        // back and the next call reaches the server.
        PrefDao.putLong(app, "PREF_LAST_PUZZLES_DOWN_SYNC_TIME", System.currentTimeMillis() - 24 * 3600000 - 1000)
        UserHelper.syncPuzzles(listener = null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(stored("new3"))
    }

    @Test
    fun downSyncPagesThroughMoreThanOneHundredPuzzles() {
        serverPuzzles((1..150).joinToString(",") { puzzle("p$it", 1, 1700000000000 + it) },
            (1..120).joinToString(",") { puzzle("t$it", 3, 1700000000000 + it) })
        PrefDao.putBoolean(app, "PREF_IS_DEFAULT_PUZZLES_SET_23_DONE", true)
        // Both outcomes add one, so expecting 1 checks that a single callback fired, not which
        // one.
        var results = 0
        UserHelper.syncPuzzles(true, object : SyncCallback {
            override fun success() { results++ }
            override fun failure() { results++ }
        })
        TestSupport.settleUntil { results > 0 }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1, 150, 120), listOf(results, count(PuzzleCategory.CHALLANGE_MODE), count(PuzzleCategory.TIMER_MODE)))
    }

    @Test
    fun purchaseMergeKeepsTheLowerUnitsAndPendingOnesGoUp() {
        fun purchase(order: String, units: Long) = UserPurchase("sku_$order", order, null, "token_$order", 1L, 1, true, false, units, false)
        val server = FirebaseFirestore.getInstance().collection("user_purchase/")
        // more local purchases than one whereIn query takes, the two on the server inserted last
        repeat(10) { UserDao.insertPurchase(null, purchase("GPA.0$it", 1)) }
        UserDao.insertPurchase(null, purchase("GPA.1", 5))
        UserDao.insertPurchase(null, purchase("GPA.2", 3))
        server.document("GPA.1").set(purchase("GPA.1", 3))
        server.document("GPA.2").set(purchase("GPA.2", 5))

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        TestSupport.settleUntil { PrefDao.getBoolean(app, "PREF_ONE_TIME_USER_PURCHASE_DOWNSYNC_DONE") }
        // GPA.1 takes the server's lower 3 over its local 5, and GPA.2 keeps its local 3 over the
        // server's 5, so GPA.2 alone is left pending upload.
        assertEquals(listOf(3L, 3L), listOf("GPA.1", "GPA.2").map { UserDao.getPurchaseByOrderId(it)!!.productUnit })
        assertTrue(UserDao.getPurchaseByOrderId("GPA.2")!!.upSyncPending)

        // The pause and resume are the only step between the check above and the upload checked
        // below.
        home.pause().resume()
        // result is read without waiting, so get() must already be complete; the list of exactly
        // two also shows that the ten one-unit local purchases were not uploaded.
        val onServer = server.get().result.documents.map { it.toObject(UserPurchase::class.java)!! }
        assertEquals(listOf(3L, 3L), onServer.map { it.productUnit })
        assertTrue(UserDao.pendingPurchases.isEmpty())
    }

    @Test
    fun homeScreenLogsItsEventsOnceAndSubscribesToTheGeneralTopic() {
        ShadowLog.clear()
        Robolectric.buildActivity(HomeActivity::class.java).setup().pause().stop().destroy()
        TestSupport.settleUntil { ShadowLog.getLogsForTag("FirebaseMessaging").any { it.msg == "Subscribed to topic General" } }
        // This second home screen opens after the first was destroyed, so HomeScreen should be
        // logged once per screen and FirstAppOpen only once in all.
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        val events = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        assertEquals(2, events.count { it.contains("item_name=HomeScreen") })
        assertEquals(1, events.count { it.startsWith("Logging event: name=FirstAppOpen,") })
        assertTrue(GoogleAnalytics.getFlag(app, "FIRSTTIME_APP_OPEN"))
    }
}
