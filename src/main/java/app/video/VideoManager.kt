/*
 * Finishes a video call once the video is a file on the device: when saving to the gallery is
 * asked, a recording is registered in the media store, and then the call is answered with the
 * file's path and byte size. VideoManager pairs a FileHelper with a VideoProcessor.
 */
package app.video

import android.app.Activity
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import app.camera.CameraCallback
import app.capture.CameraError
import app.files.FileHelper
import com.getcapacitor.JSObject
import java.io.File
import kotlin.coroutines.Continuation

class VideoManager {
    val fileHelper = FileHelper()
    val videoProcessor = VideoProcessor()
}

class VideoProcessor {
    /**
     * Answers the video's path and size in bytes. With [saveToGallery], a recording is added to the
     * media store first; a video that came from the gallery ([fromContent]) is there already.
     * Finishes at once; the continuation-passing form of a suspend step.
     */
    fun processVideo(
        activity: Activity, path: String?, uri: Uri, saveToGallery: Boolean, fromContent: Boolean,
        onResult: CameraCallback, onError: CameraCallback, continuation: Continuation<Any?>,
    ): Any? {
        val file = path?.let { File(it) }
        // A null path, or one that is not a regular file, such as a folder or nothing at all,
        // answers CAPTURE_VIDEO_ERROR.
        if (file == null || !file.isFile) {
            onError(CameraError.CAPTURE_VIDEO_ERROR)
            return Unit
        }
        if (saveToGallery && !fromContent) {
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            values.put(MediaStore.MediaColumns.DATA, file.absolutePath)
            // A refused insert is only logged; the call is still answered with the file.
            if (activity.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) == null) {
                Log.w("VideoProcessor", "The media store did not take $uri")
            }
        }
        val result = JSObject().put("path", file.absolutePath)
        result.put("size", file.length())
        onResult(result)
        return Unit
    }
}
