/*
 * Keeps in-app purchase records in the user_purchase table and answers ownership questions from
 * it. Read paths take the shared AppDatabase's writable connection, walk a cursor, map rows with
 * readPurchase, log exceptions through ErrorLogger and close the cursor in finally. When nothing
 * matches, they return an empty list, null, false or 0. Writes go through insertPurchase, which
 * relies on the table's UNIQUE SKU column with ON CONFLICT REPLACE to keep one row per SKU.
 */
package app.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import app.billing.SubscriptionSkus
import app.media.ErrorLogger
import com.selrivio.puzzle.unblockit.model.UserPurchase

object UserDao {
    /**
     * The same column names are spelled out literally in createTableSql, so a rename here needs
     * the same change there; otherwise readPurchase and the queries will not find the column.
     */
    private const val TABLE_NAME = "user_purchase"
    private const val COLUMN_AUTO_ID = "purchase_auto_id"
    private const val COLUMN_SKU_ID = "purchase_sku_id"
    private const val COLUMN_ORDER_ID = "purchase_order_id"
    private const val COLUMN_USER_ID = "purchase_user_id"
    private const val COLUMN_TOKEN = "purchase_token"
    private const val COLUMN_TIME = "purchase_time"
    private const val COLUMN_STATE = "purchase_state"
    private const val COLUMN_ACKNOWLEDGED = "purchase_is_acknowledged"
    private const val COLUMN_AUTO_RENEWING = "purchase_is_auto_renewing"
    private const val COLUMN_PRODUCT_UNIT = "purchase_product_unit"
    private const val COLUMN_UP_SYNC_PENDING = "purchase_up_sync_pending"

    /**
     * Maps the cursor's current row to a UserPurchase without moving the cursor. Columns are
     * looked up by name, and getColumnIndex gives -1 for a column the query did not select, so
     * callers pass cursors from SELECT *. Flag columns become true only when they hold exactly 1;
     * any other stored value gives false.
     */
    private fun readPurchase(cursor: Cursor): UserPurchase {
        val skuId = cursor.getString(
            cursor.getColumnIndex(
                COLUMN_SKU_ID
            )
        )
        val orderId = cursor.getString(
            cursor.getColumnIndex(
                COLUMN_ORDER_ID
            )
        )
        val userId = cursor.getString(
            cursor
                .getColumnIndex(COLUMN_USER_ID)
        )
        val purchaseToken = cursor.getString(
            cursor
                .getColumnIndex(COLUMN_TOKEN)
        )
        val purchaseTime = cursor.getLong(
            cursor
                .getColumnIndex(COLUMN_TIME)
        )
        val purchaseState = cursor.getInt(
            cursor
                .getColumnIndex(COLUMN_STATE)
        )
        val isAcknowledged = cursor.getInt(
            cursor
                .getColumnIndex(COLUMN_ACKNOWLEDGED)
        ) == 1
        val isAutoRenewing = cursor.getInt(
            cursor
                .getColumnIndex(COLUMN_AUTO_RENEWING)
        ) == 1
        val productUnit =
            cursor.getLong(cursor.getColumnIndex(COLUMN_PRODUCT_UNIT))
        val isUpSyncPending = cursor.getInt(
            cursor
                .getColumnIndex(COLUMN_UP_SYNC_PENDING)
        ) == 1
        return UserPurchase(
            skuId,
            orderId,
            userId,
            purchaseToken,
            purchaseTime,
            purchaseState,
            isAcknowledged,
            isAutoRenewing,
            productUnit,
            isUpSyncPending
        )
    }

    /**
     * Returns all rows, newest purchase_time first, or an empty list for an empty table. If
     * reading a row throws, the error is logged and the rows collected before it are still
     * returned.
     */
    fun getAllPurchases(): List<UserPurchase> {
        val appDatabase = AppDatabase.getOrCreate()
        val database = appDatabase!!.writableDatabase
        val cursor = database.rawQuery(
            "SELECT * FROM " + TABLE_NAME + " ORDER BY " + COLUMN_TIME + " DESC",
            null
        )
        val purchases: MutableList<UserPurchase> =
            ArrayList()
        if (cursor != null) {
            try {
                if (cursor.count > 0) {
                    //move to first row
                    if (cursor.moveToFirst()) {
                        do {
                            purchases.add(readPurchase(cursor))
                        } while (cursor.moveToNext())
                    }
                }
            } catch (exception: Exception) {
                ErrorLogger.log(
                    UserDao::class.java.simpleName,
                    exception
                )
            } finally {
                cursor.close()
            }
        }
        return purchases
    }

