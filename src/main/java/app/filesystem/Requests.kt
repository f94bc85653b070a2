/*
 * Carries requests and errors between filesystem calls; the aborted collector throws its error on
 * the first emit, so a flow collected into it stops with that error.
 */
package app.filesystem

import app.util.FileLocation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The message and code that a rejected call answers. */
data class CallError(val message: String, val code: String)

data class FileCopyRequest(val from: FileLocation, val to: FileLocation)

data class DirectoryListRequest(val location: FileLocation, val recursive: Boolean)

/** The chunks of a read in chunks. */
typealias ChunkSource = Flow<Any?>

/** A collector that failed before collection: it rethrows [error] instead of collecting. */
class AbortedCollector(val error: Throwable) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = throw error
}
