/*
 * Stores and reads puzzles and the player's per-puzzle results in SQLite, always through the
 * writable database from AppDatabase.getOrCreate(). Each read builds an SQL string, runs rawQuery
 * and walks the cursor inside use, so the cursor is closed even on an early return. Rows are
 * turned into objects by readPuzzle and readUserPuzzleData. Exceptions are passed to ErrorLogger,
 * and the method returns whatever result it had built so far. Writes use CONFLICT_REPLACE and
 * either join a transaction the caller already opened or open their own. Level navigation relies
 * on active 6x6 puzzles of one display level, ordered by creation_time.
 */
package app.data

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import app.media.ErrorLogger
import com.selrivio.puzzle.unblockit.model.Block
import com.selrivio.puzzle.unblockit.model.BoardType
import com.selrivio.puzzle.unblockit.model.DisplayLevel
import com.selrivio.puzzle.unblockit.model.Level
import com.selrivio.puzzle.unblockit.model.Move
import com.selrivio.puzzle.unblockit.model.Puzzle
import com.selrivio.puzzle.unblockit.model.PuzzleCategory
import com.selrivio.puzzle.unblockit.model.PuzzleDisplayData
import com.selrivio.puzzle.unblockit.model.PuzzleStatus
import com.selrivio.puzzle.unblockit.model.UserPuzzleData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Holds no fields and fetches the database on each call, so its methods can be called in any
 * order.
 */
object PuzzleDao {

    /**
     * Maps the row the cursor is on now, so the caller must have moved the cursor to a row first.
     * Five columns are read into the builder.
     */
    private fun readUserPuzzleData(c: Cursor): UserPuzzleData {
        return UserPuzzleData.Builder()
            .id(c.getString(c.getColumnIndex("puzzle_id")))
            .winCount(c.getInt(c.getColumnIndex("win_count")))
            .loseCount(c.getInt(c.getColumnIndex("lose_count")))
            .bestMoveRecord(c.getInt(c.getColumnIndex(
                "best_move_record")))
            .lastModificationTime(c.getLong(c.getColumnIndex(
                "last_modification_time")))
            .build()
    }

    /**
     * Maps the puzzle's difficulty level to its display level, then to the following display
     * level. The result is null when there is no following level, when the next level has no
     * matching puzzles, or when the query fails.
     */
    private fun findFirstPuzzleIdInNextLevel(puzzle: Puzzle): String? {
        val displayLevel = Level.valueOf(puzzle.difficultyLevelId).displayLevel()
        val nextDisplayLevel = displayLevel.nextLevel()
        if (nextDisplayLevel != null) {
            var firstPuzzleId: String? = null
            val sqLiteDatabase = AppDatabase.getOrCreate()!!.writableDatabase
            // The filters and order are the same as in getPuzzleDisplayData, so the id found here
            // is what would be position 1 in the next level. If difficultyLevelIds() gave 3 and 4,
            // the clause would read level IN(3,4).
            val sql = "SELECT puzzle_id" +
                " FROM puzzle" +
                " WHERE status = " + PuzzleStatus.ACTIVE.id() +
                " AND board_type = " + BoardType.SIX_X_SIX.id() +
                " AND category = " + puzzle.categoryId +
                " AND level" +
                " IN(" + TextUtils.join(",", nextDisplayLevel.difficultyLevelIds()) + ")" +
                " ORDER BY creation_time ASC"

            sqLiteDatabase.rawQuery(sql, null)?.use {
                try {
                    // Only the first row is needed, and because of the ascending creation_time
                    // order it is the earliest puzzle created.
                    if (it.count > 0 && it.moveToFirst()) {
                        firstPuzzleId = it.getString(it.getColumnIndex("puzzle_id"))
                    }
                } catch (e: Exception) {
                    val tag = UserDao::class.java.simpleName
                    ErrorLogger.log(tag, e)
                }
            }
            return firstPuzzleId
        }
        return null
    }

