/*
 * Maps URIs and names to files: only file-scheme URIs yield a path directly, and persistent copies
 * go into the app's files folder.
 */
package app.files

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.File

class FileHelper {
    /** The path of a file URI; null for other URIs, whose path only their provider knows. */
    fun getRealPathFromUri(context: Context, uri: Uri): String? =
        if (uri.scheme == ContentResolver.SCHEME_FILE) uri.path else null

    companion object {
        /** A file of that name among the app's own files, which outlive the cache. */
        fun createPersistentFile(context: Context, name: String): File = File(context.filesDir, name)
    }
}
