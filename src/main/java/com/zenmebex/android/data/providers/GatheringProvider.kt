/*
 * Backs each table-specific provider with one shared SQLite file and scopes every read and write
 * to the gathering id taken from the uri's last segment. where and whereArgs put that id in front,
 * as the first bound argument, before any caller selection. Writes notify observers of the uri,
 * and query registers its cursor for the same uri, so open cursors hear of those writes.
 */
package com.zenmebex.android.data.providers

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

/**
 * One table of the app's database, addressed as content://com.zenmebex.android.TABLE/GATHERING_ID:
 * every row belongs to the gathering named by the last path segment of the uri.
 */
abstract class GatheringProvider(private val table: String) : ContentProvider() {

    private class Database(context: Context) : SQLiteOpenHelper(context, "gatherings.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE message_groups (_id INTEGER PRIMARY KEY, gathering_id TEXT NOT NULL, name TEXT, can_send INTEGER, can_mute INTEGER)")
            db.execSQL("CREATE TABLE message_group_participants (_id TEXT PRIMARY KEY, gathering_id TEXT NOT NULL, message_group_id INTEGER, participant_id INTEGER, participant_kind TEXT, name TEXT, photo_url TEXT, position INTEGER, is_current_user INTEGER, muted_at TEXT)")
            db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY, gathering_id TEXT NOT NULL, message_group_id INTEGER, participant_kind TEXT, participant_id INTEGER, participant_name TEXT, content TEXT, type TEXT, created_at TEXT, read INTEGER)")
            db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY, gathering_id TEXT NOT NULL, full_name TEXT, sort_name TEXT, photo_url TEXT)")
        }

        /**
         * onUpgrade is empty, so a higher version number would leave existing tables as they are.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    companion object {
        fun contentUri(table: String, gatheringId: String): Uri =
            Uri.parse("content://com.zenmebex.android.$table/$gatheringId")
    }

    // Each provider opens the one database file; the first to open it creates every table.
    private val database by lazy { Database(context!!) }
    /**
     * SQLiteOpenHelper caches the opened database, so this getter opens nothing new after the
     * first access.
     */
    private val db get() = database.writableDatabase

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    /**
     * The parentheses keep an OR in the caller's selection inside the gathering filter: selection
     * "_id = ?" gives "gathering_id = ? AND (_id = ?)".
     */
    private fun where(selection: String?) =
        "gathering_id = ?" + if (selection == null) "" else " AND ($selection)"

    /**
     * The gathering id comes first to match the first placeholder. A uri with no path segments
     * throws NullPointerException here.
     */
    private fun whereArgs(uri: Uri, selectionArgs: Array<out String>?) =
        arrayOf(uri.lastPathSegment!!) + selectionArgs.orEmpty()

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        db.query(table, projection, where(selection), whereArgs(uri, selectionArgs), null, null, sortOrder)
            .apply { setNotificationUri(context!!.contentResolver, uri) }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // The copy takes gathering_id from the uri. CONFLICT_REPLACE overwrites a row with the
        // same primary key, and the returned uri ends with the SQLite row id, which is -1 if the
        // insert failed.
        val row = ContentValues(values).apply { put("gathering_id", uri.lastPathSegment) }
        val id = db.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_REPLACE)
        context!!.contentResolver.notifyChange(uri, null)
        return Uri.withAppendedPath(uri, id.toString())
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        db.update(table, values, where(selection), whereArgs(uri, selectionArgs))
            .also { context!!.contentResolver.notifyChange(uri, null) }

    /**
     * With a null selection, this removes every row of the uri's gathering and none of any other
     * gathering, which is how Synchronizer clears a table before bulkInsert.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        db.delete(table, where(selection), whereArgs(uri, selectionArgs))
            .also { context!!.contentResolver.notifyChange(uri, null) }
}
