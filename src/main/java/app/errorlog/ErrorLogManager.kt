/*
 * Stores error-log strings in a local SQLite table, deletes them by id, and reads them back as one
 * batch. Every database step runs inside `synchronized` on the same interned "error_table" string
 * literal, so inserts, trims, deletes and reads never overlap. Each operation opens the shared
 * helper's database and closes it again before leaving the lock. Deletes run on an IO-dispatcher
 * scope and report through a callback, while insert and select are suspend functions. Each insert
 * first trims the table, which keeps at most 100 rows.
 */
package app.errorlog

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.callback.DeleteResultCallback
import app.common.CommonUtils
import app.common.Logger
import com.skt.tid.common.data.ConvertData
import com.skt.tid.common.data.ErrorList
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * 에러 로그 DB 삽입, 삭제, 조회 담당 클래스
 *
 * */
class ErrorLogManager(private val context: Context) {
    /**
     * Delete coroutines run on IO threads, so `DeleteResultCallback.onResult` is also called off
     * the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val dbName = "SSOErrorDB"
    private val dbVersion = 1
    /**
     * Used as the OFFSET in `trimOldRows`: 99 rows survive the trim, so with the next insert the
     * table holds at most 100.
     */
    private val maxRows = 99
    /**
     * Kept as a String because `SQLiteDatabase.query` takes its LIMIT argument as text.
     */
    private val queryLimit = "100"

    private val createTableSql =
        "CREATE TABLE IF NOT EXISTS error_table (" +
                "_id INTEGER PRIMARY KEY," +
                "error_text TEXT, create_date VARCHAR(30))"

    private val dropTableSql = "DROP TABLE IF EXISTS error_table"

    private val dbHelper = ErrorDbHelper(context)

    /*
     * 에러 로그 삭제 (Coroutines)
     *
     * */
    fun deleteErrorLogById(_id: Int, callback: DeleteResultCallback) {
        // An id of -1 reports -1 without touching the database.
        scope.launch {
            val resultCode = withContext(Dispatchers.IO) {
                if (_id != -1) deleteRow(_id)
                else -1
            }
            callback.onResult(resultCode)
        }
    }

    internal fun deleteRow(_id: Int): Int {
        try {
            // The value of the synchronized block is returned from inside the try, so the final
            // `return 0` is reached only after an exception.
            return synchronized("error_table") {
                var deletedRows: Int
                val database = dbHelper.writableDatabase
                val idVal = _id.toString()
                deletedRows = database?.delete(
                        "error_table",
                        "_id=?",
                        arrayOf(idVal)
                      ) ?: -1

                database?.close()
                Logger.instance.error(Logger.instance.tagPrefix, "deletedRows:$deletedRows, _id:$_id")
                deletedRows
            }
        } catch (e: Exception) {
            Logger.instance.info(Logger.instance.tagPrefix, e.message)
        }
        return 0
    }

    /*
     * 에러 로그 리스트 삭제 (Coroutines)
     *
     * */
    fun deleteErrorLogsByList(ids: String, callback: DeleteResultCallback) {
        scope.launch {
            val resultCode = withContext(Dispatchers.IO) {
                if (ids.isNotEmpty()) deleteRows(ids)
                else -1
            }
            callback.onResult(resultCode)
        }
    }

    internal fun deleteRows(_ids: String): Int {
        synchronized("error_table") {
            try {
                val database = dbHelper.writableDatabase
                // 쉼표로 구분된 id 목록을 바인딩 인자로 전달
                val idArgs = _ids.split(",").map { it.trim() }.toTypedArray()
                val placeholders = idArgs.joinToString(",") { "?" }
                val cursor: Cursor = database.rawQuery(
                    "DELETE FROM error_table WHERE _id IN ($placeholders)",
                    idArgs
                )
                // `rawQuery` compiles the statement but only runs it when the cursor is stepped,
                // so this empty loop is what performs the DELETE.
                while (cursor.moveToNext()) { }
                cursor.close()

                database.close()
            } catch (e: Exception) {
                Logger.instance.info(Logger.instance.tagPrefix, e.message)
                return 0
            }
        }
        // Returns 1 whether or not rows matched; 0 when the delete failed.
        return 1
    }

    /*
     * 에러 로그 테이블 삭제
     *
     * */
    fun dropTable() {
        // After the drop, the next `insertRow` recreates the table through `trimOldRows`, while a
        // select made before that fails inside its try and yields null.
        try {
            synchronized("error_table") {
                val database = dbHelper.writableDatabase
                database.execSQL(dropTableSql)
                database.close()
            }
        } catch (e: Exception) {
            Logger.instance.info(Logger.instance.tagPrefix, e.message)
        }
    }

