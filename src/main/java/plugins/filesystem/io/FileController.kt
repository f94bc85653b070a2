/*
 * Reads and writes files for the filesystem plugin, whether a path names a local file or a content
 * URI. UriResolver first turns a FileLocation into a target: a LocalTarget wrapping a File, or a
 * plain ResolvedTarget holding a content URI. FileController then picks java.io streams or the
 * content resolver by that type. Each body runs under runCatching and its Result goes through
 * wrapResult, which maps the exception type; the suppression at the top lets this file read that
 * Result's internal value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package plugins.filesystem.io

import android.content.Context
import android.net.Uri
import app.content.ContentAccess
import app.requests.WriteOptions
import app.util.DefaultCharset
import app.util.EntryType
import app.util.FileLocation
import app.util.FileReadResult
import app.util.LocalTarget
import app.util.ReadOptions
import app.util.ResolvedTarget
import app.util.StreamUnavailableException
import app.util.UriTarget
import app.util.WriteMode
import app.util.wrapResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * The filesystem plugin's file work. The members that take a [Continuation] are the
 * continuation-passing forms that the suspend bodies call: they do blocking work, finish at once
 * and return the unboxed value of their [Result].
 */
class FileController(context: Context) {
    val contentAccess = ContentAccess(context.contentResolver)
    val uriResolver = UriResolver(context)

    fun readFile(target: ResolvedTarget, options: ReadOptions, continuation: Continuation<Any?>): Any? =
        runCatching<Any?> { options.encoding.encode(openRead(target).use { it.readBytes() }) }.wrapResult().value

    fun writeFile(target: ResolvedTarget, options: WriteOptions, continuation: Continuation<Any?>): Any? =
        runCatching<Any?> {
            val append = options.mode == WriteMode.APPEND
            val output = if (target is LocalTarget) {
                // A missing parent folder is created first, so writing notes/a.txt works when
                // notes does not exist yet.
                target.file.parentFile?.mkdirs()
                FileOutputStream(target.file, append)
            } else {
                // Mode "wa" appends and "w" truncates, matching the append flag used for local
                // files.
                contentAccess.contentResolver.openOutputStream(target.uri, if (append) "wa" else "w")
                    ?: throw StreamUnavailableException(null)
            }
            output.use { it.write(options.encoding.decode(options.data)) }
            target.uri
        }.wrapResult().value

    /** The file's URI, type and size, with its bytes in base64 when it is not a folder. */
    fun read(location: FileLocation): Result<FileReadResult> =
        uriResolver.resolveTarget(location).mapCatching { target ->
            if (target is LocalTarget && target.type == EntryType.DIRECTORY) {
                // Folders get size 0 and no data. Only local targets are checked, so a content URI
                // is always read as a file.
                FileReadResult(target.uri, EntryType.DIRECTORY, 0, null)
            } else {
                val bytes = openRead(target).use { it.readBytes() }
                // Size is the count of bytes read, and the data is base64 from DefaultCharset: the
                // two bytes of "hi" give size 2 and "aGk=".
                FileReadResult(target.uri, EntryType.FILE, bytes.size.toLong(), DefaultCharset.encode(bytes))
            }
        }.wrapResult() as Result<FileReadResult>

    /**
     * Returns a stream the caller must close; a null stream from the resolver becomes
     * StreamUnavailableException.
     */
    private fun openRead(target: ResolvedTarget) =
        if (target is LocalTarget) {
            target.file.inputStream()
        } else {
            contentAccess.contentResolver.openInputStream(target.uri) ?: throw StreamUnavailableException(null)
        }
}

/** Turns a location into a content [ResolvedTarget] or a [LocalTarget]. */
class UriResolver(private val context: Context) {
    fun resolveTarget(location: FileLocation): Result<ResolvedTarget> = runCatching<Any?> {
        val path = location.path
        when {
            path.startsWith("content://") -> ResolvedTarget(Uri.parse(path))
            path.startsWith("file://") -> LocalTarget(File(Uri.parse(path).path!!))
            location.directory != null -> LocalTarget(File(location.directory.folder(context), path))
            else -> LocalTarget(File(path))
        }
    }.wrapResult() as Result<ResolvedTarget>

    fun resolve(target: UriTarget, continuation: Continuation<Any?>): Any? = resolveTarget(target.location).value
}

/** Collects this flow into [collector]; the continuation-passing form of [Flow.collect]. */
fun Flow<Any?>.collect(collector: FlowCollector<Any?>, continuation: Continuation<Any?>): Any? =
    suspend { collect(collector) }.startCoroutineUninterceptedOrReturn(continuation)