    /**
     * Passing a database means the caller owns the transaction, and this call never commits or
     * ends it. Passing null opens a private transaction. Returns false if any step throws, and in
     * the private case that transaction is then rolled back.
     */
    private fun insertPuzzle(sqLiteDatabase: SQLiteDatabase?, puzzle: Puzzle): Boolean {
        var database: SQLiteDatabase? = sqLiteDatabase
        var ownsTransaction = false
        // Without a caller's database, run in an own transaction.
        if (database == null) {
            database = AppDatabase.getOrCreate()!!.writableDatabase
            database.beginTransaction()
            ownsTransaction = true
        }

        var success = true
        try {
            val contentValues = ContentValues()
            contentValues.put("puzzle_id", puzzle.id)
            contentValues.put("puzzle_key", puzzle.key)
            contentValues.put("solution_move_count", puzzle.moveCount)
            contentValues.put("category", puzzle.categoryId)
            // The block and move lists are stored as JSON text, which readPuzzle turns back into
            // lists using BlockListType and MoveListType.
            contentValues.put("blocks", Gson().toJson(puzzle.blocks))
            contentValues.put("solution", Gson().toJson(puzzle.solution))
            contentValues.put("level", puzzle.difficultyLevelId)
            contentValues.put("image_key", puzzle.imageKey)
            contentValues.put("image_url", puzzle.imageUrl)
            contentValues.put("status", puzzle.statusId)
            contentValues.put("board_type", puzzle.boardTypeId)
            contentValues.put("creation_time", puzzle.creationTime)
            contentValues.put("last_modification_time", puzzle.lastModificationTime)

            // A row that clashes with a unique constraint is deleted and this one is inserted in
            // its place, so saving the same puzzle again overwrites it.
            database.insertWithOnConflict(
                "puzzle",
                null,
                contentValues,
                SQLiteDatabase.CONFLICT_REPLACE
            )

            // Only the owner marks the transaction as successful. When this call has joined a
            // caller's transaction, the caller decides whether it commits.
            if (ownsTransaction)
                database.setTransactionSuccessful()

        } catch (e: Exception) {
            success = false
            val tag = PuzzleDao::class.java.simpleName
            ErrorLogger.log(tag, e)
        } finally {
            // Runs in finally, so a transaction this call opened is always ended: it commits if it
            // was marked successful and rolls back otherwise.
            if (ownsTransaction)
                database.endTransaction()
        }
        return success
    }

    /**
     * Counts active puzzles in the category per difficulty level, over every board type. A level
     * with no puzzles gets no map entry rather than a 0, so callers must treat a missing key as
     * zero. If an error happens partway, the map holds the levels read so far.
     */
    fun countActivePuzzlesByLevel(category: PuzzleCategory): MutableMap<Level, Int> {
        val puzzleMap = HashMap<Level, Int>()

        val sqLiteDatabase = AppDatabase.getOrCreate()!!.writableDatabase

        val sql = "SELECT count(puzzle_id) as count, " +
            "level " +
            " FROM puzzle WHERE " +
            "status = " + PuzzleStatus.ACTIVE.id() +
            " AND category = " + category.id() +
            " GROUP BY level"

        sqLiteDatabase.rawQuery(sql, null)?.use {
            try {
                if (it.count > 0 && it.moveToFirst()) {
                    do {
                        // GROUP BY level returns each level at most once, so no map entry is
                        // overwritten.
                        val level = Level.valueOf(
                            it.getInt(it.getColumnIndex("level"))
                        )
                        val count = it.getInt(it.getColumnIndex("count"))

                        puzzleMap[level] = count

                    } while (it.moveToNext())
                }
            } catch (e: Exception) {
                val tag = UserDao::class.java.simpleName
                ErrorLogger.log(tag, e)
            }
        }
        return puzzleMap
    }

    /**
     * The inner join keeps only puzzles that have a user_puzzle_data row with win_count above 0. A
     * puzzle that was played but never won, or never played, is not counted.
     */
    fun countWonPuzzlesByLevel(category: PuzzleCategory): MutableMap<Level, Int> {
        val puzzleMap = HashMap<Level, Int>()

        val sqLiteDatabase = AppDatabase.getOrCreate()!!.writableDatabase
        val sql = "SELECT count(puzzle.puzzle_id) as count, " +
            "puzzle.level " +
            " FROM puzzle as puzzle" +
            " inner join user_puzzle_data as data" +
            " on puzzle.puzzle_id = data." +
            "puzzle_id " +
            " WHERE puzzle.status = " + PuzzleStatus.ACTIVE.id() +
            " AND puzzle.category = " + category.id() +
            " AND data.win_count > 0 " +
            " GROUP BY puzzle.level"

        sqLiteDatabase.rawQuery(sql, null)?.use {
            try {
                if (it.count > 0 && it.moveToFirst()) {
                    do {
                        val level = Level.valueOf(
                            it.getInt(it.getColumnIndex("level"))
                        )
                        val count = it.getInt(it.getColumnIndex("count"))

                        puzzleMap[level] = count

                    } while (it.moveToNext())
                }
            } catch (e: Exception) {
                val tag = UserDao::class.java.simpleName
                ErrorLogger.log(tag, e)
            }
        }
        return puzzleMap
    }

