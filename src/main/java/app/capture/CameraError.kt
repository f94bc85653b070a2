/*
 * Lists the errors a camera call rejects with; the message is what the page sees, and the
 * constant's name becomes the code.
 */
package app.capture

/** An error that a camera call answers: its name is the code. */
enum class CameraError(val message: String) {
    NO_PICTURE_TAKEN("No picture was taken."),
    EDIT_CANCELLED("The picture was not edited: the editor was cancelled."),
    PROCESS_IMAGE_ERROR("The picture could not be processed."),
    CAPTURE_VIDEO_ERROR("The video could not be captured."),
}

class VideoOptions(val fromGallery: Boolean, val persistFile: Boolean, val saveToGallery: Boolean)