    /**
     * Run by AppDatabase.onCreate. The column defaults of 0 for product units and 1 for the
     * up-sync flag apply only to inserts that omit those columns, which insertPurchase never does.
     * UNIQUE (purchase_sku_id) ON CONFLICT REPLACE leaves at most one row per SKU, so a later
     * insert of the same SKU replaces the earlier row.
     */
    val createTableSql: String =
        "CREATE TABLE " +
                "user_purchase" +
                "(" +
                "purchase_auto_id" +
                " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "purchase_sku_id" +
                " TEXT, " +
                "purchase_order_id" +
                " TEXT, " +
                "purchase_user_id" +
                " TEXT, " +
                "purchase_token" +
                " TEXT, " +
                "purchase_time" +
                " BIGINT, " +
                "purchase_state" +
                " INTEGER, " +
                "purchase_is_acknowledged" +
                " INTEGER, " +
                "purchase_is_auto_renewing" +
                " INTEGER, " +
                "purchase_product_unit" +
                " INTEGER DEFAULT 0, " +
                "purchase_up_sync_pending" +
                " INTEGER DEFAULT 1, " +
                "UNIQUE (" +
                "purchase_sku_id" +
                ") ON CONFLICT REPLACE" +
                ");"
    /**
     * Returns the oldest row by purchase_time whose SKU is in SubscriptionSkus.skuList, whose
     * product units exceed 0 and whose state is 1 or 2. It returns null when no row matches or the
     * query fails. TextUtils.join builds the quoted IN list, so a list of a and b becomes IN
     * ('a','b').
     */
    val activePurchase: UserPurchase?
        get() {
            val appDatabase = AppDatabase.getOrCreate()
            val database = appDatabase!!.writableDatabase
            val cursor = database.rawQuery(
                "SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_SKU_ID
                        + " IN ('" + TextUtils.join(
                    "','",
                    SubscriptionSkus.skuList
                )
                        + "') AND " + COLUMN_PRODUCT_UNIT + " > 0 AND "
                        + COLUMN_STATE + " in (1,2) ORDER BY "
                        + COLUMN_TIME + " ASC",
                null
            )
            if (cursor != null) {
                try {
                    if (cursor.count > 0) {
                        if (cursor.moveToFirst()) {
                            // Returning inside try still runs finally, so the cursor is closed
                            // before the purchase reaches the caller.
                            return readPurchase(cursor)
                        }
                    }
                } catch (exception: Exception) {
                    ErrorLogger.log(
                        UserDao::class.java.simpleName,
                        exception
                    )
                } finally {
                    cursor.close()
                }
            }
            return null
        }
    /**
     * Lists rows whose up-sync flag is 1, newest first. insertPurchase writes that flag from
     * purchase.upSyncPending, so re-inserting the same SKU with the flag false replaces the row
     * and drops the purchase from this list.
     */
    val pendingPurchases: List<UserPurchase>
        get() {
            val appDatabase = AppDatabase.getOrCreate()
            val database = appDatabase!!.writableDatabase
            val cursor = database.rawQuery(
                "SELECT * FROM " + TABLE_NAME + " WHERE "
                        + COLUMN_UP_SYNC_PENDING + " == 1" + " ORDER BY "
                        + COLUMN_TIME + " DESC", null
            )
            val purchases: MutableList<UserPurchase> =
                ArrayList()
            if (cursor != null) {
                try {
                    if (cursor.count > 0) {
                        //move to first row
                        if (cursor.moveToFirst()) {
                            do {
                                purchases.add(readPurchase(cursor))
                            } while (cursor.moveToNext())
                        }
                    }
                } catch (exception: Exception) {
                    ErrorLogger.log(
                        UserDao::class.java.simpleName,
                        exception
                    )
                } finally {
                    cursor.close()
                }
            }
            return purchases
        }

    /**
     * The order id is bound through the ? placeholder rather than joined into the SQL. There is no
     * ORDER BY, so if several rows share the order id, only whichever row SQLite returns first is
     * read.
     */
    fun getPurchaseByOrderId(orderId: String): UserPurchase? {
        val appDatabase = AppDatabase.getOrCreate()
        val database = appDatabase!!.writableDatabase
        val cursor = database.rawQuery(
            "SELECT * FROM "
                    + TABLE_NAME + " WHERE " + COLUMN_ORDER_ID
                    + " = ?", arrayOf(orderId)
        )
        if (cursor != null) {
            try {
                if (cursor.count > 0) {
                    if (cursor.moveToFirst()) {
                        return readPurchase(cursor)
                    }
                }
            } catch (exception: Exception) {
                ErrorLogger.log(
                    UserDao::class.java.simpleName,
                    exception
                )
            } finally {
                cursor.close()
            }
        }
        return null
    }

