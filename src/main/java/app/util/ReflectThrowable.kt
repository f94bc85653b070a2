/*
 * Looks addSuppressed up once by reflection, so a caller can check for null before invoking it.
 */
package app.util

import java.lang.reflect.Method

object ReflectThrowable {
    /** Throwable.addSuppressed, or null where the runtime lacks it. */
    val addSuppressed: Method? = try {
        Throwable::class.java.getMethod("addSuppressed", Throwable::class.java)
    } catch (e: NoSuchMethodException) {
        null
    }
}
