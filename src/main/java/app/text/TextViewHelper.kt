package app.text

import android.widget.TextView

/** Holds the text view that a helper acts on. */
class TextViewHelper(val textView: TextView?)
