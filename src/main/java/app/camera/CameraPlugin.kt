/*
 * Starts the capture, editor or picker activity for a camera call, then runs the result as a
 * suspend step on the IO dispatcher. Each call replaces session, captureIntent and the options, so
 * a result always goes to the latest call. The request code picks the step: photos and edits go to
 * processor, whose edit hand-off starts a second activity under the same call, and videos go to
 * videoManager.
 */
package app.camera

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.emoji2.text.MediaResultProcessor
import annotation.CapacitorPlugin
import app.activity.ActivityOutcome
import app.capture.CameraError
import app.capture.VideoOptions
import app.files.CacheFileProvider
import app.video.VideoManager
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import plugins.filesystem.io.FilesystemSuspendLambda
import kotlin.jvm.internal.Ref

/** Takes photos (optionally edited in the system editor) and records or picks videos. */
@CapacitorPlugin(name = "Camera")
class CameraPlugin : Plugin() {
    /**
     * SupervisorJob keeps one failed step from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val videoManager = VideoManager()
    private val processor = MediaResultProcessor { picture ->
        val editor = Intent(Intent.ACTION_EDIT).setDataAndType(picture, "image/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // session was set by start before the camera ran, so it names the photo call whose picture
        // goes to the editor.
        startActivityForResult(session!!.call, editor, REQUEST_EDIT)
    }
    private var session: CameraSession? = null
    private var captureIntent: Intent? = null
    private var settings = CameraSettings(false)
    private var videoOptions = VideoOptions(false, false, false)

    @PluginMethod
    fun takePhoto(call: PluginCall) {
        // getBoolean may return null; comparing with true turns that into false.
        settings = CameraSettings(call.getBoolean("allowEdit", false) == true)
        // The camera writes the photo into the cache through CacheFileProvider; the time in
        // milliseconds keeps file names apart between calls.
        val output = CacheFileProvider.uriOf("photo_${System.currentTimeMillis()}.jpg")
        start(call, Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output), REQUEST_PHOTO)
    }

    @PluginMethod
    fun recordVideo(call: PluginCall) {
        videoOptions = VideoOptions(
            call.getBoolean("fromGallery", false) == true,
            call.getBoolean("persistFile", false) == true,
            call.getBoolean("saveToGallery", false) == true,
        )
        val intent = if (videoOptions.fromGallery) {
            Intent(Intent.ACTION_PICK).setType("video/*")
        } else {
            val output = CacheFileProvider.uriOf("video_${System.currentTimeMillis()}.mp4")
            Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)
        }
        start(call, intent, REQUEST_VIDEO)
    }

    /**
     * Must run before startActivityForResult so the result handler finds this call's session and
     * intent.
     */
    private fun start(call: PluginCall, intent: Intent, requestCode: Int) {
        session = CameraSession(call, activity)
        captureIntent = intent
        startActivityForResult(call, intent, requestCode)
    }

    @Suppress("UNCHECKED_CAST")
    override fun handleOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val session = session ?: return
        val body = when (requestCode) {
            REQUEST_PHOTO -> {
                // captureIntent is passed on rather than data, since the camera wrote to the
                // output URI set on it.
                if (resultCode != Activity.RESULT_OK) return session.sendError(CameraError.NO_PICTURE_TAKEN)
                FilesystemSuspendLambda(processor, session, captureIntent, settings, null, 2)
            }
            // The outcome is passed on even when the edit failed, so the error can be reported as
            // a cancelled edit.
            REQUEST_EDIT -> FilesystemSuspendLambda(processor, session, ActivityOutcome(resultCode, data), settings, null, 3)
            REQUEST_VIDEO -> {
                // A camera app that was given EXTRA_OUTPUT may answer without data: the video is there.
                val video = Ref.ObjectRef<Uri?>()
                // The reference stays null when the recording or the pick was cancelled.
                if (resultCode == Activity.RESULT_OK) {
                    @Suppress("DEPRECATION") // The typed form needs API 33.
                    video.element = data?.data ?: captureIntent?.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
                }
                FilesystemSuspendLambda(videoManager, session, video, videoOptions, null, 4)
            }
            else -> return
        }
        scope.launch {
            try {
                (body as suspend (Any?) -> Any?).invoke(null)
            } catch (e: Exception) {
                // The exception's message becomes the rejection message, with no error code.
                session.call.reject(e.message, null, e)
            }
        }
    }

    private companion object {
        const val REQUEST_PHOTO = 4101
        const val REQUEST_EDIT = 4102
        const val REQUEST_VIDEO = 4103
    }
}
