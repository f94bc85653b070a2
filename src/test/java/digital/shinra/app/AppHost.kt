/*
 * Drives the whole app in a Robolectric test. It installs AndroidKeyStoreProvider and its own
 * media provider, starts MainActivity, sends plugin calls through the bridge and answers, in
 * order, each activity the plugins start for a result. A call ends only once the plugin call is
 * finished, so kept-alive calls that answer many times are gathered whole.
 */
package digital.shinra.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.getcapacitor.JSObject
import keystore.AndroidKeyStoreProvider
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.io.File
import java.security.Security
import java.util.Collections

/**
 * Plays the host of the app under Robolectric: the device's keystore, the web page that sends
 * plugin calls through MainActivity's bridge, and the device's camera, gallery and editor apps.
 */
class AppHost {
    val activity: MainActivity

    init {
        // Any provider already named AndroidKeyStore is removed first, since Security.addProvider
        // does not add a provider whose name is already installed.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreProvider())
        Robolectric.setupContentProvider(DeviceFiles::class.java, "media")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Sends a call and returns its answers, one line each, once it has ended. Each activity that
     * the app starts meanwhile is answered by the next of [device]: `{"cancel": true}`, or
     * `{"file": path}` for the picture or video that the camera, gallery or editor gives back.
     */
    fun call(plugin: String, method: String, data: JSObject = JSObject(), vararg device: JSONObject): List<String> {
        // The callback may add answers from other threads while the loop below polls, so the list
        // is synchronized.
        val answers = Collections.synchronizedList(ArrayList<String>())
        // One device answer is used per started activity, first to last; running out makes
        // removeFirst throw.
        val actions = ArrayDeque(device.toList())
        val call = activity.callPlugin(plugin, method, data) { _, result, message, code ->
            answers.add(
                when {
                    // A rejection reads as rejected "message" CODE, without the code when it is
                    // null; a resolve without data reads as resolved.
                    message != null -> "rejected \"$message\"" + (code?.let { " $it" } ?: "")
                    result == null -> "resolved"
                    else -> result.toString()
                },
            )
        }
        // Ten seconds at most; after that, check throws with the answers gathered so far.
        val deadline = System.currentTimeMillis() + 10_000
        while (!call.isFinished) {
            // Each round runs queued main-looper work, answers any activity started meanwhile,
            // then sleeps 5 ms so background work can go on.
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivityForResult?.let { answerActivity(it, actions.removeFirst()) }
            check(System.currentTimeMillis() < deadline) { "$plugin.$method gave no last answer: $answers" }
            Thread.sleep(5)
        }
        return answers.toList()
    }

    private fun answerActivity(started: ShadowActivity.IntentForResult, action: JSONObject) {
        val intent = started.intent
        if (action.optBoolean("cancel")) {
            return shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
        }
        val source = File(action.getString("file"))
        val result = Intent()
        when (intent.action) {
            // A gallery pick hands back a content URI that DeviceFiles serves for the given file.
            Intent.ACTION_PICK -> result.data = DeviceFiles.add(source)
            // The editor edits the picture in place.
            Intent.ACTION_EDIT -> write(intent.data!!, source)
            else -> {
                // Camera intents carry the target URI in EXTRA_OUTPUT; only video capture also
                // returns it as the result's data.
                val output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
                // A camera that failed to record leaves no file behind.
                if (source.exists()) write(output, source)
                if (intent.action == MediaStore.ACTION_VIDEO_CAPTURE) result.data = output
            }
        }
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, result)
    }

    private fun write(uri: Uri, source: File) =
        activity.contentResolver.openOutputStream(uri)!!.use { output -> source.inputStream().use { it.copyTo(output) } }
}

/** The device's media provider: files under content://media/external/<n>, with their "_data" path. */
class DeviceFiles : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf("_data")).apply { addRow(arrayOf(file(uri).absolutePath)) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = null

    override fun insert(uri: Uri, values: ContentValues?) = null

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    private fun file(uri: Uri) = files[uri.lastPathSegment!!.toInt()]

    companion object {
        private val files = Collections.synchronizedList(ArrayList<File>())

        fun add(file: File): Uri {
            files.add(file)
            return Uri.parse("content://media/external/${files.size - 1}")
        }
    }
}
