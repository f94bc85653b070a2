@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package w4

import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlin.coroutines.CoroutineContext

/** The thread-context switch of kotlinx-coroutines: m installs a context's thread elements, g restores the old state. */
object a_2 {
    fun m(context: CoroutineContext, countOrElement: Any?): Any? = updateThreadContext(context, countOrElement)

    fun g(context: CoroutineContext, oldState: Any?) = restoreThreadContext(context, oldState)
}
