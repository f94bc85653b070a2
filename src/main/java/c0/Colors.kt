package c0

import android.content.Context
import android.content.res.ColorStateList

object e_2 {
    /** The color state list of a resource, themed by the context. */
    fun b(context: Context, resId: Int): ColorStateList? = context.getColorStateList(resId)
}
