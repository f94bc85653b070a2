/*
 * Holds the two steps of a chunked read's flow: one emits each chunk into the flow's collector,
 * and the other runs when the flow ends, in the shape CompletingSource takes for its completion.
 */
package app.chunks

import android.net.Uri
import android.util.Log
import app.content.ContentAccess
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.Continuation

/**
 * Hands each chunk of a read in chunks to [collector]. [kind] tells which read the chunks come
 * from (0 a content URI, 1 a local file); both emit the chunk as it is. A null [completion]
 * makes this a template that any number of reads may use.
 */
class ChunkEmitLambda(
    private val collector: FlowCollector<*>,
    completion: Continuation<Any?>?,
    val kind: Int,
) : suspend (String) -> Unit {
    /**
     * The cast lets a chunk go to a collector of unknown element type; emit suspends until the
     * downstream has taken the chunk.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(chunk: String) {
        (collector as FlowCollector<Any?>).emit(chunk)
    }
}

/** The step run when a read in chunks of the content [uri] ends: it logs how the read ended. */
class ContentCompletionLambda(
    contentAccess: ContentAccess,
    private val uri: Uri,
    completion: Continuation<Any?>?,
) : suspend (FlowCollector<Any?>, Throwable?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>, cause: Throwable?) {
        // A null cause is a normal end; cancellation and failures arrive as the cause.
        if (cause == null) {
            Log.d("ContentChunks", "Finished reading $uri")
        } else {
            Log.w("ContentChunks", "Reading $uri stopped", cause)
        }
    }
}
