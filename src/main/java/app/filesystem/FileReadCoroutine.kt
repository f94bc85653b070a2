/*
 * Runs one of four suspend jobs chosen by kind, taking its inputs from the untyped first and
 * second slots and the invoke argument. Only the plugin constructor supplies a plugin, and it
 * fixes kind 1, so the !! in that branch depends on it. Each branch casts its slots to the types
 * it expects, so mismatched arguments throw ClassCastException when invoke runs.
 */
package app.filesystem

import app.chunks.ChunkEmitLambda
import app.common.toCallError
import app.common.toJsObject
import app.streams.readChunked
import app.util.FileLocation
import app.util.FileReadResult
import app.util.MissingFileException
import app.util.ReadOptions
import app.util.finishCall
import app.util.rejectWithError
import com.capacitorjs.plugins.filesystem.FilesystemPlugin
import com.getcapacitor.PluginCall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.internal.ChannelFlow
import java.io.File
import java.io.FileInputStream

/**
 * Suspend block whose work is picked by [kind]: 0 streams a file to a flow collector,
 * 1 reads through the plugin's controller and answers the call, 2 hands its argument to a
 * two-argument block, and any other value collects a [ChannelFlow] through a producer channel.
 */
@OptIn(InternalCoroutinesApi::class)
class FileReadCoroutine private constructor(
    private val kind: Int,
    private val plugin: FilesystemPlugin?,
    private val first: Any?,
    private val second: Any?,
) : suspend (Any?) -> Unit {

    constructor(plugin: FilesystemPlugin, location: FileLocation, call: PluginCall) : this(1, plugin, location, call)

    constructor(first: Any?, second: Any?, kind: Int) : this(kind, null, first, second)

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(receiver: Any?) {
        when (kind) {
            0 -> {
                val collector = receiver as FlowCollector<*>
                val path = first as String
                val file = File(path)
                // A missing path fails before any stream is opened; use closes the stream even if
                // the chunked read throws.
                if (!file.exists()) {
                    throw MissingFileException(path, null)
                }
                // Passes DEFAULT_BUFFER_SIZE, 8192, as the size argument and sends chunks to the
                // collector through ChunkEmitLambda.
                FileInputStream(file).use { stream ->
                    readChunked(stream, second as ReadOptions, DEFAULT_BUFFER_SIZE, ChunkEmitLambda(collector, null, 1))
                }
            }
            1 -> {
                val call = second as PluginCall
                // Only one of the two handlers runs: success sends the result as a JS object, and
                // failure rejects with an error built from the method name.
                plugin!!.controller.read(first as FileLocation)
                    .onSuccess { call.finishCall(toJsObject(it.toResult())) }
                    .onFailure { call.rejectWithError(toCallError(call.methodName, it)) }
            }
            2 -> {
                val block = first as suspend (FileReadResult, FileReadResult) -> Unit
                // The stored second value is passed before the invoke argument.
                block(second as FileReadResult, receiver as FileReadResult)
            }
            else -> {
                val collector = first as FlowCollector<Any?>
                val channelFlow = second as ChannelFlow<Any?>
                // produceImpl starts a producer in the given scope, and emitAll forwards each
                // element to the collector until the channel closes.
                collector.emitAll(channelFlow.produceImpl(receiver as CoroutineScope))
            }
        }
    }
}
