/*
 * Tracks a player's hint and undo counters and syncs puzzle and purchase data with Firebase. Free
 * points live in preferences, and when they run out a use draws one unit from the active purchase
 * instead. syncPuzzles pages through the regular puzzle tree 100 entries at a time, then hands off
 * to syncTimerPuzzles, which pages the timer tree the same way and finishes the pass by recording
 * the down-sync time. For purchases, syncUserPurchases must set its one-time flag before
 * upSyncUserPurchases pushes anything.
 */
package app.user

import android.content.Context
import app.data.PrefDao
import app.data.PuzzleDao
import app.data.UserDao
import app.media.DateUtils
import app.media.ErrorLogger
import com.selrivio.puzzle.unblockit.SelriVioApplication
import com.selrivio.puzzle.unblockit.model.Puzzle
import com.selrivio.puzzle.unblockit.model.SyncCallback
import com.selrivio.puzzle.unblockit.model.UserPurchase
import com.selrivio.puzzle.unblockit.model.setting.SettingStatus
import com.selrivio.puzzle.unblockit.model.setting.SettingType
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.Tasks
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import remoteconfig.RemoteConfigHelper
import java.util.Calendar

object UserHelper {

    /**
     * Returns 0 when nothing is stored; a null context throws at the !! before any read.
     */
    fun getHintPoints(context: Context?) : Int {return PrefDao.getIntOrDefault(context!!, "PREF_HINT_POINTS", 0)}

    /**
     * This is a plain read-add-write with no floor, so a negative amount subtracts; only
     * useHintPoint's check keeps the stored value from going below zero.
     */
    fun addHintPoints(context: Context?, points: Int) {
        val hintPoints = getHintPoints(context)
        PrefDao.putInt(context!!, "PREF_HINT_POINTS", hintPoints + points)
    }

    fun getUndoPoints(context: Context?) : Int {return PrefDao.getIntOrDefault(context!!, "PREF_UNDO_POINTS", 0)}

    /**
     * Reads the same key as getUndoPoints, so both methods always see the same count.
     */
    fun addUndoPoints(context: Context?, points: Int) {
        val undoPoints = PrefDao.getIntOrDefault(context!!, "PREF_UNDO_POINTS", 0)
        PrefDao.putInt(context, "PREF_UNDO_POINTS", undoPoints + points)
    }

    /**
     * Grants the daily undo reward at most once each time DateUtils.daysBetween reports a positive
     * gap since the stored refill time.
     */
    fun refillRewardPoints(context: Context?) {
        val lastUpdateTime = PrefDao.getLong(context!!, "PREF_REWARD_POINTS_ADD_TIME")

        val lastUpdated = Calendar.getInstance()
        lastUpdated.timeInMillis = lastUpdateTime

        val now = Calendar.getInstance()
        val diff = DateUtils.daysBetween(lastUpdated, now)

        if (diff > 0) {
            //undo(rewind) points
            val currUndoPoints = getUndoPoints(context)
            val maxUndoPoints = RemoteConfigHelper.getMaxUndoRewardPoints()
            // The cap is only checked before adding, so with 4 points, a max of 5 and a daily
            // grant of 3 the count becomes 7.
            if (currUndoPoints < maxUndoPoints) {
                val dailyUndoPoints = RemoteConfigHelper.getDailyUndoRewardPoints().toInt()
                addUndoPoints(context, dailyUndoPoints)
            }

            // Written even when the cap blocked the grant, so that day's refill is used up either
            // way.
            PrefDao.putLong(context, "PREF_REWARD_POINTS_ADD_TIME", now.timeInMillis)
        }
    }

    /**
     * Spends a free hint point first, and only then a unit of the active purchase; if neither is
     * available, nothing changes.
     */
    fun useHintPoint(context: Context) {
        val hintPoints = getHintPoints(context)
        if (hintPoints > 0) {
            addHintPoints(context, -1)
        } else {
            val userPurchase = UserDao.activePurchase
            if (userPurchase != null && userPurchase.productUnit > 0) {
                userPurchase.productUnit -= 1
                // Marks the purchase so upSyncUserPurchases pushes the lowered unit count to
                // Firestore.
                userPurchase.upSyncPending = true
                UserDao.insertPurchase(null, userPurchase)
            }
        }

    }

