/*
 * Lets one holder type carry values of differing types: the first holder keeps an edit text or an
 * EXIF reader in one untyped field, and the second keeps three values whose meaning depends on
 * kind.
 */
package androidx.emoji2.text

import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.widget.EditText
import app.io.ExifReader

/** Holds an edit text, or the EXIF reader of a picture (null when the picture could not be read). */
class TextOrExifHolder {
    /**
     * Which constructor set it is not recorded, so only its runtime type tells an edit text from a
     * reader, and a null could be either.
     */
    val mWrapped: Any?

    constructor(text: EditText?) {
        mWrapped = text
    }

    constructor(exif: ExifReader?) {
        mWrapped = exif
    }
}

/** Three values picked by [kind]: a content URI, its description and link (kind 8), or a typed array in [third]. */
class ThreeValueHolder(val first: Any?, val second: Any?, val third: Any?, val kind: Int) {
    /** The color state list at [index] of the typed array in [third]. */
    fun getColorStateList(index: Int): ColorStateList? = (third as TypedArray).getColorStateList(index)
}
