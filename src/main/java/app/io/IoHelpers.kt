/*
 * Rejects a negative offset or a length below one with IllegalArgumentException.
 */
package app.io

object IoHelpers {
    /** A byte range starts at 0 or later and holds at least one byte. */
    fun checkRange(offset: Int, length: Int) {
        require(offset >= 0) { "Invalid offset: $offset" }
        require(length > 0) { "Invalid length: $length" }
    }
}
