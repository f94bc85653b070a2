/*
 * Answers a URI as an object holding its string form under "uri".
 */
package app.results

import android.net.Uri
import com.getcapacitor.JSObject

object ResultHelpers {
    fun uriToResult(uri: Uri): JSObject = JSObject().put("uri", uri.toString())
}