    /**
     * Unlike the other level queries, this one does not filter on status or board type. It takes
     * the earliest-created relax-mode puzzle in LEVEL_1 or LEVEL_2 and returns an empty string
     * when there is none.
     */
    fun findFirstRelaxPuzzleId(): String {
        val sqLiteDatabase = AppDatabase.getOrCreate()!!.writableDatabase
        val displayLevels = listOf(Level.LEVEL_1.id(), Level.LEVEL_2.id())
        val sql = "SELECT * FROM puzzle" +
            " WHERE " +
            "category = " + PuzzleCategory.RELAX_MODE.id() +
            " AND level" +
            " IN(" + TextUtils.join(",", displayLevels) + ")" +
            " ORDER BY creation_time ASC"

        var puzzleId = ""
        sqLiteDatabase.rawQuery(sql, null)?.use {
            try {
                if (it.count > 0 && it.moveToFirst()) {
                    puzzleId = it.getString(
                        it.getColumnIndex("puzzle_id")
                    )
                }
            } catch (e: Exception) {
                val tag = PuzzleDao::class.java.simpleName
                ErrorLogger.log(tag, e)
            }
        }
        return puzzleId
    }

    /**
     * Every matching row is collected, but only the first is returned.
     */
    fun getPuzzle(puzzleId: String): Puzzle {
        val sqLiteDatabase = AppDatabase.getOrCreate()!!.writableDatabase

        val sql = "SELECT * FROM puzzle" +
            " WHERE " +
            "puzzle_id = ?"

        val puzzles = ArrayList<Puzzle>()

        sqLiteDatabase.rawQuery(sql, arrayOf(puzzleId))?.use {
            try {
                if (it.count > 0 && it.moveToFirst()) {
                    do {
                        puzzles.add(readPuzzle(it))
                    } while (it.moveToNext())
                }
            } catch (e: Exception) {
                val tag = PuzzleDao::class.java.simpleName
                ErrorLogger.log(tag, e)
            }
        }
        // The id must exist. With no matching row, or an error before the first row is added, the
        // list is empty and indexing it throws IndexOutOfBoundsException to the caller.
        return puzzles[0]
    }

    /**
     * Finds the puzzle's 1-based position among its display level's active 6x6 puzzles, plus the
     * ids of its neighbours and the level size. Example: with rows A, B, C, asking for B returns
     * (2, C, A, 3). Asking for C returns (3, first id of the next level, B, 3).
     */
    fun getPuzzleDisplayData(puzzle: Puzzle): PuzzleDisplayData {
        val displayLevel = Level.valueOf(puzzle.difficultyLevelId).displayLevel()
        val sqLiteDatabase = AppDatabase.getOrCreate()!!.writableDatabase
        val sql = "SELECT puzzle_id" +
            " FROM puzzle" +
            " WHERE status = " + PuzzleStatus.ACTIVE.id() +
            " AND board_type = " + BoardType.SIX_X_SIX.id() +
            " AND category = " + puzzle.categoryId +
            " AND level" +
            " IN(" + TextUtils.join(",", displayLevel.difficultyLevelIds()) + ")" +
            " ORDER BY creation_time ASC"

        // When there are no rows, these starting values are what the method returns: index 1,
        // previous null and size 1.
        var index = 1
        var previousPuzzleId: String? = null
        var size = 1

        sqLiteDatabase.rawQuery(sql, null)?.use {
            try {
                if (it.count > 0 && it.moveToFirst()) {
                    // The level size is the number of rows in the whole result, not the position
                    // of the puzzle.
                    size = it.count
                    do {
                        val id = it.getString(it.getColumnIndex("puzzle_id"))
                        if (id == puzzle.id) {
                            // The last puzzle of a level links to the first one of the next level.
                            return if (it.isLast) {
                                PuzzleDisplayData(
                                    index,
                                    findFirstPuzzleIdInNextLevel(puzzle),
                                    previousPuzzleId,
                                    size
                                )
                            } else {
                                // Steps one row ahead only to read the next id. The method returns
                                // straight after, so the loop's own moveToNext is never reached.
                                it.moveToNext()
                                val nextPuzzleId =
                                    it.getString(it.getColumnIndex("puzzle_id"))
                                PuzzleDisplayData(index, nextPuzzleId, previousPuzzleId, size)
                            }
                        } else {
                            // Only rows that do not match update this value, so when the match is
                            // found it holds the id of the row just before it.
                            previousPuzzleId = it
                                .getString(it.getColumnIndex("puzzle_id"))
                        }
                        index += 1
                    } while (it.moveToNext())
                }
            } catch (e: Exception) {
                val tag = UserDao::class.java.simpleName
                ErrorLogger.log(tag, e)
            }
        }
        // Reached when the puzzle is not in the list or an error happened. After a full pass,
        // index is the row count plus one and previous is the last id in the level.
        return PuzzleDisplayData(
            index,
            findFirstPuzzleIdInNextLevel(puzzle),
            previousPuzzleId,
            size
        )
    }

