/*
 * Opens the app's SQLite database through SQLiteOpenHelper. When the file is first created, it
 * builds the purchase table from UserDao's SQL, plus a puzzle table and a per-puzzle user result
 * table. getOrCreate lazily makes one shared instance from the application context, and UserDao
 * takes its connections from it.
 */
package app.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.selrivio.puzzle.unblockit.SelriVioApplication

class AppDatabase(context: Context) :
    SQLiteOpenHelper(
        context,
        DB_NAME,
        null,
        DB_VERSION
    ) {

    override fun getWritableDatabase(): SQLiteDatabase {
        return super.getWritableDatabase()
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(UserDao.createTableSql)
        // Both puzzle tables declare puzzle_id UNIQUE with ON CONFLICT REPLACE, so inserting an
        // existing puzzle_id replaces that row instead of failing.
        db.execSQL(
            "CREATE TABLE puzzle(puzzle_auto_id INTEGER PRIMARY KEY AUTOINCREMENT,puzzle_id TEXT, puzzle_key TEXT, solution_move_count INTEGER, category INTEGER, blocks TEXT, solution TEXT, level INTEGER, image_key TEXT, image_url TEXT, status INTEGER, board_type INTEGER, creation_time INTEGER, last_modification_time INTEGER, UNIQUE (puzzle_id) ON CONFLICT REPLACE);"
        )
        db.execSQL(
            "CREATE TABLE user_puzzle_data(puzzle_auto_id INTEGER PRIMARY KEY AUTOINCREMENT,puzzle_id TEXT, win_count INTEGER, lose_count INTEGER, best_move_record INTEGER, upsync_pending INTEGER, last_modification_time INTEGER, UNIQUE (puzzle_id) ON CONFLICT REPLACE);"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        private const val DB_NAME = "alignitunblockitdb"
        private const val DB_VERSION = 1

        @Volatile
        private var instance: AppDatabase? = null

        fun getOrCreate(): AppDatabase? {
            if (instance == null) {
                synchronized(
                    AppDatabase::class.java
                ) {
                    if (instance == null) {
                        instance = AppDatabase(
                            SelriVioApplication.getInstance()
                        )
                    }
                }
            }
            return instance
        }
    }
}
