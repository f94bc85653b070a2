/*
 * Reads the API level by reflection, so this also loads on a plain JVM.
 */
package app.util

object ReflectSdkVersion {
    /** The platform's API level, or null off Android. */
    val sdkVersion: Int? = try {
        Class.forName("android.os.Build\$VERSION").getField("SDK_INT").getInt(null)
    } catch (e: ReflectiveOperationException) {
        null
    }
}
