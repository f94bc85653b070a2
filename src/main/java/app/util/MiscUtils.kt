/*
 * Collects independent helpers for Android UI compatibility, Capacitor plugin calls, coroutine and
 * flow plumbing, and byte copying. The UI helpers check `Build.VERSION.SDK_INT` so each feature is
 * used only on releases that have it, with a fallback otherwise. The plugin-call helpers read
 * optional arguments, fill in defaults, and return null when a required key is absent. They then
 * resolve or reject the call. The coroutine helpers decide which of two failures surfaces and
 * attach the other as suppressed. None of the functions share state, so they can be called in any
 * order.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.util

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.TypedArray
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.ColorStateListDrawable
import android.graphics.drawable.Drawable
import android.graphics.fonts.FontStyle
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.EdgeEffect
import androidx.emoji2.text.TextOrExifHolder
import androidx.emoji2.text.ThreeValueHolder
import app.errors.ActivityNotFoundFailure
import app.errors.ErrorResult
import app.errors.FileNotFoundFailure
import app.errors.GenericFailure
import app.filesystem.CallError
import app.filesystem.DirectoryListRequest
import app.filesystem.FileCopyRequest
import app.io.ByteSink
import app.io.ByteSource
import app.io.ExifReader
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.getcapacitor.PluginCall
import java.io.Closeable
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable
import java.nio.charset.Charset
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.ChannelFlowOperatorImpl
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

/**
 * Subclasses must supply the capture, clamping, release, state and move handlers. Both drag-range
 * getters default to 0 and the capture hook defaults to doing nothing.
 */
abstract class DragCallback {
    open fun onViewCaptured(view: View, pointerId: Int) {}

    open fun getHorizontalDragRange(view: View): Int {
        return 0
    }

    open fun getVerticalDragRange(): Int {
        return 0
    }

    abstract fun onDragStateChanged(state: Int)

    abstract fun onPositionChanged(view: View, left: Int, top: Int)

    abstract fun onViewReleased(view: View, xVelocity: Float, yVelocity: Float)

    abstract fun tryCaptureView(view: View, pointerId: Int): Boolean

    abstract fun clampHorizontal(view: View, left: Int): Int

    abstract fun clampVertical(view: View, top: Int): Int

    abstract fun onMove(target: MoveTarget, x: Float, y: Float)
}

/**
 * Removes a key from a one-element context: it yields the empty context when the element carries
 * that key, and otherwise the same element unchanged.
 */
fun minusKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext {
    return if (element.key == key) EmptyCoroutineContext else element
}

/**
 * There are two different fallbacks: a null or blank name gives `DefaultCharset`, while a name
 * that `Charset.forName` rejects gives `CharsetCompat.DEFAULT` instead of throwing.
 */
val String?.charset: CharsetCompat
    get() {
        if (this == null || this.isBlank()) {
            return DefaultCharset
        }

        return try {
            CharsetWrapper(Charset.forName(this))
        } catch (e: Exception) {
            CharsetCompat.DEFAULT
        }
    }

fun adjustFontWeight(configuration: Configuration, typeface: Typeface?): Typeface? {
    // An undefined or zero adjustment, or a null typeface, returns null, not the input.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        configuration.fontWeightAdjustment != Configuration.FONT_WEIGHT_ADJUSTMENT_UNDEFINED &&
        configuration.fontWeightAdjustment != 0 && typeface != null
    ) {
        val weight = typeface.weight
        // The adjusted weight is clamped to the platform range, e.g. weight 900 plus adjustment
        // 300 gives 1200, which becomes `FontStyle.FONT_WEIGHT_MAX` (1000).
        return Typeface.create(
            typeface,
            (configuration.fontWeightAdjustment + weight).coerceIn(FontStyle.FONT_WEIGHT_MIN, FontStyle.FONT_WEIGHT_MAX),
            typeface.isItalic,
        )
    }
    return null
}

/**
 * Returns the distance actually consumed by the pull.
 */