    /**
     * Counts results with at least one win, across all categories. There is no join to the puzzle
     * table, so a puzzle's status is not checked. A count query always returns one row, and 0
     * stays only if the query fails.
     */
    fun countWonPuzzles(): Int {
        val sqLiteDatabase = AppDatabase.getOrCreate()!!.writableDatabase

        val sql = "SELECT count(puzzle_id) as count" +
            " FROM user_puzzle_data" +
            " WHERE win_count > 0"

        var count = 0
        sqLiteDatabase.rawQuery(sql, null)?.use {
            try {
                if (it.count > 0 && it.moveToFirst()) {
                    count = it.getInt(it.getColumnIndex("count"))
                }
            } catch (e: Exception) {
                val tag = UserDao::class.java.simpleName
                ErrorLogger.log(tag, e)
            }
        }
        return count
    }

    /**
     * Uses the same filters and ordering as getPuzzleDisplayData. For a given category and level,
     * the element at list position i is the puzzle that method reports at index i+1.
     */
    fun getPuzzlesByLevel(displayLevel: DisplayLevel, category: PuzzleCategory): ArrayList<Puzzle> {
        val sqLiteDatabase = AppDatabase.getOrCreate()!!.writableDatabase

        val sql = "SELECT * FROM puzzle" +
            " WHERE " +
            "status = " + PuzzleStatus.ACTIVE.id() +
            " AND board_type = " + BoardType.SIX_X_SIX.id() +
            " AND category = " + category.id() +
            " AND level" +
            " IN(" + TextUtils.join(",", displayLevel.difficultyLevelIds()) + ")" +
            " ORDER BY creation_time ASC"

        val puzzles = ArrayList<Puzzle>()

        sqLiteDatabase.rawQuery(sql, null)?.use {
            try {
                if (it.count > 0 && it.moveToFirst()) {
                    do {
                        val puzzle = readPuzzle(it)
                        puzzles.add(puzzle)
                    } while (it.moveToNext())
                }
            } catch (e: Exception) {
                val tag = PuzzleDao::class.java.simpleName
                ErrorLogger.log(tag, e)
            }
        }

        return puzzles
    }

    /**
     * Counts active 6x6 puzzles in every category by fetching their ids and reading the cursor's
     * count. The ORDER BY does not change the count, and a null cursor gives 0.
     */
    fun countSixBySixPuzzles(): Int {
        val sqLiteDatabase = AppDatabase.getOrCreate()!!.writableDatabase

        val sql = "SELECT puzzle_id" +
            " FROM puzzle" +
            " WHERE status = " + PuzzleStatus.ACTIVE.id() +
            " AND board_type = " + BoardType.SIX_X_SIX.id() +
            " ORDER BY creation_time ASC"

        val cursor = sqLiteDatabase.rawQuery(sql, null)
        return cursor?.use { it.count } ?: 0
    }

