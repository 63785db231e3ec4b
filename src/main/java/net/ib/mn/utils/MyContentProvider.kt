/*
 * A read-only provider that answers a query for path /id with a cursor of one row and one column
 * holding the device's Android ID. Every other query returns null, and insert, update, delete and
 * getType do nothing.
 */
package net.ib.mn.utils

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class MyContentProvider : ContentProvider() {
    override fun query(uri: Uri?, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        // The ID is read and logged on every query, even for paths that return null.
        val ANDROID_ID = Util.getAndroidId(context)
        Util.log("my ANDROID_ID:" + ANDROID_ID)
        if (uri?.path == "/id") {
            val c: MatrixCursor = MatrixCursor(arrayOf("id"))
            val row: MatrixCursor.RowBuilder = c.newRow()
            row.add("id", ANDROID_ID)
            // Registers the cursor for change notifications on this URI.
            c.setNotificationUri(context.contentResolver, uri)
            return c
        }
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun onCreate(): Boolean {
        return true
    }

}
