/*
 * Plays a file of bridge calls against the app under Robolectric, one call per line in file order,
 * and prints each answer prefixed with its plugin and method, e.g. "Camera.takePhoto ...".
 */
package digital.shinra.app

import com.getcapacitor.JSObject
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The example: plays the web page under Robolectric. Each line of the calls file (system property
 * "calls") is `{"plugin", "method", "data", "device"}`; the call goes through MainActivity's bridge
 * and each answer is printed on a line of its own. "device" lists what the device's camera,
 * gallery or editor app gives back to each activity the call starts.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val host = AppHost()
        File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }.forEach { line ->
            val request = JSONObject(line)
            val name = request.getString("plugin") + "." + request.getString("method")
            val device = request.optJSONArray("device")
            // A missing "device" array gives no actions; otherwise its entries become the actions
            // in the same order, spread as varargs.
            val actions = Array(device?.length() ?: 0) { device!!.getJSONObject(it) }
            // Missing data becomes an empty object, so every call gets a JSObject.
            val data = JSObject(request.optJSONObject("data")?.toString() ?: "{}")
            host.call(request.getString("plugin"), request.getString("method"), data, *actions)
                .forEach { println("$name $it") }
        }
    }
}
