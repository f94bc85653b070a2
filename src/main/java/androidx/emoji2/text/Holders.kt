package androidx.emoji2.text

import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.widget.EditText
import y0.h_2

/** Holds an edit text, or the EXIF reader of a picture (null when the picture could not be read). */
class q_2 {
    val mWrapped: Any?

    constructor(text: EditText?) {
        mWrapped = text
    }

    constructor(exif: h_2?) {
        mWrapped = exif
    }
}

/** Three values picked by [kind]: a content URI, its description and link (kind 8), or a typed array in [c]. */
class u_2(val a: Any?, val b: Any?, val c: Any?, val kind: Int) {
    /** The color state list at [index] of the typed array in [c]. */
    fun n(index: Int): ColorStateList? = (c as TypedArray).getColorStateList(index)
}
