/*
 * Hands every result, value or exception, straight to the wrapped continuation while reporting a
 * different coroutine context.
 */
package app.util

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** Resumes [completion], but reports [context] as its own. */
class ContinuationWithContext<T>(
    private val completion: Continuation<T>,
    override val context: CoroutineContext,
) : Continuation<T> {
    override fun resumeWith(result: Result<T>) = completion.resumeWith(result)
}
