package app.activity

import android.content.Intent

/** The result that a started activity gave back. */
class ActivityOutcome(val resultCode: Int, val data: Intent?)