fun onEdgePull(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        effect.onPullDistance(deltaDistance, displacement)
    } else {
        // Before Android S there is no consumed-distance result, so the whole delta is reported as
        // consumed.
        effect.onPull(deltaDistance, displacement)
        deltaDistance
    }
}

/**
 * Before Android S the stretch distance cannot be queried, so 0 is reported.
 */
fun getEdgeDistance(effect: EdgeEffect): Float {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        effect.distance
    } else {
        0f
    }
}

/**
 * True once the user's font scale reaches 130%.
 */
val Context.isLargeFontScale: Boolean
    get() = resources.configuration.fontScale >= 1.3f

/**
 * Resolves through the context first so the context's theme applies to the resource id. It falls
 * back to the array's own value when there is no resource id or the lookup gives null.
 */
inline fun readDrawable(context: Context, array: TypedArray, index: Int): Drawable? {
    if (array.hasValue(index)) {
        val resId = array.getResourceId(index, 0)
        if (resId != 0) {
            val value = context.getDrawable(resId)
            if (value != null) {
                return value
            }
        }
    }
    return array.getDrawable(index)
}

inline fun readColorStateList(context: Context, array: TypedArray, index: Int): ColorStateList? {
    if (array.hasValue(index)) {
        val resId = array.getResourceId(index, 0)
        if (resId != 0) {
            val value = context.getColorStateList(resId)
            if (value != null) {
                return value
            }
        }
    }
    return array.getColorStateList(index)
}

/**
 * The holder's third value must be a `TypedArray`, or the cast throws. The fallback reads through
 * the holder rather than the raw array.
 */
inline fun readWrappedColorStateList(context: Context, wrapper: ThreeValueHolder, index: Int): ColorStateList? {
    val array = wrapper.third as TypedArray
    if (array.hasValue(index)) {
        val resId = array.getResourceId(index, 0)
        if (resId != 0) {
            val value = context.getColorStateList(resId)
            if (value != null) {
                return value
            }
        }
    }
    return wrapper.getColorStateList(index)
}

/**
 * Only solid `ColorDrawable`s and, from Android Q, `ColorStateListDrawable`s convert; every other
 * drawable gives null.
 */
fun Drawable.toColorStateList(): ColorStateList? {
    if (this is ColorDrawable) {
        return ColorStateList.valueOf(color)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && this is ColorStateListDrawable) {
        return colorStateList
    }
    return null
}

/**
 * The returned list is fixed-size and cannot be modified.
 */
fun <T> T.toSingletonList(): List<T> {
    return Collections.singletonList(this)
}

/**
 * Both "from" and "to" are required. When "toDirectory" is absent, the destination reuses the
 * source directory.
 */
fun parseCopyRequest(call: PluginCall): FileCopyRequest? {
    val sourcePath = call.getString("from", null) ?: return null
    val sourceDir = Directory.fromName(call.getString("directory", null))
    val destinationPath = call.getString("to", null) ?: return null
    val destinationDir = call.getString("toDirectory", null)?.let { Directory.fromName(it) } ?: sourceDir
    return FileCopyRequest(FileLocation(sourceDir, sourcePath), FileLocation(destinationDir, destinationPath))
}

fun parseByteRange(call: PluginCall): Pair<Int, Int> {
    // Bad values are replaced, not rejected: offset -5 with length 0 gives (0, Int.MAX_VALUE), and
    // a missing length also becomes Int.MAX_VALUE.
    return Pair(call.getInt("offset", null)?.takeIf { it >= 0 } ?: 0, call.getInt("length", null)?.takeIf { it > 0 } ?: Int.MAX_VALUE)
}

fun parseDirectoryRequest(call: PluginCall): DirectoryListRequest? {
    val location = parseFilePath(call) ?: return null
    // Recursion is off unless the call explicitly passes true.
    val recursive = call.getBoolean("recursive", null) ?: false
    return DirectoryListRequest(location, recursive)
}

/**
 * Null only when "path" is missing; the directory name may be null and is passed to
 * `Directory.fromName` as is.
 */
