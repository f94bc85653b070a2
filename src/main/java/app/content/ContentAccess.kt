package app.content

import android.content.ContentResolver

/** Reaches the files of other apps through content URIs. */
class ContentAccess(val contentResolver: ContentResolver)
