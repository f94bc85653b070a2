package digital.shinra.app.security;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import annotation.CapacitorPlugin;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import storage.EnvelopeException;
import storage.PluginCompanion;

import java.io.IOException;
import java.nio.charset.Charset;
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

@CapacitorPlugin(name = "ShinraSecureStorage")
public final class ShinraSecureStoragePlugin extends Plugin {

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
        // An empty string has no characters to check, so it counts as blank.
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
            // Flag 2 is NO_WRAP and must match the flag used in encrypt.
            envelope = Base64.decode(envelopeBase64, 2);
        } catch (IllegalArgumentException e) {
            throw new EnvelopeException("Base64 non valido: " + e.getMessage());
        }
        if (envelope.length == 0) {
            throw new EnvelopeException("Envelope vuoto", 0);
        }
        // Envelope layout: [IV length byte][IV][ciphertext with GCM tag]
        int ivLength = envelope[0] & 255;
        // The bounds must stay in step with encrypt's 16-byte IV cap, or envelopes that encrypt
        // wrote could be rejected here.
        if (ivLength == 0 || ivLength > 16) {
            throw new EnvelopeException("Lunghezza IV non valida: " + ivLength);
        }
        int length = envelope.length;
        int headerLength = ivLength + 1;
        // At least one byte must follow the header. For a 12-byte IV, the envelope needs 14 or
        // more bytes.
        if (length <= headerLength) {
            throw new EnvelopeException("Envelope troncato", 0);
        }
        byte[] iv = Arrays.copyOfRange(envelope, 1, headerLength);
        int endIndex = envelope.length;
        byte[] ciphertext = Arrays.copyOfRange(envelope, headerLength, endIndex);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Mode 2 is DECRYPT_MODE. The tag length must equal the one used on write, and a wrong tag
        // fails in doFinal.
        cipher.init(2, secretKey(), new GCMParameterSpec(GCM_TAG_BITS, iv));
        byte[] plaintext = cipher.doFinal(ciphertext);
        Charset charset = StandardCharsets.UTF_8;
        return new String(plaintext, charset);
    }

    private final String encrypt(String value) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Mode 1 is ENCRYPT_MODE. No IV is passed, so the provider picks a fresh one on every
        // call, and it must be read back after encryption and stored with the ciphertext.
        cipher.init(1, secretKey());
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        byte[] ciphertext = cipher.doFinal(bytes);
        byte[] iv = cipher.getIV();
        if (iv.length == 0) {
            throw new IllegalArgumentException("IV vuoto");
        }
        if (iv.length > 16) {
            throw new IllegalArgumentException("IV troppo lungo: " + iv.length);
        }
        if (ciphertext.length == 0) {
            throw new IllegalArgumentException("Ciphertext vuoto");
        }
        // Envelope layout: [IV length byte][IV][ciphertext with GCM tag]
        byte[] envelope = new byte[iv.length + 1 + ciphertext.length];
        // This cast cannot overflow because the IV length was capped at 16 above.
        envelope[0] = (byte) iv.length;
        System.arraycopy(iv, 0, envelope, 1, iv.length);
        System.arraycopy(ciphertext, 0, envelope, iv.length + 1, ciphertext.length);
        String encoded = Base64.encodeToString(envelope, 2);
        return encoded;
    }

    private final SharedPreferences preferences() {
        // Mode 0 is MODE_PRIVATE.
        return getContext().getSharedPreferences("shinra_secure_session", 0);
    }

    private final SecretKey secretKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // This alias must stay equal to the one used at generation. Under a new alias, every
        // stored value would fail to decrypt and be deleted on read.
        KeyStore.Entry entry = keyStore.getEntry("shinra.session.v1", null);
        // A non-secret entry under the alias is treated as missing and falls through to
        // generation.
        KeyStore.SecretKeyEntry secretKeyEntry = entry instanceof KeyStore.SecretKeyEntry ? (KeyStore.SecretKeyEntry) entry : null;
        if (secretKeyEntry != null) {
            SecretKey secretKey = secretKeyEntry.getSecretKey();
            return secretKey;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // Purpose 3 combines encrypt and decrypt, so this one key serves both directions.
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("shinra.session.v1", 3);
        builder.setBlockModes("GCM");
        builder.setEncryptionPaddings("NoPadding");
        builder.setKeySize(KEY_SIZE_BITS);
        builder.setUserAuthenticationRequired(false);
        keyGenerator.init(builder.build());
        SecretKey generatedKey = keyGenerator.generateKey();
        return generatedKey;
    }

    @PluginMethod
    public final void get(PluginCall call) throws IOException {
        String key = call.getString("key", null);
        if (key == null || isBlank(key)) {
            call.reject("Parametro 'key' mancante", (String) null, (Exception) null);
            return;
        }
        // An absent key resolves with a null value and is not rejected.
        String string = preferences().getString(key, null);
        if (string == null) {
            JSObject emptyResult = new JSObject();
            emptyResult.put("value", (String) null);
            call.resolve(emptyResult);
            return;
        }
        try {
            JSObject result = new JSObject();
            result.put("value", decrypt(string));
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
            // A malformed envelope is handled the same way: the entry is dropped and the call
            // resolves with a null value rather than rejecting.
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
            preferences().edit().remove(key).apply();
            call.resolve();
        }
    }

    @PluginMethod
    public final void set(PluginCall call) throws IOException {
        String key = call.getString("key", null);
        String value = call.getString("value", null);
        // An empty value is accepted, because GCM still produces a 16-byte tag and the envelope is
        // never empty.
        if (key == null || isBlank(key) || value == null) {
            call.reject("Parametri 'key' e 'value' obbligatori", (String) null, (Exception) null);
            return;
        }
        try {
            // encrypt runs before putString, so if it fails nothing is written and any previous
            // value is kept.
            preferences().edit().putString(key, encrypt(value)).apply();
            call.resolve();
        } catch (GeneralSecurityException e) {
            call.reject("Cifratura non riuscita", (String) null, (Exception) null);
        }
    }
}
