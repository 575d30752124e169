/*
 * Stores recently used contracts in a SQLite table of symbol, conidex and date columns, on top of
 * RecentHelper. onCreate builds the table and then hands off to the base class. onUpgrade keeps
 * the data by reading one row per conidex, dropping and rebuilding the table, and inserting those
 * rows again. recordExists matches on conidex alone, and readRecord reads columns by position, so
 * the column order in onCreate matters.
 */
package atws.shared.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.contracts.ComboContract

abstract class RecentRecordsDbHelper(context: Context?, dbName: String?, version: Int) : RecentHelper(context, dbName, version) {

    open fun getRecentRecords(): List<ConidSymbolRecord> {
        return selectRecentRecords("")
    }

    /**
     * Returns one record per distinct conidex, and SQLite picks which row of each group supplies
     * symbol and date. If any of the three columns is missing, getColumnIndex gives -1, an error
     * is logged and an empty list comes back, so onUpgrade then rebuilds an empty table.
     */
    fun selectUniqueRecords(database: SQLiteDatabase): List<ConidSymbolRecord> {
        val sql = String.format("SELECT * FROM %s group by conidex", tableName())
        val recordList = ArrayList<ConidSymbolRecord>()
        val cursor = database.rawQuery(sql, null)
        if (cursor.count > 0) {
            val idxName = cursor.getColumnIndex("symbol")
            val idxConidEx = cursor.getColumnIndex("conidex")
            val idxDate = cursor.getColumnIndex(dateColumn)
            if (idxConidEx == -1 || idxName == -1 || idxDate == -1) {
                logger().logError(".getFilteredRecordList can't find column in " + tableName() +
                        " symbol: " + idxName +
                        " conidex: " + idxConidEx +
                        " " + dateColumn + ": " + idxDate)
                cursor.close()
                return recordList
            }
            while (cursor.moveToNext()) {
                val name = cursor.getString(idxName)
                val conidEx = cursor.getString(idxConidEx)
                val date = cursor.getLong(idxDate)
                recordList.add(createRecord(name, ComboContract(conidEx).conIdExchange(), date))
            }
        }
        cursor.close()
        return recordList
    }

    override fun containsRecord(database: SQLiteDatabase, record: SymbolRecord): Boolean {
        // The cast throws ClassCastException for any SymbolRecord that is not a ConidSymbolRecord.
        return recordExists(database, record as ConidSymbolRecord)
    }

    /**
     * Matches on conidex only, so a row with the same conidex but a different symbol still counts.
     * The finally block closes the cursor even if the query throws.
     */
    open fun recordExists(db: SQLiteDatabase, record: ConidSymbolRecord): Boolean {
        val sql = "SELECT * FROM " +
                tableName() + " WHERE conidex = ?"
        var cursor: Cursor? = null
        var result = false
        try {
            cursor = db.rawQuery(sql, arrayOf(record.conidEx))
            result = cursor.count > 0
        } finally {
            cursor?.close()
        }
        return result
    }

    /**
     * Reads symbol and conidex at positions 0 and 1, which relies on the column order in onCreate.
     * The date is not read and is set to -1.
     */
    override fun readRecord(cursor: Cursor): ConidSymbolRecord {
        return ConidSymbolRecord(
                cursor.getString(0), // 0 - symbol
                cursor.getString(1), // 1 - conidEx
                -1
        )
    }

    final override fun onCreate(db: SQLiteDatabase) {
        val sql = (("CREATE TABLE " + tableName()
                + " (symbol TEXT NOT NULL,"
                + "conidex TEXT NOT NULL,"
                + dateColumn) + " INTEGER NOT NULL)")
        db.execSQL(sql)
        super.onCreate(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        logger().log("Database " + tableName() + " is upgraded from version " + oldVersion + " to " + newVersion, true)

        // Rows are read before dropTable because they are gone afterward, and each row is written
        // back with its stored date.
        val records = selectUniqueRecords(db)
        dropTable(db)
        onCreate(db)
        for (record in records) {
            db.insert(tableName(), null, record.toContentValues())
        }
    }

    override val indexedColumns: Array<out String>
        get() = arrayOf("symbol", "conidex")

    final override val conidexIndexName: String
        get() = "conidexIndex"

    final override val dateColumn: String
        get() = "date"

    final override val dateIndexName: String
        get() = "dateIndex"

    open fun createRecord(symbol: String, conidEx: String, date: Long): ConidSymbolRecord {
        return ConidSymbolRecord(symbol, conidEx, date)
    }
}
