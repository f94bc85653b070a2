package z2

import android.util.Log

object f_2 {
    /** Logs an error with its cause. */
    fun v(message: String, e: Throwable) {
        Log.e("App", message, e)
    }
}

/** What a drag moves over: the target of MiscUtils.onMove. */
interface x_2
