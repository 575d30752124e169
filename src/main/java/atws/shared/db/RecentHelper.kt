package atws.shared.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.logging.Logger
import utils.PrefixedLogger2

/**
 * A database of recently used records: one table, newest first by its date column, kept to a
 * maximum size. Subclasses give the table, its key column and how a row is read.
 */
abstract class RecentHelper(context: Context?, dbName: String?, version: Int) : SQLiteOpenHelper(context, dbName, null, version) {

    /** What an insert or update did; a change is broadcast to the screens that show the list. */
    enum class DataManipulationResults(private val broadcast: Boolean) {
        INSERTED(true), UPDATED(true), FAILED(false);

        fun sendBroadcast(): Boolean = broadcast
    }

    private val logger: Logger by lazy { PrefixedLogger2(getName() + ": ") }

    abstract fun getTableName(): String?

    abstract fun getKeyColumn(): String

    abstract val indexedColumns: Array<out String>

    abstract val conidexIndexName: String

    abstract val dateColumn: String

    abstract val dateIndexName: String

    abstract fun containsRecord(database: SQLiteDatabase, record: SymbolRecord): Boolean

    abstract fun readRecord(cursor: Cursor): ConidSymbolRecord

    open fun getHelperName(): String = javaClass.simpleName

    open fun getName(): String = getHelperName()

    /** The most rows the table holds before it is cropped. */
    open fun getMaxRows(): Int = 20

    open fun getMaxSize(): Int = getMaxRows()

    /** How many of the newest rows a crop keeps. */
    open fun getMaxEntries(): Int = getMaxSize()

    open fun getCropToSize(): Int = getMaxEntries()

    /** The broadcast action sent after a change, or null for none. */
    open fun getUpdateAction(): String? = null

    fun tableName(): String? = getTableName()

    /** Opens the database, creating or upgrading its table when needed. */
    fun ensureOpen() {
        writableDatabase
    }

    fun logger(): Logger = logger

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE INDEX IF NOT EXISTS " + conidexIndexName + " ON " + tableName() + " (" + indexedColumns.joinToString(",") + ")")
        db.execSQL("CREATE INDEX IF NOT EXISTS " + dateIndexName + " ON " + tableName() + " (" + dateColumn + ")")
    }

    fun dropTable(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName())
    }

    /** The records, newest first; a non-empty filter keeps those whose symbol starts with it. */
    fun selectRecentRecords(filter: String): List<ConidSymbolRecord> {
        val records = ArrayList<ConidSymbolRecord>()
        val filtered = filter.isNotEmpty()
        val sql = "SELECT * FROM " + tableName() + (if (filtered) " WHERE symbol LIKE ?" else "") + " ORDER BY " + dateColumn + " DESC"
        readableDatabase.rawQuery(sql, if (filtered) arrayOf("$filter%") else null).use { cursor ->
            while (cursor.moveToNext()) {
                records.add(readRecord(cursor))
            }
        }
        return records
    }

    /** Stores the record, or refreshes the stored row with the same key. */
    fun insertOrUpdate(record: SymbolRecord): DataManipulationResults {
        return try {
            val db = writableDatabase
            val values = record.toContentValues()
            if (containsRecord(db, record)) {
                db.update(tableName(), values, getKeyColumn() + " = ?", arrayOf(values.getAsString(getKeyColumn())))
                DataManipulationResults.UPDATED
            } else {
                db.insert(tableName(), null, values)
                DataManipulationResults.INSERTED
            }
        } catch (e: Exception) {
            logger.logError(".insertOrUpdate failed: $e")
            DataManipulationResults.FAILED
        }
    }

    fun insertRecord(record: SymbolRecord): DataManipulationResults = insertOrUpdate(record)

    /** Every record, newest first. */
    fun loadAll(): List<ConidSymbolRecord> = selectRecentRecords("")

    /** Closes the open database connections; the next query opens them again. */
    fun release() = close()

    /** Past the maximum size, deletes all but the newest rows. */
    fun cropTable() {
        val db = writableDatabase
        val count = android.database.DatabaseUtils.queryNumEntries(db, tableName())
        if (count > getMaxSize()) {
            db.execSQL("DELETE FROM " + tableName() + " WHERE rowid NOT IN (SELECT rowid FROM " + tableName() + " ORDER BY " + dateColumn + " DESC LIMIT ?)",
                    arrayOf<Any>(getCropToSize()))
        }
    }

    fun trimRecords() = cropTable()

    /** Deletes every record. */
    fun clear() {
        writableDatabase.delete(tableName(), null, null)
    }
}