fun parseFilePath(call: PluginCall): FileLocation? {
    val path = call.getString("path", null) ?: return null
    val directoryName = call.getString("directory", null)
    val directory = Directory.fromName(directoryName)
    return FileLocation(directory, path)
}

@SuppressLint("Recycle")
fun readExifData(context: Context, uri: Uri): TextOrExifHolder {
    var input: InputStream? = null
    // An I/O failure is logged and yields a holder with no reader. This includes a missing file,
    // since `FileNotFoundException` is an `IOException`. The stream is closed in every case, and
    // errors from closing are ignored.
    return try {
        input = context.contentResolver.openInputStream(uri)
        TextOrExifHolder(ExifReader(input))
    } catch (e: IOException) {
        Logger.error("Error loading exif data from image", e)
        TextOrExifHolder(null as ExifReader?)
    } finally {
        try {
            input?.close()
        } catch (ignored: IOException) {
        }
    }
}

fun Result<Any?>.wrapResult(): Result<Any?> {
    // A success passes through untouched. `ErrorResult` is checked first so already-mapped errors
    // are not wrapped again, and other exceptions are mapped to the matching failure type.
    return exceptionOrNull()?.let { e ->
        Result.failure(
            when (e) {
                is ErrorResult -> e
                is FileNotFoundException -> FileNotFoundFailure(e)
                is ActivityNotFoundException -> ActivityNotFoundFailure(e)
                else -> GenericFailure(e)
            },
        )
    } ?: this
}

fun PluginCall.finishCall(data: JSObject? = null) {
    // Keep-alive is cleared before resolving so the call is not retained after it completes.
    setKeepAlive(false)
    if (data != null) {
        resolve(data)
    } else {
        resolve()
    }
}

fun PluginCall.rejectWithError(error: CallError) {
    // Rejects with the error's message and code and no exception attached.
    reject(error.message, error.code, null as Exception?)
}

// Runs the block without dispatching, with the thread context switched to the given context.
suspend fun <T, V> runUndispatched(
    context: CoroutineContext,
    value: V,
    countOrElement: Any?,
    block: suspend (V) -> T,
): T = suspendCoroutineUninterceptedOrReturn { continuation ->
    val oldValue = updateThreadContext(context, countOrElement)
    // If the block suspends, `startCoroutineUninterceptedOrReturn` returns the suspension marker,
    // which passes straight back to the outer suspension.
    try {
        block.startCoroutineUninterceptedOrReturn(value, ContinuationWithContext(continuation, context))
    } finally {
        // Restoring in `finally` puts the thread's previous context back whether the block
        // returns, throws or suspends.
        restoreThreadContext(context, oldValue)
    }
}

/**
 * If the action throws, its own exception propagates, with the original cause attached as
 * suppressed unless they are the same object.
 */
suspend fun <T> FlowCollector<T>.invokeCompletionAction(
    action: suspend FlowCollector<T>.(Throwable?) -> Unit,
    cause: Throwable?,
) {
    try {
        action(cause)
    } catch (e: Throwable) {
        if (cause != null && cause !== e) {
            e.addSuppressedCompat(cause)
        }
        throw e
    }
}

// Older runtimes only offer addSuppressed through reflection.
fun Throwable.addSuppressedCompat(exception: Throwable) {
    if (this !== exception) {
        // A null version takes the direct `addSuppressed` path. On older releases, if the
        // reflective lookup yields no method, nothing is attached.
        val version = ReflectSdkVersion.sdkVersion
        if (version != null && version < Build.VERSION_CODES.KITKAT) {
            val method = ReflectThrowable.addSuppressed
            if (method != null) {
                method.invoke(this, exception)
                return
            }
        } else {
            addSuppressed(exception)
        }
    }
}