    /**
     * Draws from the same purchase units as useHintPoint once free undo points are gone, so hints
     * and undos share one paid pool.
     */
    fun useUndoPoint(context: Context) {
        val undoPoints = getUndoPoints(context)
        if (undoPoints > 0) {
            addUndoPoints(context, -1)
        } else {
            val userPurchase = UserDao.activePurchase
            if (userPurchase != null && userPurchase.productUnit > 0) {
                userPurchase.productUnit -= 1
                userPurchase.upSyncPending = true
                UserDao.insertPurchase(null, userPurchase)
            }
        }
    }

    /**
     * The default for lastModificationTime is evaluated at each call, so the recursive call after
     * an insert reads the newest local time and the next page starts past it.
     */
    @JvmOverloads fun syncPuzzles(
            reSync: Boolean = false,
            listener: SyncCallback? = null,
            lastModificationTime: Long = PuzzleDao.getLatestModificationTime(false)
    ) {
        try {
            val context = SelriVioApplication.getInstance()

            // Nothing syncs until the default puzzle set has been marked done.
            if (!PrefDao.getBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_23_DONE")) {
                return
            }

            if (!reSync) {
                val lastDownSyncTime = PrefDao.getLong(context, "PREF_LAST_PUZZLES_DOWN_SYNC_TIME")
                // The configured value is subtracted from epoch millis, so it is taken as
                // milliseconds: with now at 1,000,000 and a value of 600,000, cutoffTime is
                // 400,000, and a last sync at 500,000 returns early.
                val cutoffTime = Calendar.getInstance().timeInMillis -
                        RemoteConfigHelper.getInt("key_puzzles_down_sync_cutoff_time")

                //if last downSync since before more than given minutes
                if (lastDownSyncTime > cutoffTime) {
                    return
                }
            }

            val puzzlesRef = FirebaseDatabase.getInstance().getReference("puzzles_ref")

            // Fetches at most 100 children whose lastModificationTime is at least
            // lastModificationTime + 1, keeping the lowest; with 5000 stored locally, the bound
            // is 5001.0.
            puzzlesRef.orderByChild("lastModificationTime")
                    .startAt((lastModificationTime + 1).toDouble())
                    .limitToFirst(100).addListenerForSingleValueEvent(object : ValueEventListener {
                        // Only the database callbacks reach the listener; an exception caught at
                        // the bottom of this method is logged and the listener is never called.
                        override fun onCancelled(error: DatabaseError) {
                            listener?.failure()
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            val puzzles = ArrayList<Puzzle>()
                            for (snapshot in dataSnapshot.children) {
                                try {
                                    // A child that fails to map is logged and skipped, and one
                                    // with a null categoryId is dropped, so neither reaches the
                                    // insert.
                                    val puzzle = snapshot.getValue(Puzzle::class.java)
                                    if (puzzle != null && puzzle.categoryId != null) {
                                        puzzles.add(puzzle)
                                    }
                                } catch (ex: com.google.firebase.database.DatabaseException) {
                                    ErrorLogger.log(UserHelper::class.java.simpleName, ex)
                                }
                            }

                            // The insert runs before the paging decision because the next call's
                            // default lastModificationTime depends on these rows.
                            PuzzleDao.insertPuzzles(puzzles)

                            if (puzzles.size >= 100) {
                                // A full page of 100 means more entries may follow; passing true
                                // skips the time check so paging is not cut short by it.
                                syncPuzzles(true, listener)
                            } else {
                                // Passes on the caller's reSync, so the timer pass is time-checked
                                // only when the original call was.
                                syncTimerPuzzles(reSync, listener)
                            }
                        }
                    })

        } catch (ex: Exception) {
            ErrorLogger.log(UserHelper::class.java.simpleName, ex)
        }
    }

