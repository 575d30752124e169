/*
 * Keeps recently searched symbols in SQLite through RecentRecordsDbHelper, in one shared database
 * plus an optional database per key. saveRecentSearch writes a record stamped with the current
 * time into each target database, then trims and closes it.
 */
package atws.impact.search

import android.content.Context
import atws.shared.db.ConidSymbolRecord
import atws.shared.db.RecentRecordsDbHelper
import app.contracts.ComboContract

class RecentSearchDbHelper private constructor(
    context: Context?,
    name: String?,
    version: Int
) : RecentRecordsDbHelper(context, name, version) {

    override fun getMaxRows() = 10

    override fun getMaxEntries() = 10

    override fun getTableName(): String? = "recentSearch"

    override fun getKeyColumn(): String = "symbol"

    override fun getName(): String = "RecentSearchHelper"

    companion object {
        val DBNAME = "impactRecentSearch"
        val DBVERSION = 4
        fun saveRecentSearch(context: Context, symbol: String, conidEx: ComboContract, key: String?) {
            // A conId of -1 saves nothing to any database.
            if (conidEx.conId == -1) return

            // The search is stored in the shared list and, when a key is given, in that key's own list too
            val dbHelpers: MutableList<RecentSearchDbHelper?> = ArrayList()
            // Each call opens fresh helpers, and the loop closes each one after writing and
            // trimming.
            dbHelpers.add(getInstance(context.applicationContext, null))
            if (key != null) {
                dbHelpers.add(getInstance(context.applicationContext, key))
            }

            for (helper in dbHelpers) {
                helper!!.insertRecord(ConidSymbolRecord(symbol, conidEx.conId.toString(), System.currentTimeMillis()))
                helper.trimRecords()
                helper.close()
            }
        }

        /**
         * A null key gives the database "impactRecentSearch" and key "abc" gives
         * "impactRecentSearch_abc", so each key keeps its own list. Both use version 4.
         */
        fun getInstance(context: Context, key: String?): RecentSearchDbHelper {
            return if (key == null) RecentSearchDbHelper(
                context,
                DBNAME, DBVERSION
            )
            else RecentSearchDbHelper(context, "${DBNAME}_$key", DBVERSION)
        }
    }
}
