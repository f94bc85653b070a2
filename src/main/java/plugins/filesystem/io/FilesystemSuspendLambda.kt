/*
 * Runs seven suspendable bodies selected by classId: a chunked file read, a content-URI chunk
 * reader, three camera and video result handlers, and the readFile and writeFile plugin-call
 * handlers. Any classId other than 0 to 5 runs the write body. Each body is a resumable state
 * machine. label records the step reached, and receiver carries the value the next step needs
 * across a suspension. invoke builds a fresh instance through create and starts it, and create
 * re-orders first, second and third into each body's constructor shape. When a called suspend
 * function returns COROUTINE_SUSPENDED, the body returns it and later resumes through
 * invokeSuspend at the same label.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package plugins.filesystem.io

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.util.Log
import androidx.emoji2.text.CompletingSource
import androidx.emoji2.text.MediaResultProcessor
import app.activity.ActivityOutcome
import app.camera.CameraCallback
import app.camera.CameraSession
import app.camera.CameraSettings
import app.capture.CameraError
import app.capture.VideoOptions
import app.chunks.ChunkEmitLambda
import app.chunks.ContentCompletionLambda
import app.clipboard.ContentInfoHolder
import app.common.toCallError
import app.content.ContentAccess
import app.files.FileHelper
import app.filesystem.AbortedCollector
import app.filesystem.ChunkSource
import app.filesystem.FileReadCoroutine
import app.io.IoHelpers
import app.requests.ReadFileArgs
import app.requests.WriteFileArgs
import app.results.ResultHelpers
import app.streams.readChunked
import app.util.DirectoryTargetException
import app.util.EntryType
import app.util.LocalTarget
import app.util.ReadOptions
import app.util.ResolvedTarget
import app.util.StreamUnavailableException
import app.util.UriTarget
import app.util.WriteMode
import app.util.copyStream
import app.util.finishCall
import app.util.flowInContext
import app.util.rejectWithError
import app.video.VideoManager
import com.capacitorjs.plugins.filesystem.FilesystemPlugin
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector

/**
 * Suspend lambda bodies for chunked file reads, read/write plugin calls and camera result
 * handling; [classId] selects which body runs.
 */