    /*
     * 에러 로그 삽입 (Coroutines)
     *
     * */
    suspend fun insertErrorLog(errorMsg: String): Int {
        return coroutineScope {
            // `async` inherits the caller's context, so the caller's dispatcher decides which
            // thread does the database work.
            var deferred = async {
                insertRow(errorMsg)
            }
            deferred.await()
        }
    }

    internal fun insertRow(err_msg: String): Int {
        // The trim runs even when the message is empty and nothing is inserted.
        trimOldRows()
        if (err_msg.isNotEmpty()) {
            return try {
                synchronized("error_table") { // Lock
                    // `create_date` is stored as text such as "2000-01-31 13:05:09.123", which
                    // fits the VARCHAR(30) column.
                    val currentTimestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Date())
                    val database = dbHelper.writableDatabase

                    val values = ContentValues().apply {
                        put("error_text", err_msg)
                        put("create_date", currentTimestamp)
                    }
                    val rowId = database?.insert("error_table", null, values)
                    Logger.instance.error(Logger.instance.tagPrefix, "insertedRow:$rowId")

                    database?.close()
                    // `insert` returns the new row id, or -1 if the insert failed. A null database
                    // gives 0.
                    rowId?.toInt() ?: 0
                }
            } catch (e: Exception) {
                Logger.instance.info(Logger.instance.tagPrefix, e.message)
                0
            }
        }
        return 0
    }

    /*
     * 최근 maxRows 건만 남기고 오래된 에러 로그 삭제
     *
     * */
    private fun trimOldRows() {
        synchronized("error_table") {
            try {
                val database = dbHelper.writableDatabase
                // Creating the table here lets inserts succeed after `dropTable`.
                database.execSQL(createTableSql)
                // The subquery skips the 99 newest ids and takes the next one. With ids 1..150 it
                // returns 51, so rows 1..51 are deleted and 52..150 remain. With 99 or fewer rows
                // it yields NULL, `_id <= NULL` matches nothing, and no row is deleted.
                database.rawQuery(
                    "DELETE FROM error_table WHERE _id <= (" +
                    "SELECT _id FROM (select * from error_table order by _id DESC limit $maxRows, 1) A" +
                    ")", null
                ).run {
                    while(moveToNext()) {}
                    close()
                }

                database.close()

            } catch (e: Exception) {
                Logger.instance.info(Logger.instance.tagPrefix, e.message)
            }
        }
    }

    /*
     * 에러 로그 테이블에 레코드 조회 (Coroutines)
     *
     * */
    suspend fun selectErrorLog(): ConvertData? {
        // Like the insert, this runs in the caller's coroutine context.
        return coroutineScope {
            var deferred = async {
                queryRows()
            }
            deferred.await()
        }
    }

    private fun queryRows(): ConvertData? {
        val ids = ArrayList<Int>()
        val errorList = ArrayList<ErrorList>()
        var convertData: ConvertData? = null

        try {
            // The `?: return null` inside the lock returns from `queryRows` itself and skips the
            // rest.
            return synchronized("error_table") {
                val database = dbHelper.readableDatabase
                val cols = arrayOf<String>("_id", "error_text")
                // Rows come back oldest first, ordered by `_id` ascending, and at most 100 of
                // them.
                val cursor: Cursor = database?.query(
                        "error_table",
                        cols, null, null,
                             null, null, "_id", queryLimit
                ) ?: return null

                while (cursor.moveToNext()) {
                    val _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
                    val errorString = cursor.getString(cursor.getColumnIndexOrThrow("error_text"))

                    val dataClass = CommonUtils.fromJson(errorString)
                    // Every id is collected, but only rows whose JSON parses reach `errorList`, so
                    // the two lists can differ in length.
                    ids.add(_id)

                    dataClass?.let {
                        errorList.add(dataClass)
                    }
                }
                cursor.close()

                // Builds a result only if at least one row parsed; otherwise the method returns
                // null.
                if (ids.size > 0 && errorList.size > 0) {
                    convertData = ConvertData(
                            ids, errorList,
                            CommonUtils.getLocalIpAddress(),
                            CommonUtils.getCurrentTimestamp()
                    )
                }
                database.close()
                convertData
            }
        } catch (e: Exception) {
            Logger.instance.info(Logger.instance.tagPrefix, e.message)
        }
        return convertData
    }


    /**
     * Inner class so it can read the outer `dbName`, `dbVersion` and SQL strings.
     */
    private inner class ErrorDbHelper(context: Context) :
        SQLiteOpenHelper(context, dbName, null, dbVersion) {

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(createTableSql)
            Logger.instance.error(Logger.instance.tagPrefix, "Create Table completed")
        }

        /**
         * Any version change drops the table and recreates it empty, discarding stored logs.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL(dropTableSql)
            onCreate(db)
        }
    }

}
