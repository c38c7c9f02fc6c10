package com.minelio.plugins.download

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Manifest of finished downloads: one SQLite row per [DownloadRow], keyed by track id.
 *
 * Every value goes in as a bound parameter (ContentValues / whereArgs), never spliced into SQL.
 */
internal class DownloadStore(context: Context) :
    SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    companion object {
        private const val DB_NAME = "downloads.db"
        private const val DB_VERSION = 1
        private const val TABLE = "downloads"
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE (" +
                "trackId INTEGER PRIMARY KEY, " +
                "serverId TEXT NOT NULL, " +
                "localPath TEXT NOT NULL, " +
                "size INTEGER NOT NULL)"
        )
    }

    /** Only one schema version exists, so there is nothing to migrate yet. */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Writes [row], replacing any earlier row for the same track id. */
    fun insert(row: DownloadRow) {
        val values = ContentValues().apply {
            put("trackId", row.trackId)
            put("serverId", row.serverId)
            put("localPath", row.localPath)
            put("size", row.size)
        }
        writableDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Drops the row for [trackId]; a missing row is not an error. */
    fun remove(trackId: Long) {
        writableDatabase.delete(TABLE, "trackId = ?", arrayOf(trackId.toString()))
    }

    /** Drops every row. */
    fun clear() {
        writableDatabase.delete(TABLE, null, null)
    }
}
