/*
 * Skips to the offset, then reads and emits until the length is used up or the stream ends.
 */
package app.streams

import app.util.ReadOptions
import java.io.InputStream

/**
 * Reads the byte range of [options] from [input] in chunks of at most [chunkSize] bytes and hands
 * each chunk, encoded with the options' encoding, to [emit].
 */
suspend fun readChunked(input: InputStream, options: ReadOptions, chunkSize: Int, emit: suspend (String) -> Unit) {
    var toSkip = options.offset.toLong()
    while (toSkip > 0) {
        val skipped = input.skip(toSkip)
        if (skipped <= 0) {
            // skip may stop early without reaching the end, so one read tells whether bytes remain.
            if (input.read() == -1) return
            toSkip--
        } else {
            toSkip -= skipped
        }
    }
    // One buffer is reused; each chunk is encoded from a copy of just the bytes read.
    val buffer = ByteArray(chunkSize)
    var remaining = options.length
    while (remaining > 0) {
        // The last read shrinks to what remains, e.g. length 10 with chunkSize 4 emits 4, 4 and 2
        // bytes.
        val count = input.read(buffer, 0, minOf(remaining, chunkSize))
        if (count == -1) return
        // A zero-byte read loops again without emitting.
        if (count > 0) {
            emit(options.encoding.encode(buffer.copyOf(count)))
            remaining -= count
        }
    }
}
