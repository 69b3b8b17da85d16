package com.zenmebex.android.util

import android.database.Cursor

/** Reads the cursor's current row by column name; a NULL string comes back as null, as Cursor gives it. */
class CursorHelper(private val cursor: Cursor) {

    fun getString(column: String) = cursor.getString(cursor.getColumnIndexOrThrow(column))

    fun getLong(column: String): Long = cursor.getLong(cursor.getColumnIndexOrThrow(column))

    fun getBoolean(column: String): Boolean = getLong(column) != 0L
}
