/*
 * Keeps the metadata of downloaded files in an SQLite database, with one table for each
 * FileDataType and one DebitCardEntry row for each file, keyed by its url. onCreate builds every
 * table, and onUpgrade drops and rebuilds them. saveEntry writes an entry, replacing any row with
 * the same url. findEntry looks an entry up by url through queryEntries, which turns the cursor
 * rows back into entries.
 */
package ixrivik;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.nav.AppFacade;

import java.util.ArrayList;
import java.util.List;

/**
 * The database of downloaded files' metadata: one table a kind of file, one row a file, keyed by
 * the address it is kept under.
 */
public class RemoteFileMetaDataDatabaseHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "remote_files_meta.db";
    public static final int DB_VERSION = 1;
    public static final String[] COLUMNS = {"name", "etag", "url", "date", "timestamp"};

    /**
     * The kinds of files kept, each in its own table.
     */
    public enum FileDataType {
        ImageFile("image_files");

        private final String table;

        FileDataType(String table) {
            this.table = table;
        }

        public String tableName() {
            return table;
        }
    }

    /**
     * The context comes from AppFacade, so building a helper needs AppFacade to already hold a
     * context; passing the application context means the helper keeps no activity alive.
     */
    public RemoteFileMetaDataDatabaseHelper() {
        super(AppFacade.getInstance().getContext().getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (FileDataType type : FileDataType.values()) {
            // Because url is the primary key, each table holds at most one row per url; IF NOT
            // EXISTS lets this run again without failing on tables that already exist.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + type.tableName()
                    + " (name TEXT, etag TEXT, url TEXT PRIMARY KEY, date INTEGER, timestamp INTEGER)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped before being rebuilt, so raising DB_VERSION discards all stored
        // metadata rather than migrating it.
        for (FileDataType type : FileDataType.values()) {
            db.execSQL("DROP TABLE IF EXISTS " + type.tableName());
        }
        onCreate(db);
    }

    /**
     * Adds the entry, or replaces the one kept under the same address.
     */
    public void saveEntry(DebitCardEntry entry, FileDataType type) {
        ContentValues values = new ContentValues();
        values.put("name", entry.getName());
        values.put("etag", entry.getEtag());
        values.put("url", entry.getUrl());
        values.put("date", entry.getDate());
        values.put("timestamp", entry.getTimestamp());
        // With CONFLICT_REPLACE, saving an entry whose url is already stored deletes the old row
        // and inserts the new one; for example, a setDate followed by saveEntry refreshes the kept
        // date.
        getWritableDatabase().insertWithOnConflict(type.tableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public DebitCardEntry findEntry(String url, FileDataType type) {
        List<DebitCardEntry> list = queryEntries(type.tableName(), COLUMNS, "url = ?", new String[]{url});
        // The url key allows at most one matching row; a url that was never saved gives null.
        return list.isEmpty() ? null : list.get(0);
    }

    public List<DebitCardEntry> queryEntries(String table, String[] columns, String selection, String[] selectionArgs) {
        List<DebitCardEntry> list = new ArrayList<>();
        // Try-with-resources closes the cursor even when reading fails. The columns asked for must
        // include all five names, or getColumnIndexOrThrow throws IllegalArgumentException.
        try (Cursor cursor = getReadableDatabase().query(table, columns, selection, selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                list.add(new DebitCardEntry(
                        cursor.getString(cursor.getColumnIndexOrThrow("name")),
                        cursor.getString(cursor.getColumnIndexOrThrow("etag")),
                        cursor.getString(cursor.getColumnIndexOrThrow("url")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("date")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"))));
            }
        }
        return list;
    }
}
