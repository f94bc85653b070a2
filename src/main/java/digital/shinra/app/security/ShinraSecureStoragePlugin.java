/*
 * Keeps string values for a Capacitor web layer in app-private shared preferences, encrypting each
 * one with an AES-GCM key that lives in the Android key store. set encrypts the value into a
 * Base64 envelope and stores it under the caller's key, get reads and decrypts it, and remove
 * deletes it. Both directions fetch the same key through secretKey, which creates it on first use,
 * so the first call of either kind generates it. get treats a stored value that fails decoding or
 * authentication as unreadable, deletes it and reports it as absent.
 */
package digital.shinra.app.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import annotation.CapacitorPlugin;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import storage.EnvelopeException;
import storage.PluginCompanion;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The name given here is the one the JavaScript side uses to reach the plugin.
 */
@CapacitorPlugin(name = "ShinraSecureStorage")
public final class ShinraSecureStoragePlugin extends Plugin {

    /**
     * Provider name used both to open the key store and to generate the key inside it.
     */
    @Deprecated
    public static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    @Deprecated
    public static final String TRANSFORMATION = "AES/GCM/NoPadding";
    @Deprecated
    public static final int GCM_TAG_BITS = 128;
    private static final PluginCompanion Companion = new PluginCompanion();
    @Deprecated
    public static final String KEY_ALIAS = "shinra.session.v1";
    @Deprecated
    public static final String PREFERENCES_NAME = "shinra_secure_session";
    @Deprecated
    public static final int KEY_SIZE_BITS = 256;