    /**
     * Mirrors syncPuzzles for the timer tree and uses the latest local timer puzzle time, but
     * shares the same preference keys for gating and timing.
     */
    @JvmOverloads private fun syncTimerPuzzles(
            reSync: Boolean = false,
            listener: SyncCallback? = null,
            lastModificationTime: Long = PuzzleDao.getLatestModificationTime(true)
    ) {

        try {
            val context = SelriVioApplication.getInstance()

            if (!PrefDao.getBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_23_DONE")) {
                return
            }

            if (!reSync) {
                val lastDownSyncTime = PrefDao.getLong(context, "PREF_LAST_PUZZLES_DOWN_SYNC_TIME")
                val cutoffTime = Calendar.getInstance().timeInMillis -
                        RemoteConfigHelper.getInt("key_puzzles_down_sync_cutoff_time")

                //if last downSync is within the configured cutoff time
                if (lastDownSyncTime > cutoffTime) {
                    return
                }
            }

            val puzzlesRef = FirebaseDatabase.getInstance().getReference("timer_puzzles_ref")

            puzzlesRef.orderByChild("lastModificationTime")
                    .startAt((lastModificationTime + 1).toDouble())
                    .limitToFirst(100).addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(error: DatabaseError) {
                            listener?.failure()
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            val puzzles = ArrayList<Puzzle>()
                            for (snapshot in dataSnapshot.children) {
                                try {
                                    val puzzle = snapshot.getValue(Puzzle::class.java)
                                    if (puzzle != null && puzzle.categoryId != null) {
                                        puzzles.add(puzzle)
                                    }
                                } catch (ex: com.google.firebase.database.DatabaseException) {
                                    ErrorLogger.log(UserHelper::class.java.simpleName, ex)
                                }
                            }

                            PuzzleDao.insertPuzzles(puzzles)

                            if (puzzles.size >= 100) {
                                syncTimerPuzzles(true, listener)
                            } else {
                                //save down sync timestamp
                                val calendar = Calendar.getInstance()
                                // Written only after the last short page of the timer tree, so the
                                // stored time marks a pass that went through both trees.
                                PrefDao.putLong(context, "PREF_LAST_PUZZLES_DOWN_SYNC_TIME", calendar.timeInMillis)

                                listener?.success()
                            }
                        }
                    })

        } catch (ex: Exception) {
            ErrorLogger.log(UserHelper::class.java.simpleName, ex)
        }

    }

    /**
     * Runs once per install: it reconciles local purchase unit counts with Firestore before any
     * up-sync is allowed.
     */
    fun syncUserPurchases(context : Context, listener: SyncCallback?) {
        if (PrefDao.getBoolean(context, "PREF_ONE_TIME_USER_PURCHASE_DOWNSYNC_DONE")) {
            return
        }

        val collectionRef = FirebaseFirestore.getInstance()
                .collection("user_purchase/")

        // The map lets each returned server document be matched back to its local purchase by
        // orderId.
        val map = HashMap<String, UserPurchase>()
        val orderIds = ArrayList<String>()

        val userPurchases = UserDao.getAllPurchases()
        for (purchase in userPurchases) {
            orderIds.add(purchase.orderId)
            map[purchase.orderId] = purchase
        }

        if (orderIds.isEmpty()) {
            // With no local purchases there is nothing to reconcile, so the flag is set and
            // success is reported at once.
            PrefDao.putBoolean(context, "PREF_ONE_TIME_USER_PURCHASE_DOWNSYNC_DONE", true)
            listener?.success()
            return
        }

        // A whereIn filter takes at most 10 values, so the order ids are asked for 10 at a time.
        Tasks.whenAllSuccess<QuerySnapshot>(orderIds.chunked(10).map { collectionRef.whereIn("orderId", it).get() })
                .addOnSuccessListener { snapshots ->
                    val documents = snapshots.flatMap { it.documents }
                    if (!documents.isEmpty()) {
                        for (document in documents) {
                            var serverUserPurchase: UserPurchase? = null
                            if (document != null && document.exists()) {
                                serverUserPurchase = document.toObject(UserPurchase::class.java)
                            }
                            if (serverUserPurchase != null) {
                                //update local values using server values IE : productUunits and upSyncPending flag
                                val localUserPurchase = map[serverUserPurchase.orderId]!!

                                // The lower count wins: local 5 against server 3 becomes 3, while
                                // local 2 against server 4 stays 2 and is flagged so the lower
                                // value is pushed later.
                                if (localUserPurchase.productUnit >= serverUserPurchase.productUnit) {
                                    localUserPurchase.productUnit = serverUserPurchase.productUnit
                                } else {
                                    localUserPurchase.upSyncPending = true
                                }

                                UserDao.insertPurchase(null, localUserPurchase)
                            }
                        }
                    }

                    // Set even when no documents matched; on failure or cancel the flag stays
                    // unset, so the next call tries again.
                    PrefDao.putBoolean(context, "PREF_ONE_TIME_USER_PURCHASE_DOWNSYNC_DONE", true)
                    listener?.success()
                }
                .addOnCanceledListener(OnCanceledListener { listener?.failure() })
                .addOnFailureListener { listener?.failure() }

    }

    /**
     * Adds free hint points to the units across all purchases that UserDao reports.
     */
    fun getAvailableHints(context: Context?): Int {
        val freeHints = getHintPoints(context)
        return freeHints + UserDao.totalProductUnits
    }

    fun getUndoCount(context: Context?): Int {
        return PrefDao.getIntOrDefault(context!!, "PREF_UNDO_POINTS", 0)
    }

    /**
     * Each setting is stored under its enum name, with the status enum's name as the value.
     */
    fun saveSetting(context: Context, settingType: SettingType, settingStatus: SettingStatus) {
        PrefDao.putString(context, settingType.name, settingStatus.name)
    }

    fun loadSetting(context: Context, settingType: SettingType): SettingStatus {
        val settingName = PrefDao.getString(context, settingType.name)
        // A missing or empty value reads as ON; a stored name that matches no SettingStatus
        // constant makes valueOf throw.
        return if (settingName == null || settingName.isEmpty()) {
            SettingStatus.ON
        } else SettingStatus.valueOf(settingName)
    }

    fun upSyncUserPurchases(listener: SyncCallback?) {
        val context = SelriVioApplication.getInstance()

        // Blocked until the one-time down-sync has merged server counts, so local values never
        // overwrite the server first.
        if (!PrefDao.getBoolean(context, "PREF_ONE_TIME_USER_PURCHASE_DOWNSYNC_DONE")) {
            return
        }

        //check time here
        val prevUpSyncTime = PrefDao.getLong(context, "PREF_LAST_USER_PURCHASE_UP_SYNC_TIME")
        val cutoff = RemoteConfigHelper.getInt("user_purchase_upsync_time").toLong()

        // The same millisecond cutoff pattern as the puzzle sync, using its own remote config key
        // and timestamp.
        if (prevUpSyncTime > Calendar.getInstance().timeInMillis - cutoff) {
            return
        }

        val collectionRef = FirebaseFirestore.getInstance()
                .collection("user_purchase/")

        val userPurchases = UserDao.pendingPurchases

        if (!userPurchases.isEmpty()) {
            for (purchase in userPurchases) {
                // The pending flag is cleared and saved locally right after set() is issued,
                // without waiting for the write's result.
                purchase.upSyncPending = false
                // The order id serves as the document id, so each push replaces that purchase's
                // whole server document.
                collectionRef.document(purchase.orderId).set(purchase)
                UserDao.insertPurchase(null, purchase)
            }

            // Success is reported only when something was pushed; with nothing pending the
            // listener is not called.
            listener?.success()
        }

        // The timestamp is updated even when nothing was pending, so the next attempt waits for
        // the full cutoff.
        PrefDao.putLong(context, "PREF_LAST_USER_PURCHASE_UP_SYNC_TIME", Calendar.getInstance().timeInMillis)
    }
}