    /**
     * Returns user puzzle data corresponding to puzzle.
     *
     * @param puzzleId Puzzle identifier.
     * @return User puzzle data.
     */
    fun getUserPuzzleData(puzzleId: String): UserPuzzleData {
        val sqLiteDatabase = AppDatabase.getOrCreate()!!.writableDatabase
        val sql = "select * from user_puzzle_data where puzzle_id = ?"
        // The default when there is no stored row: a builder result with only the id set, which
        // callers get for puzzles never played.
        var userPuzzleData = UserPuzzleData.Builder().id(puzzleId).build()
        sqLiteDatabase.rawQuery(sql, arrayOf(puzzleId))?.use {
            try {
                if (it.count > 0 && it.moveToFirst()) {
                    userPuzzleData = readUserPuzzleData(it)
                }
            } catch (e: Exception) {
                val tag = UserDao::class.java.simpleName
                ErrorLogger.log(tag, e)
            }
        }
        return userPuzzleData
    }

    /**
     * Returns user puzzle data corresponding to list of puzzle ids.
     *
     * @param puzzleIds List of puzzle ids.
     * @return Map of puzzle id to user puzzle data.
     */
    fun getUserPuzzleDataMap(puzzleIds: ArrayList<String>): HashMap<String, UserPuzzleData> {
        val sqLiteDatabase = AppDatabase.getOrCreate()!!.writableDatabase
        // sqlEscapeString puts each id in single quotes, so the ids a and b become the list
        // 'a','b'.
        val puzzleIdsString = puzzleIds.joinToString(",") { DatabaseUtils.sqlEscapeString(it) }
        val sql = "select * from user_puzzle_data where" +
            " puzzle_id in ($puzzleIdsString)"
        val userPuzzles = HashMap<String, UserPuzzleData>()
        // Ids that have no stored row are missing from the returned map.
        sqLiteDatabase.rawQuery(sql, null)?.use {
            try {
                if (it.count > 0 && it.moveToFirst()) {
                    do {
                        val userPuzzleData = readUserPuzzleData(it)
                        // The key comes from the row's puzzle_id column, which readUserPuzzleData
                        // copies into id.
                        userPuzzles[userPuzzleData.id!!] = userPuzzleData
                    } while (it.moveToNext())
                }
            } catch (e: Exception) {
                val tag = UserDao::class.java.simpleName
                ErrorLogger.log(tag, e)
            }
        }
        return userPuzzles
    }

    /**
     * Insert or update user puzzle data in database. If user puzzle data is already available in database,
     *  it will be updated. Otherwise, it will be inserted.
     *
     * @param sqLiteDatabase Database.
     * @param puzzleData User puzzle data.
     */
    fun insertUserPuzzleData(sqLiteDatabase: SQLiteDatabase?, puzzleData: UserPuzzleData): Boolean {
        // Follows the same transaction rules as insertPuzzle: it joins a caller's transaction or
        // owns a private one and commits it only when it succeeds.
        var database: SQLiteDatabase? = sqLiteDatabase
        var ownsTransaction = false
        if (database == null) {
            database = AppDatabase.getOrCreate()!!.writableDatabase
            database.beginTransaction()
            ownsTransaction = true
        }

        var success = true
        try {
            val contentValues = ContentValues()
            contentValues.put("puzzle_id", puzzleData.id)
            contentValues.put("win_count", puzzleData.winCount)
            contentValues.put("lose_count", puzzleData.loseCount)
            contentValues.put(
                "best_move_record",
                puzzleData.bestMoveRecord
            )
            // The boolean is stored as an integer, 1 for true and 0 for false.
            contentValues.put(
                "upsync_pending",
                if (puzzleData.upSyncPending) 1 else 0
            )
            contentValues.put(
                "last_modification_time",
                puzzleData.lastModificationTime
            )
            // Because of CONFLICT_REPLACE, saving new results for a puzzle that already has a row
            // replaces the whole row, so every column must be filled again here.
            database.insertWithOnConflict(
                "user_puzzle_data", null, contentValues,
                SQLiteDatabase.CONFLICT_REPLACE
            )

            if (ownsTransaction)
                database.setTransactionSuccessful()

        } catch (e: Exception) {
            success = false
            val tag = PuzzleDao::class.java.simpleName
            ErrorLogger.log(tag, e)
        } finally {
            if (ownsTransaction)
                database.endTransaction()
        }
        return success
    }

