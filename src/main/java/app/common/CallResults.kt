/*
 * Turns failures into a message and a code, and turns result maps into JSObjects.
 */
package app.common

import app.errors.FileNotFoundFailure
import app.filesystem.CallError
import app.util.DirectoryTargetException
import app.util.MissingFileException
import com.getcapacitor.JSObject
import org.json.JSONObject

/** The rejection of a failed call, naming the method that failed. */
fun toCallError(methodName: String, throwable: Throwable): CallError {
    // e.g. a DirectoryTargetException from readFile gives "readFile failed: The path is a
    // directory" with IS_DIRECTORY.
    val code = when (throwable) {
        is FileNotFoundFailure, is MissingFileException -> "FILE_NOT_FOUND"
        is DirectoryTargetException -> "IS_DIRECTORY"
        else -> "OS_ERROR"
    }
    return CallError("$methodName failed: ${throwable.message}", code)
}

fun toJsObject(result: Map<String, Any?>): JSObject {
    val json = JSObject()
    // Nulls are stored as JSONObject.NULL so the key stays in the JSON instead of being removed.
    result.forEach { (key, value) -> json.put(key, value ?: JSONObject.NULL) }
    return json
}
