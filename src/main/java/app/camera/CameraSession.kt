/*
 * Routes a camera call's outcome to its PluginCall: a result resolves it, and an error rejects it
 * with the error's message and the constant's name as the code.
 */
package app.camera

import android.app.Activity
import app.capture.CameraError
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

/** One camera call in progress: the call it answers and the activity that captures for it. */
class CameraSession(val call: PluginCall, val activity: Activity) {
    fun sendResult(result: JSObject) = call.resolve(result)

    fun sendError(error: CameraError) = call.reject(error.message, error.name, null)
}

/** Answers the session: even ids take a result ([JSObject]), odd ids an error ([CameraError]). */
class CameraCallback(val session: CameraSession, val id: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // The id's parity picks the branch, e.g. 2 resolves and 3 rejects; a value of the other
        // type throws ClassCastException.
        if (id % 2 == 0) session.sendResult(value as JSObject) else session.sendError(value as CameraError)
    }
}

class CameraSettings(val allowEdit: Boolean)
