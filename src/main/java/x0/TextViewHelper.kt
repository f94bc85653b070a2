package x0

import android.widget.TextView

/** Holds the text view that a helper acts on. */
class g_2(val textView: TextView?)