    /**
     * When db is null, it opens the shared connection and runs the insert in its own transaction.
     * When the caller passes a db, it only inserts and leaves any transaction to that caller.
     * Returns true when no exception is thrown, and false after logging one.
     */
    fun insertPurchase(db: SQLiteDatabase?, purchase: UserPurchase): Boolean {
        val hasTransaction: Boolean
        val database: SQLiteDatabase
        if (db == null) {
            val appDatabase = AppDatabase.getOrCreate()
            database = appDatabase!!.writableDatabase
            hasTransaction = true
            database.beginTransaction()
        } else {
            hasTransaction = false
            database = db
        }
        try {
            val values = ContentValues()
            values.put(
                COLUMN_SKU_ID,
                purchase.skuId
            )
            values.put(
                COLUMN_ORDER_ID,
                purchase.orderId
            )
            values.put(
                COLUMN_USER_ID,
                purchase.userId
            )
            values.put(
                COLUMN_TOKEN,
                purchase.purchaseToken
            )
            values.put(
                COLUMN_TIME,
                purchase.purchaseTime
            )
            // Booleans are stored as 1 or 0, the values readPurchase compares against when turning
            // them back into flags.
            values.put(
                COLUMN_AUTO_RENEWING,
                if (purchase.autoRenewing) 1 else 0
            )
            values.put(
                COLUMN_STATE,
                purchase.purchaseState
            )
            values.put(
                COLUMN_ACKNOWLEDGED,
                if (purchase.isAcknowledged) 1 else 0
            )
            values.put(
                COLUMN_PRODUCT_UNIT,
                purchase.productUnit
            )
            values.put(
                COLUMN_UP_SYNC_PENDING,
                if (purchase.upSyncPending) 1 else 0
            )
            // With CONFLICT_REPLACE and the UNIQUE SKU column, an existing row for the same SKU is
            // deleted and this one is inserted, so the row also gets a new purchase_auto_id.
            database.insertWithOnConflict(
                TABLE_NAME,
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            )
            // Marking the transaction successful before endTransaction is what commits it. An
            // exception skips this line, so endTransaction in finally rolls the insert back.
            if (hasTransaction) {
                database.setTransactionSuccessful()
            }
            return true
        } catch (exception: Exception) {
            ErrorLogger.log(
                UserDao::class.java.simpleName,
                exception
            )
        } finally {
            if (hasTransaction) {
                database.endTransaction()
            }
        }
        return false
    }

    /**
     * True only when a row for skuId has state 1 and an acknowledged flag of 1. Only the row count
     * matters, so just purchase_auto_id is selected. A null cursor or an exception gives false,
     * and the cursor is closed in finally even after the return.
     */
    fun hasPurchase(skuId: String): Boolean {
        val appDatabase = AppDatabase.getOrCreate()
        val database = appDatabase!!.writableDatabase
        val cursor = database.rawQuery(
            ("select " + COLUMN_AUTO_ID + " from " + TABLE_NAME
                    + " where " + COLUMN_SKU_ID + " = ?"
                    + " and " + COLUMN_STATE + " = 1 and "
                    + COLUMN_ACKNOWLEDGED + " = 1"), arrayOf(skuId)
        ) ?: return false
        try {
            return cursor.count > 0
        } catch (exception: Exception) {
            ErrorLogger.log(
                UserDao::class.java.simpleName,
                exception
            )
        } finally {
            cursor.close()
        }
        return false
    }

    /**
     * Checks the fixed SKU remove_ads and, unlike hasPurchase, accepts state 1 or 2 and ignores
     * acknowledgement.
     */
    fun hasRemoveAds(): Boolean {
        val appDatabase = AppDatabase.getOrCreate()
        val database = appDatabase!!.writableDatabase
        val cursor = database.rawQuery(
            ("SELECT " + COLUMN_AUTO_ID + " FROM "
                    + TABLE_NAME + " WHERE " + COLUMN_SKU_ID
                    + " = 'remove_ads' AND " + COLUMN_STATE + " in (1,2)"), null
        ) ?: return false
        try {
            return cursor.count > 0
        } catch (exception: Exception) {
            ErrorLogger.log(
                UserDao::class.java.simpleName,
                exception
            )
        } finally {
            cursor.close()
        }
        return false
    }

    /**
     * Sums purchase_product_unit over the same rows activePurchase filters on: subscription SKUs
     * with units above 0 and state 1 or 2. With one row per SKU, two matching SKUs holding 3 and
     * 12 units give 15. No match gives 0. If reading a row throws, the error is logged and the sum
     * so far is returned. Units are read here with getInt, while readPurchase reads them as Long.
     */
    val totalProductUnits: Int
        get() {
            val appDatabase = AppDatabase.getOrCreate()
            val database = appDatabase!!.writableDatabase
            val cursor = database.rawQuery(
                "select * from " + TABLE_NAME + " where "
                        + COLUMN_SKU_ID + " IN ('" + TextUtils.join(
                    "','",
                    SubscriptionSkus.skuList
                )
                        + "') AND " + COLUMN_PRODUCT_UNIT + " > 0 AND "
                        + COLUMN_STATE + " in (1,2)",
                null
            )
            var count = 0
            if (cursor != null) {
                try {
                    if (cursor.count > 0) {
                        if (cursor.moveToFirst()) {
                            do {
                                count += cursor
                                    .getInt(cursor.getColumnIndex(COLUMN_PRODUCT_UNIT))
                            } while (cursor.moveToNext())
                        }
                    }
                } catch (exception: Exception) {
                    ErrorLogger.log(
                        UserDao::class.java.simpleName,
                        exception
                    )
                } finally {
                    cursor.close()
                }
            }
            return count
        }
}
