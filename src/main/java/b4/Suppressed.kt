package b4

import java.lang.reflect.Method

object a_2 {
    /** Throwable.addSuppressed, or null where the runtime lacks it. */
    val a: Method? = try {
        Throwable::class.java.getMethod("addSuppressed", Throwable::class.java)
    } catch (e: NoSuchMethodException) {
        null
    }
}
