/*
 * Checks the camera plugin's photo and video calls through AppHost, whose device answers return
 * files from the example folder or cancel. It covers where results are kept, their reported size,
 * the editor step and the rejection for each failure.
 */
package digital.shinra.app

import com.getcapacitor.JSObject
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private lateinit var host: AppHost
    private val photo = File("example/photo.jpg")
    private val video = File("example/clip.mp4")
    /**
     * Every failed video call, whether from the camera, the gallery or a cancel, answers this same
     * line.
     */
    private val videoError = "rejected \"The video could not be captured.\" CAPTURE_VIDEO_ERROR"

    @Before
    fun start() {
        host = AppHost()
    }

    private fun device(file: File) = JSONObject().put("file", file.path)

    private val cancel = JSONObject().put("cancel", true)

    private fun call(method: String, json: String, vararg device: JSONObject) =
        host.call("Camera", method, JSObject(json), *device)

    @Test
    fun takePhotoAnswersAPersistentCopyWithItsSize() {
        // The answer is a copy in filesDir with the photo's bytes and its 32 by 24 size.
        val answer = JSONObject(call("takePhoto", "{}", device(photo)).single())
        val copy = File(answer.getString("path"))
        assertEquals(host.activity.filesDir, copy.parentFile)
        assertArrayEquals(photo.readBytes(), copy.readBytes())
        assertEquals(32 to 24, answer.getInt("width") to answer.getInt("height"))
        assertEquals(listOf("rejected \"No picture was taken.\" NO_PICTURE_TAKEN"), call("takePhoto", "{}", cancel))
    }

    @Test
    fun editedPhotoIsAnsweredAfterTheEditorAndACancelledEditIsAnError() {
        val edited = File(host.activity.cacheDir, "edited.jpg")
        ImageIO.write(BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB), "jpg", edited)
        // With allowEdit, the camera answer comes first and the editor's second. The editor writes
        // the 16 by 8 picture over the photo, so that size is answered.
        val answer = JSONObject(call("takePhoto", """{"allowEdit":true}""", device(photo), device(edited)).single())
        assertEquals(16 to 8, answer.getInt("width") to answer.getInt("height"))
        assertEquals(
            listOf("rejected \"The picture was not edited: the editor was cancelled.\" EDIT_CANCELLED"),
            call("takePhoto", """{"allowEdit":true}""", device(photo), cancel),
        )
    }

    @Test
    fun recordedVideoIsCachedAndRecordedOrPersisted() {
        // A recorded video is kept in cacheDir with its 20-byte size answered, and its name is
        // stored under itself in CachedVideosStore.
        val cached = JSONObject(call("recordVideo", "{}", device(video)).single())
        val file = File(cached.getString("path"))
        assertEquals(host.activity.cacheDir to 20L, file.parentFile to cached.getLong("size"))
        val store = host.activity.getSharedPreferences("CachedVideosStore", 0)
        assertEquals(file.name, store.getString(file.name, null))
        val persisted = File(JSONObject(call("recordVideo", """{"persistFile":true}""", device(video)).single()).getString("path"))
        assertEquals(host.activity.filesDir, persisted.parentFile)
        // The persisted video lands in filesDir and adds no entry, so the store still holds one.
        assertEquals(1, store.all.size)
    }

    @Test
    fun galleryVideoIsAnsweredWhereItIsAndMissingVideosAreErrors() {
        val picked = JSONObject(call("recordVideo", """{"fromGallery":true}""", device(video)).single())
        // A gallery video is answered at the path DeviceFiles reports, not copied.
        assertEquals(video.absolutePath, picked.getString("path"))
        // A missing file gets the same rejection as a cancel, whether it comes from the camera or
        // the gallery.
        assertEquals(listOf(videoError), call("recordVideo", "{}", device(File("example/none.mp4"))))
        assertEquals(listOf(videoError), call("recordVideo", """{"fromGallery":true}""", device(File("example/none.mp4"))))
        assertEquals(listOf(videoError), call("recordVideo", "{}", cancel))
    }
}
