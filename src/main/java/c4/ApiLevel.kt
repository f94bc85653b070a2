package c4

object a_2 {
    /** The platform's API level, or null off Android. */
    val a: Int? = try {
        Class.forName("android.os.Build\$VERSION").getField("SDK_INT").getInt(null)
    } catch (e: ReflectiveOperationException) {
        null
    }
}
