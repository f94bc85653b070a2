/*
 * Shows and hides the soft keyboard: the insets holder asks the view's window controller first and
 * falls back to the base holder when there is none, while the runnable goes through the input
 * method manager when the view's queue runs it. ContentInfoParts reads the pieces of a
 * ContentInfo.
 */
package app.clipboard

import android.content.ClipData
import android.content.Context
import android.view.ContentInfo
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager

/** The parts of a content info: its clip, flags, the info itself and its source. */
interface ContentInfoParts {
    fun getClip(): ClipData

    fun getFlags(): Int

    fun toContentInfo(): ContentInfo

    fun getSource(): Int
}

/** Posted to a view's queue: kind 0 shows the soft keyboard for the view, any other kind hides it. */
class SoftKeyboardRunnable(private val view: View, private val kind: Int) : Runnable {
    override fun run() {
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // A flag of 0 asks for a plain show or hide; hiding uses the window token, which is null
        // while the view has no window.
        if (kind == 0) manager.showSoftInput(view, 0) else manager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}

/**
 * The keyboard holder of API 30 and up: it asks the window of [view] for the keyboard, and acts on
 * the view directly, as a type-1 holder, where the view has no window.
 */
class InsetsKeyboardHolder(typeInt: Int, wrapped: Any?) : ContentInfoHolder(typeInt, wrapped) {
    var view: View? = null

    override fun showKeyboard() {
        val view = this.view ?: return
        val controller = view.windowInsetsController ?: return super.showKeyboard()
        // Focus is requested only for views that edit text, which the shown keyboard then types
        // into.
        if (view.onCheckIsTextEditor()) {
            view.requestFocus()
        }
        controller.show(WindowInsets.Type.ime())
    }

    override fun hideKeyboard() {
        val view = this.view ?: return
        view.windowInsetsController?.hide(WindowInsets.Type.ime())
        // The input method manager hides it too, for a window whose controller has no keyboard shown.
        super.hideKeyboard()
    }
}
