/*
 * Drives the secure-storage plugin through its set, get and remove methods. It checks both the
 * answers each call returns and the raw string left in the private preferences file that `stored`
 * reads. The answers come back as a list of strings, such as "resolved", a JSON object, or
 * "rejected" followed by the message. Each test builds a fresh AppHost in `start`. The tests cover
 * encrypted storage, blank or missing arguments, damaged stored entries, and a keystore provider
 * that has been removed.
 */
package digital.shinra.app

import android.content.Context
import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureStorageTest {
    private lateinit var host: AppHost

    @Before
    fun start() {
        host = AppHost()
    }

    private fun call(method: String, json: String) = host.call("ShinraSecureStorage", method, JSObject(json))

    /**
     * Reads the preferences directly, bypassing the plugin, so a test can see the stored text or
     * find null once an entry is gone.
     */
    private fun stored(key: String) =
        host.activity.getSharedPreferences("shinra_secure_session", Context.MODE_PRIVATE).getString(key, null)

    @Test
    fun setStoresEncryptedAndGetReadsBack() {
        assertEquals(listOf("resolved"), call("set", """{"key":"a","value":"secret"}"""))
        // The stored text must not contain the plain value, which shows set wrote something other
        // than the value itself.
        assertEquals(false, stored("a")!!.contains("secret"))
        assertEquals(listOf("""{"value":"secret"}"""), call("get", """{"key":"a"}"""))
        // A key that was never set resolves with a null value instead of rejecting.
        assertEquals(listOf("""{"value":null}"""), call("get", """{"key":"zz"}"""))
    }

    @Test
    fun removeDropsTheKey() {
        call("set", """{"key":"a","value":"x"}""")
        assertEquals(listOf("resolved"), call("remove", """{"key":"a"}"""))
        assertEquals(null, stored("a"))
        assertEquals(listOf("""{"value":null}"""), call("get", """{"key":"a"}"""))
    }

    @Test
    fun blankKeyOrMissingValueIsRejected() {
        val missingKey = "rejected \"Parametro 'key' mancante\""
        // A key made only of spaces counts as missing for set, and so does an absent value.
        assertEquals(listOf("rejected \"Parametri 'key' e 'value' obbligatori\""), call("set", """{"key":" ","value":"x"}"""))
        assertEquals(listOf("rejected \"Parametri 'key' e 'value' obbligatori\""), call("set", """{"key":"a"}"""))
        // get and remove reject an empty or absent key with their own message, which differs from
        // the one set uses.
        assertEquals(listOf(missingKey), call("get", """{"key":""}"""))
        assertEquals(listOf(missingKey), call("remove", """{}"""))
    }

    @Test
    fun damagedEntryIsDroppedAndReadsNull() {
        call("set", """{"key":"a","value":"x"}""")
        // Flag 2 is Base64.NO_WRAP, so there are no line breaks in the text.
        val envelope = android.util.Base64.decode(stored("a"), 2)
        // Raising the last byte by one leaves valid Base64 whose contents no longer match what set
        // wrote.
        envelope[envelope.size - 1] = (envelope[envelope.size - 1] + 1).toByte()
        val damaged = mapOf(
            "tampered" to android.util.Base64.encodeToString(envelope, 2),
            "notBase64" to "***",
            "badIv" to android.util.Base64.encodeToString(byteArrayOf(40, 1, 2), 2),
            "truncated" to android.util.Base64.encodeToString(byteArrayOf(12, 1, 2, 3), 2),
        )
        val preferences = host.activity.getSharedPreferences("shinra_secure_session", Context.MODE_PRIVATE)
        damaged.forEach { (key, value) ->
            preferences.edit().putString(key, value).commit()
            assertEquals(key, listOf("""{"value":null}"""), call("get", """{"key":"$key"}"""))
            // After a damaged entry is read, it has also been deleted from the preferences.
            assertEquals(key, null, stored(key))
        }
    }

    @Test
    fun keyStoreFailureKeepsTheValue() {
        call("set", """{"key":"a","value":"x"}""")
        val envelope = stored("a")
        // With the provider gone, get must reject, and the stored entry must stay as it was rather
        // than be dropped like a damaged one.
        java.security.Security.removeProvider("AndroidKeyStore")
        assertEquals(listOf("rejected \"Decifratura non riuscita\""), call("get", """{"key":"a"}"""))
        assertEquals(envelope, stored("a"))
        // The stub provider keeps its keys in a static map, so the key made before removal is
        // found again and the value reads back.
        java.security.Security.addProvider(keystore.AndroidKeyStoreProvider())
        assertEquals(listOf("""{"value":"x"}"""), call("get", """{"key":"a"}"""))
    }
}
