/*
 * Keeps one object in mWrapped along with a typeInt tag, and each constructor sets both at once,
 * sometimes choosing the wrapped class by API level. The methods never check the tag. The
 * ContentInfo accessors, the keyboard methods and collect each cast mWrapped to the type they
 * need, so calling one on a holder of another kind throws ClassCastException. The accessibility
 * methods return null or false here and are open for subclasses, and the single-int constructor
 * passes this holder to the node provider it builds.
 */
package app.clipboard

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ContentInfo
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.emoji2.text.TextOrExifHolder
import androidx.emoji2.text.ThreeValueHolder
import app.accessibility.NodeInfo
import app.accessibility.NodeProvider
import app.accessibility.NodeProviderApi26
import app.content.InputContent
import app.text.TextViewHelper
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import java.util.LinkedHashMap

/**
 * Wraps one of several objects picked by [typeInt]: a [ContentInfo], a view whose soft keyboard
 * it shows or hides, a text view helper, a map, a content URI holder or a flow block.
 */
open class ContentInfoHolder : ContentInfoParts, Flow<Any?> {
  val typeInt: Int
  var mWrapped: Any? = null

  constructor(typeInt: Int, wrapped: Any?) {
    this.typeInt = typeInt
    mWrapped = wrapped
  }

  /**
   * Valid only when mWrapped holds a ContentInfo, as after the ContentInfo constructor; the same
   * cast guards getFlags, toContentInfo and getSource.
   */
  override fun getClip(): ClipData {
    return (mWrapped as ContentInfo).clip
  }

  override fun getFlags(): Int {
    return (mWrapped as ContentInfo).flags
  }

  override fun toContentInfo(): ContentInfo {
    return mWrapped as ContentInfo
  }

  override fun getSource(): Int {
    return (mWrapped as ContentInfo).source
  }

  @Suppress("UNCHECKED_CAST")
  override suspend fun collect(collector: FlowCollector<Any?>) {
    // Runs the wrapped block against a collector that checks context and exception transparency.
    flow(mWrapped as suspend FlowCollector<Any?>.() -> Unit).collect(collector)
  }

  open fun createNodeInfo(virtualViewId: Int): NodeInfo? {
    return null
  }

  open fun findFocusedNode(focus: Int): NodeInfo? {
    return null
  }

  open fun hideKeyboard() {
    // A null wrapped view makes this a no-op; the hide request passes flags 0 and the view's
    // window token.
    val view = mWrapped as View?
    if (view != null) {
      (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
              .hideSoftInputFromWindow(view.windowToken, 0)
    }
  }

  open fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
    return false
  }

  open fun showKeyboard() {
    val root = mWrapped as View?
    if (root != null) {
      var view: View?
      if (!root.isInEditMode && !root.onCheckIsTextEditor()) {
        view = root.rootView.findFocus()
      } else {
        root.requestFocus()
        view = root
      }
      // When nothing is focused, the content root frame is the fallback target.
      if (view == null) {
        view = root.rootView.findViewById(android.R.id.content)
      }
      // Posting defers the keyboard work to the view's message queue, and it is skipped unless the
      // window has focus.
      if (view != null && view.hasWindowFocus()) {
        view.post(SoftKeyboardRunnable(view, 0))
      }
    }
  }

  override fun toString(): String {
    return when (typeInt) {
      0 -> "ContentInfoCompat{" + (mWrapped as ContentInfo?) + "}"
      else -> super.toString()
    }
  }

  constructor(view: View?) {
    typeInt = 2
    // On API 30 and up the view goes into an InsetsKeyboardHolder; below that, a type-1 holder
    // acts on the view directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val impl = InsetsKeyboardHolder(1, view)
      impl.view = view
      mWrapped = impl
    } else {
      mWrapped = ContentInfoHolder(1, view)
    }
  }

  constructor(view: TextView?) {
    typeInt = 12
    mWrapped = TextViewHelper(view)
  }

  constructor(text: EditText?) {
    typeInt = 11
    mWrapped = TextOrExifHolder(text)
  }

  constructor(typeInt: Int) {
    this.typeInt = typeInt
    when (typeInt) {
      // Access-ordered map with zero initial capacity, so reading an entry moves it to the end of
      // iteration order.
      5 -> mWrapped = LinkedHashMap<Any?, Any?>(0, 0.75f, true)
      13 -> {
        // Nothing is wrapped.
      }
      else -> mWrapped = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NodeProviderApi26(this) else NodeProvider(this)
    }
  }

  constructor(uri: Uri?, description: ClipDescription?, linkUri: Uri?) {
    typeInt = 6
    // InputContent is used from API 25 on; older releases keep the three values in a
    // ThreeValueHolder, with 8 as its last argument.
    mWrapped = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
      InputContent(uri, description, linkUri)
    } else {
      ThreeValueHolder(uri, description, linkUri, 8)
    }
  }

  constructor(block: suspend FlowCollector<Any?>.() -> Unit) {
    typeInt = 9
    mWrapped = block
  }

  constructor(info: ContentInfo) {
    typeInt = 0
    mWrapped = info
  }
}
