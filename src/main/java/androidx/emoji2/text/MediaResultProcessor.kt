/*
 * Carries a photo from the camera's result to its answer: handleCapture copies the picture at once
 * or parks its URI in picture for the editor, and handleResult takes the editor's result, falling
 * back to that URI. Apart from the editor hand-off, every path ends in one call of onError or
 * onResult.
 */
package androidx.emoji2.text

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import app.camera.CameraCallback
import app.capture.CameraError
import app.files.FileHelper
import app.util.copyStream
import com.getcapacitor.JSObject
import kotlin.coroutines.Continuation

/**
 * Turns a camera's or an editor's result into the answer of a photo call: the picture is copied
 * among the app's files and answered with its path and size in pixels. With editing allowed the
 * captured picture first goes to [startEditor]. The members that take a [Continuation] finish at
 * once: they are the continuation-passing forms of suspend steps.
 */
class MediaResultProcessor(private val startEditor: (Uri) -> Unit) {
    /**
     * Not cleared after use; the next capture that goes to the editor replaces it.
     */
    private var picture: Uri? = null

    /** [intent] is the capture intent, whose EXTRA_OUTPUT names where the camera put the picture. */
    fun handleCapture(
        activity: Activity, resultCode: Int, intent: Intent?, allowEdit: Boolean,
        onResult: CameraCallback, onError: CameraCallback, continuation: Continuation<Any?>,
    ): Any? {
        // Without EXTRA_OUTPUT the intent's data URI is used; a null intent gives null and the
        // no-picture error.
        @Suppress("DEPRECATION") // The typed form needs API 33.
        val uri = intent?.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT) ?: intent?.data
        if (resultCode != Activity.RESULT_OK || uri == null) {
            onError(CameraError.NO_PICTURE_TAKEN)
        } else if (allowEdit) {
            picture = uri
            startEditor(uri)
        } else {
            processPicture(activity, uri, onResult, onError)
        }
        return Unit
    }

    /** Handles the result of the activity that last had the picture: the editor when [allowEdit]. */
    fun handleResult(
        activity: Activity, resultCode: Int, data: Intent?, allowEdit: Boolean,
        onResult: CameraCallback, onError: CameraCallback, continuation: Continuation<Any?>,
    ): Any? {
        val uri = data?.data ?: picture
        if (resultCode != Activity.RESULT_OK || uri == null) {
            // The error names the last activity: the editor when editing was allowed, otherwise
            // the camera.
            onError(if (allowEdit) CameraError.EDIT_CANCELLED else CameraError.NO_PICTURE_TAKEN)
        } else {
            processPicture(activity, uri, onResult, onError)
        }
        return Unit
    }

    private fun processPicture(activity: Activity, uri: Uri, onResult: CameraCallback, onError: CameraCallback) {
        // Named after the URI's last segment, e.g. a URI ending in photo_1.jpg gives
        // filesDir/photo_1.jpg, overwriting any file of that name.
        val file = FileHelper.createPersistentFile(activity, uri.lastPathSegment ?: "photo.jpg")
        try {
            // A null stream throws at !! and, like a failed copy, answers PROCESS_IMAGE_ERROR.
            activity.contentResolver.openInputStream(uri)!!.use { input ->
                file.outputStream().use { output -> copyStream(input, output) }
            }
        } catch (e: Exception) {
            return onError(CameraError.PROCESS_IMAGE_ERROR)
        }
        val bounds = BitmapFactory.Options()
        // Only the header is decoded, so outWidth and outHeight are filled without allocating a
        // bitmap for the picture.
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // Bytes the decoder cannot read leave the bounds non-positive, so a copied file that is
        // not an image answers PROCESS_IMAGE_ERROR.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return onError(CameraError.PROCESS_IMAGE_ERROR)
        }
        val result = JSObject().put("path", file.absolutePath)
        result.put("width", bounds.outWidth)
        result.put("height", bounds.outHeight)
        onResult(result)
    }
}
