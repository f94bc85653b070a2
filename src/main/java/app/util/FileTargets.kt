/*
 * Models where a filesystem call points and what it answers: a location names an optional app
 * folder and a path, resolution gives a content URI or a local file, and a read's result turns
 * into a map. The exceptions carry the messages that toCallError turns into codes.
 */
package app.util

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import app.errors.ErrorResult
import java.io.File
import java.net.URLConnection

/** An app folder that a call may name in its "directory" argument. */
enum class Directory {
    DATA, CACHE, DOCUMENTS, EXTERNAL;

    /**
     * The external folders are null when shared storage is not available.
     */
    fun folder(context: Context): File? = when (this) {
        DATA -> context.filesDir
        CACHE -> context.cacheDir
        DOCUMENTS -> context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        EXTERNAL -> context.getExternalFilesDir(null)
    }

    companion object {
        /** The folder of that name, or null when the name is missing or unknown (the path then stands alone). */
        fun fromName(name: String?): Directory? = entries.firstOrNull { it.name == name?.uppercase() }
    }
}

/** A path, relative to [directory] when there is one; a "content://" path is a content URI. */
data class FileLocation(val directory: Directory?, val path: String)

/** A file that is still to be resolved. */
class UriTarget(val location: FileLocation)

/** A resolved file: a content URI, or a [LocalTarget]. */
open class ResolvedTarget(val uri: Uri) {
    open fun isMediaFile(): Boolean = false
}

enum class EntryType { FILE, DIRECTORY }

/** A file or folder on this device's storage. */
class LocalTarget(val file: File) : ResolvedTarget(Uri.fromFile(file)) {
    val fullPath: String get() = file.absolutePath
    /**
     * A path that does not exist counts as a file.
     */
    val type: EntryType get() = if (file.isDirectory) EntryType.DIRECTORY else EntryType.FILE

    /** Pictures, videos and sounds are media files, which the media scanner should know of. */
    override fun isMediaFile(): Boolean {
        // The extension map is tried first and the name-based guess only when the map knows none,
        // e.g. clip.MP4 is lowercased to mp4 and gives video/mp4.
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
            ?: URLConnection.guessContentTypeFromName(file.name) ?: return false
        return mime.startsWith("image/") || mime.startsWith("video/") || mime.startsWith("audio/")
    }
}

/** How a read decodes bytes, and which byte range it reads. */
data class ReadOptions(val encoding: CharsetCompat, val offset: Int = 0, val length: Int = Int.MAX_VALUE)

enum class WriteMode { OVERWRITE, APPEND }

/** What `read` tells of a file: its URI, type and size, and its bytes in base64 (none for a folder). */
class FileReadResult(val uri: Uri, val type: EntryType, val size: Long, val data: String?) {
    /**
     * A folder's null data stays in the map as null, and the type is lowercased, e.g. DIRECTORY
     * becomes "directory".
     */
    fun toResult(): Map<String, Any?> =
        mapOf("uri" to uri.toString(), "type" to type.name.lowercase(), "size" to size, "data" to data)
}

class MissingFileException(val path: String, cause: Throwable?) : ErrorResult("File does not exist: $path", cause)

class DirectoryTargetException : ErrorResult("The path is a directory", null)

class StreamUnavailableException(cause: Throwable?) : ErrorResult("The content stream could not be opened", cause)
