package androidx.emoji2.text

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.onCompletion

/** The chunks of [flow], with [completion] run once the flow ends, normally or not. */
class CompletingSource(
    flow: Flow<Any?>,
    completion: suspend (FlowCollector<Any?>, Throwable?) -> Unit,
) : Flow<Any?> by flow.onCompletion(completion)
