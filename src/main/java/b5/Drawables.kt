package b5

import android.content.Context
import android.graphics.drawable.Drawable

object b_2 {
    /** The drawable of a resource, themed by the context. */
    fun D(context: Context, resId: Int): Drawable? = context.getDrawable(resId)
}