// Returns the upstream failure, or rethrows failures of the downstream collector.
@OptIn(InternalCoroutinesApi::class)
suspend fun <T> Flow<T>.catchUpstream(collector: FlowCollector<T>): Throwable? {
    // Remembers what the collector threw, so a failure caught below can be told apart from one
    // raised by the flow itself.
    var fromDownstream: Throwable? = null
    try {
        collect { value ->
            try {
                collector.emit(value)
            } catch (e: Throwable) {
                fromDownstream = e
                throw e
            }
        }
    } catch (e: Throwable) {
        val downstream = fromDownstream
        // An exception that is the collector's own, or the job's own cancellation, is rethrown as
        // is.
        if (downstream == null || downstream != e) {
            val job = coroutineContext[Job]
            if (job == null || !job.isCancelled || job.getCancellationException() != e) {
                // With no collector failure, the flow's error is returned instead of thrown.
                if (downstream == null) {
                    return e
                }
                // If the flow only reported cancellation while the collector failed, the
                // collector's error wins. Otherwise the flow's error wins and the collector's is
                // attached to it as suppressed.
                if (e is CancellationException) {
                    downstream.addSuppressedCompat(e)
                    throw downstream
                }
                e.addSuppressedCompat(downstream)
                throw e
            }
        }
        throw e
    }
    return null
}

/**
 * For example, (2, 5, 4) throws `IndexOutOfBoundsException`, (3, 2, 5) throws
 * `IllegalArgumentException`, and an empty range such as (2, 2, 4) passes.
 */
fun checkRange(fromIndex: Int, toIndex: Int, size: Int) {
    if (fromIndex < 0 || toIndex > size) {
        throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
    }
    if (fromIndex > toIndex) {
        throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
    }
}

/**
 * Only checked exceptions are swallowed; a `RuntimeException` from `close` still propagates.
 */
fun Closeable?.closeQuietly() {
    if (this != null) {
        try {
            close()
        } catch (e: RuntimeException) {
            throw e
        } catch (ignored: Exception) {
        }
    }
}

/**
 * A context holding a `Job` is rejected. An empty context returns the same flow, and any other
 * context wraps it in a channel-backed operator that suspends when the buffer is full.
 */
fun <T> Flow<T>.flowInContext(context: CoroutineContext): Flow<T> {
    if (context[Job] != null) {
        throw IllegalArgumentException("Flow context cannot contain job in it. Had $context")
    }
    if (context == EmptyCoroutineContext) {
        return this
    }
    return ChannelFlowOperatorImpl(this, context, Channel.OPTIONAL_CHANNEL, BufferOverflow.SUSPEND)
}

/**
 * Copies until end of stream; neither stream is flushed or closed here.
 */
fun copyStream(input: InputStream, output: OutputStream) {
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val count = input.read(buffer)
        if (count == -1) {
            return
        }
        output.write(buffer, 0, count)
    }
}

/**
 * Copies in chunks of at most `DEFAULT_BUFFER_SIZE` (8192): a count of 10000 reads 8192 and then
 * 1808. A zero or negative count copies nothing.
 */
fun ByteSource.copyBytes(sink: ByteSink, count: Int) {
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var remaining = count
    while (remaining > 0) {
        val bytesToCopy = minOf(remaining, buffer.size)
        val read = read(buffer, 0, bytesToCopy)
        // Any short read throws, even if more bytes could arrive on a later read.
        if (read != bytesToCopy) {
            throw IOException("Failed to copy the given amount of bytes from the inputstream to the output stream.")
        }
        remaining -= read
        sink.write(buffer, 0, read)
    }
}

/**
 * An `IntArray` is widened into a new array, a `LongArray` is returned as the same instance, and
 * anything else gives null.
 */
fun Serializable?.toLongArray(): LongArray? {
    return when (this) {
        is IntArray -> LongArray(size) { index -> this[index].toLong() }
        is LongArray -> this
        else -> null
    }
}

fun ByteArray.startsWith(prefix: ByteArray?): Boolean {
    // A null prefix or one longer than the array gives false. An empty prefix matches any array.
    if (prefix == null || size < prefix.size) {
        return false
    }
    prefix.indices.forEach { index ->
        if (this[index] != prefix[index]) {
            return false
        }
    }
    return true
}
