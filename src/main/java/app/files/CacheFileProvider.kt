/*
 * Serves files from the app's cache to other apps by name; nothing can be queried, inserted,
 * updated or deleted, and no type is reported.
 */
package app.files

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Lends files of the app's cache to the camera and editor apps: content://[AUTHORITY]/<name> is
 * <cacheDir>/<name>, opened in the mode the other app asks for.
 */
class CacheFileProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * Only the final name of the last segment is kept, so the opened file is always directly in
     * cacheDir, e.g. a segment decoding to a/b.jpg opens b.jpg.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, File(uri.lastPathSegment!!).name), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "digital.shinra.app.files"

        /**
         * The name goes into the URI as given, without encoding.
         */
        fun uriOf(name: String): Uri = Uri.parse("content://$AUTHORITY/$name")
    }
}
