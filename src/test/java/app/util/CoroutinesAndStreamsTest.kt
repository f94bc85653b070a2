/*
 * Checks the coroutine and stream helpers under Robolectric: flow context switching, catching
 * upstream failures, undispatched blocks, completion actions, FileReadCoroutine, byte copying,
 * range checks and array conversions. Suspending checks run inside runBlocking, and failing ones
 * go through the failure helper.
 */
package app.util

import android.net.Uri
import app.clipboard.ContentInfoHolder
import app.filesystem.FileReadCoroutine
import app.io.ByteSink
import app.io.ByteSource
import app.io.IoHelpers
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import kotlin.coroutines.EmptyCoroutineContext

/** Jobs 14, 18 and 19: flows, coroutine helpers, streams and arrays. */
@RunWith(RobolectricTestRunner::class)
@OptIn(InternalCoroutinesApi::class)
class CoroutinesAndStreamsTest {
    /**
     * Runs the block to its end on a blocking coroutine and returns what it threw, or null when it
     * finished.
     */
    private fun failure(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull()

    @Test
    fun blockFlowEmitsWhatItsBlockEmits() = runBlocking {
        assertEquals(listOf<Any?>(1, 2), ContentInfoHolder { emit(1); emit(2) }.toList())
    }

    @Test
    fun flowInContextRunsUpstreamThereAndRejectsAJob() = runBlocking {
        val names = flow { emit(Thread.currentThread().name) }
        // Dispatchers.IO shares its threads with Dispatchers.Default, so an upstream moved there
        // reports a DefaultDispatcher-worker thread name.
        assertTrue(names.flowInContext(Dispatchers.IO).single().startsWith("DefaultDispatcher-worker"))
        // An empty context changes nothing, so the very same flow comes back.
        assertSame(names, names.flowInContext(EmptyCoroutineContext))
        // A Job in the context is refused with IllegalArgumentException.
        assertTrue(runCatching { names.flowInContext(Job()) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun catchUpstreamReturnsUpstreamFailuresAndRethrowsDownstreamOnes() = runBlocking {
        val upstream = IOException("up")
        // An upstream failure is returned rather than thrown, an upstream that ends without
        // failing returns null, and a failure in the collector itself still propagates.
        assertSame(upstream, flow { emit(1); throw upstream }.catchUpstream(FlowCollector {}))
        assertNull(flowOf(1).catchUpstream(FlowCollector {}))
        val downstream = IllegalStateException("down")
        assertSame(downstream, failure { flowOf(1).catchUpstream(FlowCollector { throw downstream }) })
    }

    @Test
    fun runUndispatchedRunsTheBlockInTheGivenContext() = runBlocking {
        val local = ThreadLocal<String>()
        val context = CoroutineName("inner") + local.asContextElement("set")
        // The block runs with 21 in the given context, so it sees the name "inner", the
        // thread-local value "set" and 21 * 2 = 42.
        val seen = runUndispatched(context, 21, null) { value: Int -> "${currentCoroutineContext()[CoroutineName]?.name} ${local.get()} ${value * 2}" }
        assertEquals("inner set 42", seen)
        assertNull(local.get())
        // Removing an element's own key leaves an empty context; removing a key it lacks returns
        // it unchanged.
        assertSame(EmptyCoroutineContext, minusKey(CoroutineName("a"), CoroutineName))
        assertEquals(CoroutineName("a"), minusKey(CoroutineName("a"), Job))
    }

    @Test
    fun completionActionFailuresKeepTheCauseAsSuppressed() {
        val cause = IOException("cause")
        // When the action throws its own exception, the original cause is attached to it as its
        // single suppressed exception.
        val thrown = failure { FlowCollector<Int> {}.invokeCompletionAction({ throw IllegalStateException("action") }, cause) }!!
        assertSame(cause, thrown.suppressed.single())
        val rethrown = IOException("again")
        // When the action rethrows the cause itself, that exception propagates without suppressing
        // itself.
        assertSame(rethrown, failure { FlowCollector<Int> {}.invokeCompletionAction({ throw it!! }, rethrown) })
        assertEquals(0, rethrown.suppressed.size)
        // Self-suppression would make Throwable.addSuppressed throw, so the compat form leaves the
        // list empty instead.
        rethrown.addSuppressedCompat(rethrown)
        assertEquals(0, rethrown.suppressed.size)
    }

    @Test
    fun fileReadCoroutinePassesItsValuesOn() = runBlocking {
        val stored = FileReadResult(Uri.parse("file:///a"), EntryType.FILE, 1, "YQ==")
        val received = FileReadResult(Uri.parse("file:///b"), EntryType.FILE, 1, "Yg==")
        var seen: List<FileReadResult>? = null
        val block: suspend (FileReadResult, FileReadResult) -> Unit = { a, b -> seen = listOf(a, b) }
        // invoke passes the stored value first and the received one second to the two-argument
        // block.
        FileReadCoroutine(block, stored, 2).invoke(received)
        assertEquals(listOf(stored, received), seen)
        val collected = mutableListOf<Any?>()
        // With a collector and a buffered flow, invoke collects the flow into the collector, so 1
        // and 2 arrive in order. buffer yields the internal ChannelFlow, hence the opt-in on the
        // class.
        FileReadCoroutine(FlowCollector<Any?> { collected.add(it) }, flowOf(1, 2).buffer() as ChannelFlow<*>, 3).invoke(this)
        assertEquals(listOf<Any?>(1, 2), collected)
    }

    @Test
    fun streamsCopyExactlyAndFailShort() {
        // 20000 bytes is more than two 8192-byte chunks, so each copy below takes several reads.
        val data = ByteArray(20000) { it.toByte() }
        val copied = ByteArrayOutputStream()
        copyStream(ByteArrayInputStream(data), copied)
        assertArrayEquals(data, copied.toByteArray())
        val sink = ByteArrayOutputStream()
        ByteSource(ByteArrayInputStream(data)).copyBytes(ByteSink(sink), 20000)
        assertArrayEquals(data, sink.toByteArray())
        val short = ByteArrayOutputStream()
        // Only 9000 of the 10000 requested bytes exist. The first 8192-byte chunk is written, the
        // remaining 808 are not, and the shortfall raises IOException.
        val error = runCatching { ByteSource(ByteArrayInputStream(data, 0, 9000)).copyBytes(ByteSink(short), 10000) }.exceptionOrNull()
        assertTrue(error is IOException && short.size() == 8192)
        Closeable { throw IOException("ignored") }.closeQuietly()
        assertTrue(runCatching { Closeable { throw IllegalStateException() }.closeQuietly() }.isFailure)
    }

    @Test
    fun rangesAndArraysFollowTheirRules() {
        // An empty range at 2 passes. An end of 5 past a size of 4 fails with
        // IndexOutOfBoundsException, and a start of 3 after an end of 2 fails with
        // IllegalArgumentException.
        checkRange(2, 2, 4)
        assertTrue(runCatching { checkRange(2, 5, 4) }.exceptionOrNull() is IndexOutOfBoundsException)
        assertTrue(runCatching { checkRange(3, 2, 5) }.exceptionOrNull() is IllegalArgumentException)
        IoHelpers.checkRange(0, 1)
        // The IoHelpers form rejects a negative first value and a zero second one.
        assertTrue(runCatching { IoHelpers.checkRange(-1, 1) }.isFailure && runCatching { IoHelpers.checkRange(0, 0) }.isFailure)
        val bytes = byteArrayOf(1, 2, 3)
        // A prefix or an empty array matches; a differing byte, a longer array or null does not.
        assertEquals(listOf(true, true, false, false, false), listOf(byteArrayOf(1, 2), byteArrayOf(), byteArrayOf(1, 3), byteArrayOf(1, 2, 3, 4), null).map { bytes.startsWith(it) })
        assertArrayEquals(longArrayOf(1, 2), intArrayOf(1, 2).toLongArray())
        val longs = longArrayOf(3)
        assertSame(longs, longs.toLongArray())
        assertNull("text".toLongArray())
        assertEquals(listOf("a"), "a".toSingletonList())
    }
}
