/*
 * Bundles read and write options into the argument objects that filesystem call steps are built
 * with.
 */
package app.requests

import app.util.CharsetCompat
import app.util.ReadOptions
import app.util.WriteMode

class ReadFileArgs(val options: ReadOptions)

/** What a write puts in the file: [data] in [encoding], replacing or appending by [mode]. */
class WriteOptions(val data: String, val encoding: CharsetCompat, val mode: WriteMode)

class WriteFileArgs(val options: WriteOptions)
