/*
 * Builds the framework's InputContentInfo; a null URI or description throws at construction.
 */
package app.content

import android.content.ClipDescription
import android.net.Uri
import android.view.inputmethod.InputContentInfo

/** Content from an input method (API 25 and up): the framework's InputContentInfo. */
class InputContent(uri: Uri?, description: ClipDescription?, linkUri: Uri?) {
    val info = InputContentInfo(uri!!, description!!, linkUri)
}
