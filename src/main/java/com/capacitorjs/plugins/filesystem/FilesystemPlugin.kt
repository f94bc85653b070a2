/*
 * Answers the filesystem calls from coroutines on an IO scope: each method reads the path,
 * rejecting INVALID_ARGUMENT when it is missing, then builds a suspend step from its options and
 * runs it. Whole reads and writes resolve the location first and pass the target to their step,
 * the chunked read collects a flow on a kept-alive call, and read leaves everything to its own
 * coroutine. Failures caught here go through wrapResult and toCallError, so the rejection names
 * the method and has a code.
 */
package com.capacitorjs.plugins.filesystem

import annotation.CapacitorPlugin
import app.clipboard.ContentInfoHolder
import app.common.toCallError
import app.filesystem.FileReadCoroutine
import app.requests.ReadFileArgs
import app.requests.WriteFileArgs
import app.requests.WriteOptions
import app.util.FileLocation
import app.util.ReadOptions
import app.util.UriTarget
import app.util.WriteMode
import app.util.charset
import app.util.finishCall
import app.util.parseByteRange
import app.util.parseFilePath
import app.util.rejectWithError
import app.util.wrapResult
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import plugins.filesystem.io.FileController
import plugins.filesystem.io.FilesystemSuspendLambda

@CapacitorPlugin(name = "Filesystem")
class FilesystemPlugin : Plugin() {
    lateinit var controller: FileController
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun load() {
        controller = FileController(context)
    }

    @PluginMethod
    fun readFile(call: PluginCall) {
        val location = locationOf(call) ?: return
        // With no offset or length given to ReadOptions, the whole file is covered.
        val args = ReadFileArgs(ReadOptions(call.getString("encoding", null).charset))
        runOnTarget(call, location, FilesystemSuspendLambda(this, args, call, null, 5))
    }

    @PluginMethod
    fun writeFile(call: PluginCall) {
        val location = locationOf(call) ?: return
        val data = call.getString("data", null)
            ?: return call.reject("Parameter 'data' is required", "INVALID_ARGUMENT", null)
        // append defaults to false, and a null from getBoolean also gives OVERWRITE.
        val mode = if (call.getBoolean("append", false) == true) WriteMode.APPEND else WriteMode.OVERWRITE
        val args = WriteFileArgs(WriteOptions(data, call.getString("encoding", null).charset, mode))
        runOnTarget(call, location, FilesystemSuspendLambda(this, args, call, null, 6))
    }

    /** Answers each chunk of the byte range as `{data}` on the kept-alive call, then ends it. */
    @PluginMethod
    @Suppress("UNCHECKED_CAST")
    fun readFileInChunks(call: PluginCall) {
        val location = locationOf(call) ?: return
        val (offset, length) = parseByteRange(call)
        val options = ReadOptions(call.getString("encoding", null).charset, offset, length)
        val body = FilesystemSuspendLambda(options, controller, UriTarget(location), null, 0)
        // Without keepAlive the first resolve would end the call, and later chunks could not be
        // answered.
        call.setKeepAlive(true)
        scope.launch {
            try {
                // collect returns only after the last chunk has been answered, so finishCall comes
                // after every resolve.
                ContentInfoHolder(body as suspend FlowCollector<Any?>.() -> Unit).collect { chunk ->
                    call.resolve(JSObject().put("data", chunk as String))
                }
                call.finishCall()
            } catch (e: Exception) {
                reject(call, e)
            }
        }
    }

    @PluginMethod
    fun read(call: PluginCall) {
        val location = locationOf(call) ?: return
        scope.launch { FileReadCoroutine(this@FilesystemPlugin, location, call).invoke(null) }
    }

    private fun locationOf(call: PluginCall): FileLocation? =
        parseFilePath(call) ?: run {
            // The rejection is sent here, so callers only need to return on null.
            call.reject("Parameter 'path' is required", "INVALID_ARGUMENT", null)
            null
        }

    /** Resolves the location, then runs [body] with the target off the main thread. */
    @Suppress("UNCHECKED_CAST")
    private fun runOnTarget(call: PluginCall, location: FileLocation, body: FilesystemSuspendLambda) {
        scope.launch {
            try {
                // getOrThrow turns a failed resolution into an exception, which is caught below
                // like a failure of the step.
                val target = controller.uriResolver.resolveTarget(location).getOrThrow()
                (body as suspend (Any?) -> Any?).invoke(target)
            } catch (e: Exception) {
                reject(call, e)
            }
        }
    }

    private fun reject(call: PluginCall, e: Exception) {
        // The exception goes through wrapResult before toCallError picks the code and prefixes the
        // method name, e.g. "writeFile failed: ...".
        call.rejectWithError(toCallError(call.methodName, Result.failure<Any?>(e).wrapResult().exceptionOrNull()!!))
    }
}
