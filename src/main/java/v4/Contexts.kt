package v4

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** Resumes [completion], but reports [context] as its own. */
class j<T>(private val completion: Continuation<T>, override val context: CoroutineContext) : Continuation<T> {
    override fun resumeWith(result: Result<T>) = completion.resumeWith(result)
}
