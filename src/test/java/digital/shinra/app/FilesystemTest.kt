/*
 * Checks the filesystem plugin's calls through AppHost: writing with overwrite or append, reading
 * as text or base64, chunked byte-range reads from files and content URIs, media scanning and
 * rejections. It also checks the parsers that turn call arguments into locations, ranges and
 * requests.
 */
package digital.shinra.app

import android.net.Uri
import app.filesystem.DirectoryListRequest
import app.filesystem.FileCopyRequest
import app.util.Directory
import app.util.FileLocation
import app.util.parseByteRange
import app.util.parseCopyRequest
import app.util.parseDirectoryRequest
import app.util.parseFilePath
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilesystemTest {
    private lateinit var host: AppHost

    @Before
    fun start() {
        host = AppHost()
    }

    private fun call(method: String, json: String) = host.call("Filesystem", method, JSObject(json))

    /**
     * Writes UTF-8 text under DATA, overwriting unless append is true.
     */
    private fun write(path: String, data: String, append: Boolean = false) =
        call("writeFile", """{"path":"$path","directory":"DATA","data":"$data","encoding":"utf8","append":$append}""")

    /**
     * An empty encoding name makes the answer base64 instead of text.
     */
    private fun read(path: String, encoding: String = "utf8") =
        call("readFile", """{"path":"$path","directory":"DATA","encoding":"$encoding"}""")

    @Test
    fun writeFileAnswersUriAndReadFileGivesTextOrBase64() {
        val file = File(host.activity.filesDir, "notes/a.txt")
        assertEquals(listOf(JSObject().put("uri", Uri.fromFile(file).toString()).toString()), write("notes/a.txt", "hello world"))
        assertEquals(listOf("""{"data":"hello world"}"""), read("notes/a.txt"))
        assertEquals(listOf("""{"data":"aGVsbG8gd29ybGQ="}"""), read("notes/a.txt", ""))
    }

    @Test
    fun appendAnswersNothingAndOverwriteReplaces() {
        write("a.txt", "hello")
        // An append answers with no data, and its text is added after what was there.
        assertEquals(listOf("resolved"), write("a.txt", " world", append = true))
        assertEquals(listOf("""{"data":"hello world"}"""), read("a.txt"))
        write("a.txt", "x")
        assertEquals(listOf("""{"data":"x"}"""), read("a.txt"))
    }

    @Test
    fun writingAMediaFileScansIt() {
        write("pic.jpg", "not really a picture")
        write("notes.txt", "text")
        // Only the .jpg file is passed to the media scanner; the .txt one is not.
        assertEquals(setOf(File(host.activity.filesDir, "pic.jpg").absolutePath), ShadowMediaScannerConnection.getSavedPaths())
    }

    @Test
    fun readFileInChunksStreamsTheByteRangeThenEnds() {
        write("a.txt", "hello world")
        // Offset 6, length 5 of "hello world" is "world"; each chunked read ends with a bare
        // resolve.
        assertEquals(listOf("""{"data":"world"}""", "resolved"), chunks("a.txt", """"offset":6,"length":5"""))
        // Length is cut at the end of the file: from offset 10 only "d" is left.
        assertEquals(listOf("""{"data":"d"}""", "resolved"), chunks("a.txt", """"offset":10,"length":50"""))
        // An offset equal to the 11-byte length gives no chunk, only the end.
        assertEquals(listOf("resolved"), chunks("a.txt", """"offset":11"""))
        write("big.txt", "b".repeat(10000))
        // 10000 bytes come in chunks of 8192 and 10000 - 8192 = 1808.
        assertEquals(listOf(8192, 1808), chunks("big.txt", """"offset":0""").dropLast(1).map { JSONObject(it).getString("data").length })
    }

    @Test
    fun readFileInChunksReadsAContentUri() {
        val file = File(host.activity.cacheDir, "shared.txt").apply { writeText("hello world") }
        val uri = DeviceFiles.add(file)
        // The content URI is read through DeviceFiles; bytes 2 to 4 of "hello world" are "llo".
        val answers = call("readFileInChunks", """{"path":"$uri","offset":2,"length":3,"encoding":"utf8"}""")
        assertEquals(listOf("""{"data":"llo"}""", "resolved"), answers)
    }

    private fun chunks(path: String, range: String) =
        call("readFileInChunks", """{"path":"$path","directory":"DATA","encoding":"utf8",$range}""")

    @Test
    fun readAnswersTheFileResult() {
        write("a.txt", "hi")
        val result = JSONObject(call("read", """{"path":"a.txt","directory":"DATA"}""").single())
        // read answers base64 data with the byte count, so "hi" gives type file, size 2 and
        // "aGk=".
        assertEquals(listOf("file", 2, "aGk="), listOf(result.get("type"), result.get("size"), result.get("data")))
    }

    @Test
    fun missingFilesDirectoriesAndMissingPathsAreRejected() {
        File(host.activity.filesDir, "folder").mkdirs()
        val missing = call("readFile", """{"path":"none.txt","directory":"DATA"}""").single()
        // Rejections name the failing method first and end with the error code.
        assertTrue(missing, missing.startsWith("rejected \"readFile failed: File does not exist") && missing.endsWith("FILE_NOT_FOUND"))
        val missingChunks = chunks("none.txt", """"offset":0""").single()
        assertTrue(missingChunks, missingChunks.startsWith("rejected \"readFileInChunks failed: File does not exist"))
        assertTrue(call("read", """{"path":"none.txt","directory":"DATA"}""").single().startsWith("rejected \"read failed"))
        assertEquals(listOf("rejected \"readFileInChunks failed: The path is a directory\" IS_DIRECTORY"), chunks("folder", """"offset":0"""))
        for (method in listOf("readFile", "writeFile", "readFileInChunks", "read")) {
            // Every method checks for a path first and rejects in the same words when it is
            // absent.
            assertEquals(listOf("rejected \"Parameter 'path' is required\" INVALID_ARGUMENT"), call(method, """{"data":"x"}"""))
        }
    }

    @Test
    fun parsersTurnArgumentsIntoLocationsAndRanges() {
        // A call whose answers are dropped, built only to carry arguments to the parsers.
        fun args(json: String) = PluginCall("m", JSObject(json)) { _, _, _, _ -> }
        // Directory names match in any case, and an unknown one leaves no directory while the path
        // is kept.
        assertEquals(FileLocation(Directory.DATA, "a"), parseFilePath(args("""{"path":"a","directory":"data"}""")))
        assertEquals(FileLocation(null, "/a"), parseFilePath(args("""{"path":"/a","directory":"ELSEWHERE"}""")))
        assertNull(parseFilePath(args("{}")))
        // A negative offset becomes 0 and a length of 0 becomes Int.MAX_VALUE, so the range runs
        // to the end of the file.
        assertEquals(0 to Int.MAX_VALUE, parseByteRange(args("""{"offset":-5,"length":0}""")))
        assertEquals(3 to 4, parseByteRange(args("""{"offset":3,"length":4}""")))
        val cache = Directory.CACHE
        // directory applies to both ends, toDirectory only to the destination, and without to
        // there is no request.
        assertEquals(FileCopyRequest(FileLocation(cache, "a"), FileLocation(cache, "b")), parseCopyRequest(args("""{"from":"a","to":"b","directory":"CACHE"}""")))
        assertEquals(FileLocation(Directory.DATA, "b"), parseCopyRequest(args("""{"from":"a","to":"b","toDirectory":"DATA"}"""))!!.to)
        assertNull(parseCopyRequest(args("""{"from":"a"}""")))
        assertEquals(DirectoryListRequest(FileLocation(null, "d"), false), parseDirectoryRequest(args("""{"path":"d"}""")))
        assertEquals(true, parseDirectoryRequest(args("""{"path":"d","recursive":true}"""))!!.recursive)
    }
}