    // Matches Kotlin's isBlank: empty or only whitespace / space characters.
    private static boolean isBlank(String s) {
        // An empty string never enters the loop and counts as blank. A no-break space fails
        // isWhitespace but passes isSpaceChar, so a key made only of such spaces is blank too.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                return false;
            }
        }
        return true;
    }

    private final String decrypt(String envelopeBase64) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] envelope;
        try {
            // NO_WRAP must match the flag used in encrypt.
            envelope = Base64.decode(envelopeBase64, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new EnvelopeException("Base64 non valido: " + e.getMessage());
        }
        if (envelope.length == 0) {
            throw new EnvelopeException("Envelope vuoto", 0);
        }
        // Envelope layout: [IV length byte][IV][ciphertext with GCM tag]
        int ivLength = envelope[0] & 255;
        if (ivLength == 0 || ivLength > 16) {
            throw new EnvelopeException("Lunghezza IV non valida: " + ivLength);
        }
        int length = envelope.length;
        int headerLength = ivLength + 1;
        // The envelope must hold at least one byte after the IV. With a 12-byte IV, a 5-byte UTF-8
        // value gives 5 bytes of ciphertext plus a 16-byte tag, so the envelope is 1 + 12 + 21 =
        // 34 bytes.
        if (length <= headerLength) {
            throw new EnvelopeException("Envelope troncato", 0);
        }
        byte[] iv = Arrays.copyOfRange(envelope, 1, headerLength);
        byte[] ciphertext = Arrays.copyOfRange(envelope, headerLength, length);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The tag length must equal the one used on write, and a wrong tag fails in doFinal.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(GCM_TAG_BITS, iv));
        byte[] plaintext = cipher.doFinal(ciphertext);
        return new String(plaintext, StandardCharsets.UTF_8);
    }

    private final String encrypt(String value) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed, so the provider picks a fresh one on every call, and it must be read
        // back after encryption and stored with the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey());
        byte[] ciphertext = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        // These bounds match the ones decrypt enforces, since the IV length must fit the single
        // header byte and pass its check on read.
        if (iv.length == 0) {
            throw new IllegalArgumentException("IV vuoto");
        }
        if (iv.length > 16) {
            throw new IllegalArgumentException("IV troppo lungo: " + iv.length);
        }
        // An empty value still passes this check, because GCM appends the 16-byte tag and the
        // ciphertext is 16 bytes long.
        if (ciphertext.length == 0) {
            throw new IllegalArgumentException("Ciphertext vuoto");
        }
        // Envelope layout: [IV length byte][IV][ciphertext with GCM tag]
        byte[] envelope = new byte[iv.length + 1 + ciphertext.length];
        envelope[0] = (byte) iv.length;
        System.arraycopy(iv, 0, envelope, 1, iv.length);
        System.arraycopy(ciphertext, 0, envelope, iv.length + 1, ciphertext.length);
        return Base64.encodeToString(envelope, Base64.NO_WRAP);
    }

    private final SharedPreferences preferences() {
        // Private mode keeps the file to this app. The caller's key is stored verbatim as the
        // preference name, and the preference value is the Base64 envelope.
        return getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private final SecretKey secretKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        // Each call loads the key store again and looks the alias up afresh; nothing is cached
        // between calls.
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry(KEY_ALIAS, null);
        // A missing alias or an entry that is not a secret key falls through to generating a new
        // key under the same alias.
        KeyStore.SecretKeyEntry secretKeyEntry = entry instanceof KeyStore.SecretKeyEntry ? (KeyStore.SecretKeyEntry) entry : null;
        if (secretKeyEntry != null) {
            return secretKeyEntry.getSecretKey();
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
        // One key serves both directions.
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
        builder.setBlockModes(KeyProperties.BLOCK_MODE_GCM);
        builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);
        builder.setKeySize(KEY_SIZE_BITS);
        // No user authentication is required, so the key works without any unlock prompt.
        builder.setUserAuthenticationRequired(false);
        keyGenerator.init(builder.build());
        return keyGenerator.generateKey();
    }

    @PluginMethod
    public final void get(PluginCall call) throws IOException {
        String key = call.getString("key", null);
        if (key == null || isBlank(key)) {
            call.reject("Parametro 'key' mancante", (String) null, (Exception) null);
            return;
        }
        String envelopeBase64 = preferences().getString(key, null);
        // A key that was never set resolves with a null value rather than rejecting, so callers
        // see absence, not an error.
        if (envelopeBase64 == null) {
            JSObject emptyResult = new JSObject();
            emptyResult.put("value", (String) null);
            call.resolve(emptyResult);
            return;
        }
        try {
            JSObject result = new JSObject();
            result.put("value", decrypt(envelopeBase64));
            call.resolve(result);
        } catch (GeneralSecurityException e) {
            // A value that fails GCM authentication (for example after the keystore key was
            // replaced) is deleted and reported as absent, exactly like a missing key. Any other
            // failure (the key store fails to load or to return the key) keeps the value and
            // rejects.
            if (!(e instanceof BadPaddingException)) {
                call.reject("Decifratura non riuscita", (String) null, (Exception) null);
                return;
            }
            preferences().edit().remove(key).apply();
            JSObject securityErrorResult = new JSObject();
            securityErrorResult.put("value", (String) null);
            call.resolve(securityErrorResult);
        } catch (EnvelopeException e) {
            preferences().edit().remove(key).apply();
            JSObject envelopeErrorResult = new JSObject();
            envelopeErrorResult.put("value", (String) null);
            call.resolve(envelopeErrorResult);
        }
    }

    @PluginMethod
    public final void remove(PluginCall call) {
        String key = call.getString("key", null);
        if (key == null || isBlank(key)) {
            call.reject("Parametro 'key' mancante", (String) null, (Exception) null);
        } else {
            // Removing a key that does not exist still resolves. apply updates the in-memory
            // preferences at once and writes to disk in the background.
            preferences().edit().remove(key).apply();
            call.resolve();
        }
    }

    @PluginMethod
    public final void set(PluginCall call) throws IOException {
        String key = call.getString("key", null);
        String value = call.getString("value", null);
        // Only a null value is refused; an empty string is encrypted and stored like any other
        // value.
        if (key == null || isBlank(key) || value == null) {
            call.reject("Parametri 'key' e 'value' obbligatori", (String) null, (Exception) null);
            return;
        }
        try {
            // encrypt runs before the edit is built, so if it throws, nothing is written and any
            // earlier value under the key stays.
            preferences().edit().putString(key, encrypt(value)).apply();
            call.resolve();
        } catch (GeneralSecurityException e) {
            call.reject("Cifratura non riuscita", (String) null, (Exception) null);
        }
    }
}