    /**
     * Expects a cursor with every puzzle column, which the SELECT * queries provide. It reads the
     * row the cursor is currently on.
     */
    private fun readPuzzle(c: Cursor): Puzzle {
        val puzzle = Puzzle()
        puzzle.id = c.getString(c.getColumnIndex("puzzle_id"))
        puzzle.key = c.getString(c.getColumnIndex("puzzle_key"))
        puzzle.moveCount = c.getInt(c.getColumnIndex("solution_move_count"))
        puzzle.categoryId = c.getInt(c.getColumnIndex("category"))
        // Gson cannot learn the element type from a plain List, so the TypeToken subclass supplies
        // List<Block> for decoding.
        puzzle.blocks = Gson().fromJson(
            c.getString(
                c.getColumnIndex(
                    "blocks"
                )
            ), BlockListType().type
        )
        puzzle.solution = Gson().fromJson(
            c.getString(
                c.getColumnIndex(
                    "solution"
                )
            ), MoveListType().type
        )
        puzzle.difficultyLevelId =
            c.getInt(c.getColumnIndex("level"))
        puzzle.imageKey = c.getString(c.getColumnIndex("image_key"))
        puzzle.imageUrl = c.getString(c.getColumnIndex("image_url"))
        puzzle.statusId = c.getInt(c.getColumnIndex("status"))
        puzzle.boardTypeId = c.getInt(c.getColumnIndex("board_type"))
        puzzle.creationTime = c.getLong(c.getColumnIndex("creation_time"))
        puzzle.lastModificationTime = c.getLong(
            c.getColumnIndex(
                "last_modification_time"
            )
        )
        return puzzle
    }

    /**
     * Wraps the batch in one transaction. Each insertPuzzle call joins it, so none of them commits
     * on its own. The first failure stops the loop and leaves the transaction unmarked, and
     * endTransaction then rolls back every earlier insert in the batch. An empty list commits with
     * nothing written. Failures are only logged; nothing is returned to the caller.
     */
    fun insertPuzzles(puzzles: List<Puzzle>) {
        val sqLiteDatabase = AppDatabase.getOrCreate()!!.writableDatabase
        sqLiteDatabase.beginTransaction()
        try {
            var success = true
            for (puzzle in puzzles) {
                val result = insertPuzzle(sqLiteDatabase, puzzle)
                if (!result) {
                    success = false
                    break
                }
            }
            if (success)
                sqLiteDatabase.setTransactionSuccessful()

        } catch (e: Exception) {
            val tag = PuzzleDao::class.java.simpleName
            ErrorLogger.log(tag, e)
        } finally {
            sqLiteDatabase.endTransaction()
        }
    }

    /**
     * Returns the newest last_modification_time, either for the timer category or for the relax
     * and challenge categories together. Returns 0 when there are no rows or the read fails.
     */
    fun getLatestModificationTime(timerMode: Boolean): Long {
        var lastModificationTime: Long = 0
        val sqLiteDatabase = AppDatabase.getOrCreate()!!.writableDatabase
        val sql = if (timerMode) {
            "select last_modification_time from puzzle" +
                " where category = ${PuzzleCategory.TIMER_MODE.id()} order by last_modification_time desc"
        } else {
            "select last_modification_time from puzzle" +
                " where category in (${PuzzleCategory.RELAX_MODE.id()},${PuzzleCategory.CHALLANGE_MODE.id()}) order by last_modification_time desc"
        }
        // This cursor is not wrapped in use, so the finally block below is what closes it.
        val c = sqLiteDatabase.rawQuery(sql, null)
        try {
            // The descending order makes the first row the largest value, so only that row is
            // read.
            if (c != null && c.moveToFirst()) {
                lastModificationTime =
                    c.getLong(c.getColumnIndex("last_modification_time"))
            }

        } catch (e: Exception) {
            val tag = PuzzleDao::class.java.simpleName
            ErrorLogger.log(tag, e)

        } finally {
            c.close()
        }

        return lastModificationTime
    }

    /**
     * An empty subclass that keeps the generic List<Block> type at runtime for Gson.
     */
    class BlockListType : TypeToken<List<Block>>()

    /**
     * Does the same for List<Move>, which readPuzzle uses to decode the solution column.
     */
    class MoveListType : TypeToken<List<Move>>()

}