class FilesystemSuspendLambda(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    completion: Continuation<Any?>?,
    val classId: Int
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    /**
     * Step the state machine has reached. It starts at 0 and is set before each suspending call so
     * that a resume continues at the right step. Any label a body does not handle throws
     * IllegalStateException.
     */
    var label = 0
    /**
     * Holds different values per body. For bodies 0, 1, 5 and 6 it is the argument passed to
     * invoke (a flow collector or a resolved target). For bodies 2 to 4 it is the processor or
     * video manager. Across a suspension it holds what is needed afterward: the collector, the
     * open stream or the write target.
     */
    var receiver: Any? = null

    /**
     * Used for bodies 2, 3 and 4. The session becomes first, and receiver holds the processor or
     * manager. create copies receiver into each new instance, because invoke's argument is not
     * used by these bodies.
     */
    constructor(
        receiver: Any?,
        session: CameraSession,
        second: Any?,
        third: Any?,
        completion: Continuation<Any?>?,
        classId: Int
    ) : this(session, second, third, completion, classId) {
        this.receiver = receiver
    }

    /**
     * Builds the content-URI reader (body 1) and stores options, contentAccess and uri as first,
     * second and third. create and invokeSuspend read them back from those positions.
     */
    constructor(contentAccess: ContentAccess, uri: Uri, options: ReadOptions, completion: Continuation<Any?>?) :
        this(options, contentAccess, uri, completion, 1)

    /**
     * Never runs this instance directly. create returns a new one with p2 as its continuation and
     * p1 as input, which starts at label 0 with a successful Unit result.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p1, p2 as Continuation<*>) as FilesystemSuspendLambda).invokeSuspend(Result.success(Unit))

    /**
     * Casts first, second and third to each body's expected types. A constructor argument of the
     * wrong type therefore fails here with ClassCastException, not inside the body.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        val cont = when (classId) {
            0 -> FilesystemSuspendLambda(
                first as ReadOptions, second as FileController, third, continuation, 0
            ).also { it.receiver = value }
            // Body 1 keeps options in first, so the fields are put back into the secondary
            // constructor's parameter order.
            1 -> FilesystemSuspendLambda(
                second as ContentAccess, third as Uri, first as ReadOptions, continuation
            ).also { it.receiver = value }
            // Camera bodies take their processor or manager from this instance's receiver and
            // ignore value.
            2 -> FilesystemSuspendLambda(
                receiver as MediaResultProcessor, first as CameraSession, second as Intent, third as CameraSettings,
                continuation, 2
            )
            3 -> FilesystemSuspendLambda(
                receiver as MediaResultProcessor, first as CameraSession, second as ActivityOutcome,
                third as CameraSettings, continuation, 3
            )
            4 -> FilesystemSuspendLambda(
                receiver as VideoManager, first as CameraSession, second as Ref.ObjectRef<*>,
                third as VideoOptions, continuation, 4
            )
            // Plugin bodies receive the resolved target as value and keep it in receiver for label
            // 0.
            5 -> FilesystemSuspendLambda(
                first as FilesystemPlugin, second as ReadFileArgs, third as PluginCall, continuation, 5
            ).also { it.receiver = value }
            else -> FilesystemSuspendLambda(
                first as FilesystemPlugin, second as WriteFileArgs, third as PluginCall, continuation, 6
            ).also { it.receiver = value }
        }
        return cont as Continuation<Unit>
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (classId) {
            // Chunked read in three steps. First it checks the range and resolves a URI target if
            // needed, suspending at label 1. Then it rejects directories and builds a chunk flow.
            // Finally it collects the flow into the caller's collector, and label 2 only checks
            // that collection finished without error.
            0 -> {
                val controller = second as FileController
                val options = first as ReadOptions
                val collector: FlowCollector<Any?>
                val outcome: Any?
                when (label) {
                    0 -> {
                        result.throwOnFailure()
                        collector = receiver as FlowCollector<Any?>
                        // Validates offset and length before any resolution work, so an invalid
                        // range throws before the resolver is called.
                        IoHelpers.checkRange(options.offset, options.length)
                        val resolver = controller.uriResolver
                        when (val fileTarget = third) {
                            is ResolvedTarget -> outcome = fileTarget
                            is UriTarget -> {
                                // Saves the collector before suspending, because the label 1
                                // resume path reads it back from receiver.
                                receiver = collector
                                label = 1
                                val resolved = resolver.resolve(fileTarget, this)
                                if (resolved === COROUTINE_SUSPENDED) {
                                    return COROUTINE_SUSPENDED
                                }
                                outcome = resolved
                            }
                            else -> throw NoWhenBranchMatchedException()
                        }
                    }
                    1 -> {
                        collector = receiver as FlowCollector<Any?>
                        result.throwOnFailure()
                        // The resolver's resumed value is itself a Result, so its inner value
                        // becomes the outcome. A failure inside it is surfaced below through
                        // exceptionOrNull.
                        outcome = (result.value as Result<*>).value
                    }
                    2 -> {
                        result.throwOnFailure()
                        return Unit
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                val resolveError = Result<Any?>(outcome).exceptionOrNull()
                // A resolution failure is kept as a failure value. Otherwise the outcome must be a
                // ResolvedTarget, or the cast throws.
                var target: Any? = if (resolveError != null) createFailure(resolveError) else outcome as ResolvedTarget
                // Directories cannot be read in chunks
                if (target is LocalTarget && target.type == EntryType.DIRECTORY) {
                    target = createFailure(DirectoryTargetException())
                }
                // Both a resolution failure and a directory target end here as a thrown exception,
                // so no flow is built for either.
                val failure = Result<Any?>(target).exceptionOrNull()
                if (failure != null) {
                    throw failure
                }
                val file = target as ResolvedTarget
                val source: ChunkSource
                // Local files are read from their full path by a FileReadCoroutine block. Any
                // other resolved target is read through the content resolver by body 1. Both flows
                // run on Dispatchers.IO.
                if (file is LocalTarget) {
                    val fullPath = file.fullPath
                    val block = FileReadCoroutine(fullPath, options, 0)
                    val flow = ContentInfoHolder(block)
                    source = flow.flowInContext(Dispatchers.IO)
                } else {
                    val contentAccess = controller.contentAccess
                    val uri = file.uri
                    // The null completion makes this a template. The block flow gets a fresh copy
                    // from create for each collection.
                    val block = FilesystemSuspendLambda(contentAccess, uri, options, null)
                    val flow = ContentInfoHolder(block as suspend FlowCollector<Any?>.() -> Unit)
                    val uriSource = flow.flowInContext(Dispatchers.IO)
                    // The content-URI source is wrapped with a completion lambda built from the
                    // same contentAccess and uri.
                    val completion = ContentCompletionLambda(contentAccess, uri, null)
                    source = CompletingSource(uriSource, completion)
                }
                // Clears receiver so the collector is not held past this point. Only the final
                // result is checked when label 2 resumes.
                receiver = null
                label = 2
                // A collector already marked as aborted stops the read with its stored error
                // before the flow is collected.
                if (collector is AbortedCollector) {
                    throw collector.error
                }
                val emitted = source.collect(collector, this)
                return if (emitted === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else Unit
            }
            // Opens the URI's input stream and emits its contents through the collector, reading
            // with DEFAULT_BUFFER_SIZE. The stream is closed on every exit: normal completion, an
            // error thrown while starting the read, or a failed resume.
            1 -> {
                val stream: Closeable
                when (label) {
                    0 -> {
                        result.throwOnFailure()
                        val collector = receiver as FlowCollector<Any?>
                        val input = (second as ContentAccess).contentResolver
                            .openInputStream(third as Uri)
                            ?: throw StreamUnavailableException(null)
                        stream = input
                        val options = first as ReadOptions
                        try {
                            val emitChunk = ChunkEmitLambda(collector, null, 0)
                            // The stream is kept in receiver so the label 1 resume can close it.
                            receiver = stream
                            label = 1
                            if (suspend { readChunked(input, options, DEFAULT_BUFFER_SIZE, emitChunk) }.startCoroutineUninterceptedOrReturn(this) === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                        } catch (e: Throwable) {
                            // closeFinally is given the error, so closing the stream does not
                            // replace e, which is then rethrown.
                            stream.closeFinally(e)
                            throw e
                        }
                    }
                    1 -> {
                        stream = receiver as Closeable
                        try {
                            result.throwOnFailure()
                        } catch (e: Throwable) {
                            stream.closeFinally(e)
                            throw e
                        }
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                stream.closeFinally(null)
                return Unit
            }
            // Hands the capture intent to the media result processor along with the session's
            // activity, the allowEdit setting and two session callbacks. Once the processor
            // returns or the body resumes, the body ends with Unit.
            2 -> {
                when (label) {
                    0 -> {
                        result.throwOnFailure()
                        val processor = receiver as MediaResultProcessor
                        val session = first as CameraSession
                        val activity = session.activity
                        val intent = second as Intent
                        val allowEdit = (third as CameraSettings).allowEdit
                        val resultCallback = CameraCallback(session, 2)
                        val errorCallback = CameraCallback(session, 3)
                        label = 1
                        // The capture intent is always handled as a successful result.
                        if (processor.handleCapture(activity, Activity.RESULT_OK, intent, allowEdit, resultCallback, errorCallback, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.throwOnFailure()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            // Same flow as the capture body, but it passes the activity outcome's own result code
            // and data instead of a fixed RESULT_OK.
            3 -> {
                when (label) {
                    0 -> {
                        result.throwOnFailure()
                        val processor = receiver as MediaResultProcessor
                        val session = first as CameraSession
                        val activity = session.activity
                        val outcome = second as ActivityOutcome
                        val resultCode = outcome.resultCode
                        val data = outcome.data
                        val allowEdit = (third as CameraSettings).allowEdit
                        val resultCallback = CameraCallback(session, 4)
                        val errorCallback = CameraCallback(session, 5)
                        label = 1
                        if (processor.handleResult(activity, resultCode, data, allowEdit, resultCallback, errorCallback, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.throwOnFailure()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            // Handles a recorded or picked video. It finds a file path, optionally copies the file
            // to persistent storage, then passes the path to the video processor. Each failure
            // sends CAPTURE_VIDEO_ERROR through the error callback's session and ends the body
            // with Unit, without throwing.
            4 -> {
                when (label) {
                    0 -> {
                        result.throwOnFailure()
                        val manager = receiver as VideoManager
                        val session = first as CameraSession
                        val activity = session.activity
                        // The URI is read from a shared reference and may be null. A null URI, or
                        // one without a path, is reported as an error.
                        val videoUri = (second as Ref.ObjectRef<*>).element as Uri?
                        val options = third as VideoOptions
                        val fromGallery = options.fromGallery
                        val persistFile = options.persistFile
                        val saveToGallery = options.saveToGallery
                        val resultCallback = CameraCallback(session, 6)
                        val errorCallback = CameraCallback(session, 7)
                        // label is set before the work because only processVideo can suspend, and
                        // its resume lands on label 1.
                        label = 1
                        val fileHelper = manager.fileHelper
                        val error = CameraError.CAPTURE_VIDEO_ERROR
                        val errorSession = errorCallback.session
                        val outcome: Any? = run process@{
                            if (videoUri == null || videoUri.path == null) {
                                errorSession.sendError(error)
                                return@process Unit
                            }
                            var path: String?
                            val fromContent: Boolean
                            // Gallery picks are resolved to a real path first, with the _data
                            // column as a fallback. A null cursor, an empty cursor or a null
                            // column value leaves path null, which is reported below.
                            if (fromGallery) {
                                path = fileHelper.getRealPathFromUri(activity, videoUri)
                                if (path == null) {
                                    // Fall back to the media store's data column
                                    val cursor = activity.applicationContext.contentResolver
                                        .query(videoUri, arrayOf("_data"), null, null, null)
                                    // use closes the cursor whether or not reading the row throws.
                                    path = cursor?.use {
                                        val columnIndex = it.getColumnIndexOrThrow("_data")
                                        if (it.moveToFirst()) it.getString(columnIndex) else null
                                    }
                                }
                                fromContent = true
                            } else {
                                // Camera captures are looked up in the cache directory by the
                                // URI's last path segment. For example, a URI path of
                                // /videos/clip.mp4 maps to cacheDir/clip.mp4.
                                val fileName = videoUri.path?.split("/")?.lastOrNull() ?: ""
                                val cacheDir = activity.cacheDir.absolutePath
                                val cachePath = File(cacheDir, fileName).absolutePath
                                path = cachePath
                                if (cachePath.length == 0) {
                                    errorSession.sendError(error)
                                    return@process Unit
                                }
                                fromContent = false
                            }
                            if (path == null || path.length == 0) {
                                errorSession.sendError(error)
                                return@process Unit
                            }
                            val file = File(path)
                            // A path with no file on disk is reported as an error instead of being
                            // passed to the processor.
                            if (!file.exists()) {
                                errorSession.sendError(error)
                                return@process Unit
                            }
                            // With persistFile, the video is copied into the file returned by
                            // FileHelper.createPersistentFile, and that copy's path is used from
                            // then on. Any exception during the copy is logged and reported as a
                            // capture error.
                            if (persistFile) {
                                val persistentFile: File? = try {
                                    val name = file.name
                                    val target = FileHelper.createPersistentFile(activity, name)
                                    // Both streams are closed by use even when the copy throws.
                                    FileInputStream(file).use { input ->
                                        FileOutputStream(target).use { output ->
                                            copyStream(input, output)
                                        }
                                    }
                                    target
                                } catch (e: Exception) {
                                    Log.e("IONCAMRFileHelper", "Failed to copy file to persistent storage: " + e.message)
                                    null
                                }
                                if (persistentFile == null) {
                                    errorSession.sendError(error)
                                    return@process Unit
                                }
                                path = persistentFile.absolutePath
                            } else {
                                // Without persistFile, the cached file's name is stored as both
                                // key and value in the private CachedVideosStore preferences.
                                // apply writes the change without blocking.
                                val fileName = path.split("/").lastOrNull()
                                activity.getSharedPreferences("CachedVideosStore", Context.MODE_PRIVATE).edit().putString(fileName, fileName)
                                    .apply()
                            }
                            val processed = manager.videoProcessor.processVideo(
                                activity, path, videoUri, saveToGallery, fromContent, resultCallback, errorCallback,
                                this@FilesystemSuspendLambda
                            )
                            // A completed processVideo result is mapped to Unit, so only
                            // COROUTINE_SUSPENDED makes the body return early.
                            if (processed !== COROUTINE_SUSPENDED) Unit else processed
                        }
                        if (outcome === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.throwOnFailure()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            // Reads the resolved target through the plugin controller and answers the call. A
            // success finishes it with a data field holding the read string. A failure rejects it
            // with an error built from the call's method name and the exception.
            5 -> {
                val call = third as PluginCall
                val outcome: Any?
                when (label) {
                    0 -> {
                        result.throwOnFailure()
                        val target = receiver as ResolvedTarget
                        val controller = (first as FilesystemPlugin).controller
                        val options = (second as ReadFileArgs).options
                        label = 1
                        val read = controller.readFile(target, options, this)
                        if (read === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                        outcome = read
                    }
                    1 -> {
                        result.throwOnFailure()
                        // The resumed value wraps the controller's Result, so its inner value is
                        // taken, as in the chunked-read body.
                        outcome = (result.value as Result<*>).value
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                if (outcome !is Result.Failure) {
                    val data = JSObject()
                    // A non-failure outcome must be a String here; any other type throws
                    // ClassCastException.
                    data.putOpt("data", outcome as String)
                    call.finishCall(data)
                }
                // Only a failure outcome yields an exception, so each call is either finished
                // above or rejected here.
                val error = Result<Any?>(outcome).exceptionOrNull()
                if (error != null) {
                    call.rejectWithError(toCallError(call.methodName, error))
                }
                return Unit
            }
            else -> {
                // Write body. It writes to the resolved target, asks the media scanner to index
                // the written path when the target is a media file, and finishes the call.
                // Failures reject the call the same way the read body does.
                val call = third as PluginCall
                val options = (second as WriteFileArgs).options
                val plugin = first as FilesystemPlugin
                val target: ResolvedTarget
                val outcome: Any?
                when (label) {
                    0 -> {
                        result.throwOnFailure()
                        target = receiver as ResolvedTarget
                        val controller = plugin.controller
                        // The target is kept in receiver across the suspension, because the media
                        // check after the write needs it.
                        receiver = target
                        label = 1
                        val written = controller.writeFile(target, options, this)
                        if (written === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                        outcome = written
                    }
                    1 -> {
                        target = receiver as ResolvedTarget
                        result.throwOnFailure()
                        outcome = (result.value as Result<*>).value
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                if (outcome !is Result.Failure) {
                    val uri = outcome as Uri
                    // Only a media target whose written URI has a non-null path is scanned. The
                    // scan is started without a callback, so the call finishes without waiting for
                    // it.
                    if (target.isMediaFile()) {
                        val path = uri.path
                        if (path != null) {
                            MediaScannerConnection.scanFile(plugin.context, arrayOf(path), null, null)
                        }
                    }
                    val mode = options.mode
                    // Append mode finishes with no result payload. Every other mode returns the
                    // written URI converted by uriToResult.
                    call.finishCall(if (mode != WriteMode.APPEND) ResultHelpers.uriToResult(uri) else null)
                }
                val error = Result<Any?>(outcome).exceptionOrNull()
                if (error != null) {
                    // The rejection carries the call's method name, so the error identifies which
                    // plugin method failed.
                    call.rejectWithError(toCallError(call.methodName, error))
                }
                return Unit
            }
        }
    }
}
