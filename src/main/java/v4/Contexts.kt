package v4

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flowOn
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** Resumes [completion], but reports [context] as its own. */
class j<T>(private val completion: Continuation<T>, override val context: CoroutineContext) : Continuation<T> {
    override fun resumeWith(result: Result<T>) = completion.resumeWith(result)
}

/**
 * [flow] collected in [context]. A [capacity] of -3 asks for no buffer of its own beyond the
 * channel that the context switch needs; other capacities buffer with [overflow].
 */
fun <T> b_2(flow: Flow<T>, context: CoroutineContext, capacity: Int, overflow: BufferOverflow): Flow<T> =
    (if (capacity == -3) flow else flow.buffer(capacity, overflow)).flowOn(context)
