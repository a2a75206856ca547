/*
 * Wraps and unwraps a 64-byte key with AES-GCM under a 256-bit key held in the Android keystore
 * under a validated alias. protect creates the keystore key on first use, authenticates the alias
 * bytes as additional data and returns the nonce followed by ciphertext and tag. unprotect reads
 * that layout back and never creates a key. Both are synchronized on the class, so key lookup and
 * creation do not interleave between them.
 */
package com.dravomex.weldevia.ownership;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class OwnershipKeyProtector {
    private static final String BASE_ALIAS = "WeldeVia.Ownership.InstallationKey.v1";

    private OwnershipKeyProtector() {
    }

    /**
     * Once the size check passes, the caller's secureKey array is zeroed in the finally block even
     * if wrapping fails, so it cannot be reused afterwards.
     */
    public static synchronized byte[] protect(String alias, byte[] secureKey)
            throws IOException, GeneralSecurityException {
        if (secureKey == null || secureKey.length != 64) {
            throw new GeneralSecurityException("Invalid ownership key size.");
        }
        try {
            byte[] context = context(alias);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(store(), alias, true));
            // Using the alias as additional data ties the output to it: unwrapping under another
            // alias fails tag verification.
            cipher.updateAAD(context);
            // The key requires randomized encryption, so the cipher makes the nonce itself and it
            // must be read back and stored with the output.
            byte[] nonce = cipher.getIV();
            if (nonce.length != 12) {
                throw new GeneralSecurityException("Unexpected GCM nonce size.");
            }
            byte[] encrypted = cipher.doFinal(secureKey);
            // Layout is 12-byte nonce, 64-byte ciphertext, 16-byte tag appended by doFinal: 92
            // bytes, exactly what unprotect checks for.
            byte[] wrapped = new byte[nonce.length + encrypted.length];
            System.arraycopy(nonce, 0, wrapped, 0, nonce.length);
            System.arraycopy(encrypted, 0, wrapped, nonce.length, encrypted.length);
            return wrapped;
        } finally {
            Arrays.fill(secureKey, (byte) 0);
        }
    }

    public static synchronized byte[] unprotect(String alias, byte[] wrappedKey)
            throws IOException, GeneralSecurityException {
        // Only the 92-byte layout produced by protect is accepted.
        if (wrappedKey == null || wrappedKey.length != 92) {
            throw new GeneralSecurityException("Invalid wrapped ownership key size.");
        }
        byte[] context = context(alias);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Takes the nonce from the first 12 bytes; the 128-bit tag length matches the 16 tag bytes
        // in that layout.
        cipher.init(
                Cipher.DECRYPT_MODE,
                key(store(), alias, false),
                new GCMParameterSpec(128,
                        Arrays.copyOf(wrappedKey, 12)));
        cipher.updateAAD(context);
        // Decrypts the remaining 80 bytes; a wrong alias or key, or altered bytes, make doFinal
        // throw instead of returning data.
        return cipher.doFinal(
                wrappedKey,
                12,
                wrappedKey.length - 12);
    }

    private static byte[] context(String alias) throws GeneralSecurityException {
        // Accepts the base alias alone or followed by a dot and 32 lowercase hex characters;
        // Pattern.quote makes the base's dots literal, and matches needs the whole string to fit.
        if (alias == null
                || (!alias.equals(BASE_ALIAS)
                && !alias.matches(Pattern.quote(BASE_ALIAS) + "\\.[0-9a-f]{32}"))) {
            throw new GeneralSecurityException("Invalid ownership wrapping key alias.");
        }
        return alias.getBytes(StandardCharsets.UTF_8);
    }

    private static SecretKey key(KeyStore store, String alias, boolean create)
            throws GeneralSecurityException {
        // Only protect passes create as true, so unprotect fails when the alias has no key yet.
        if (!store.containsAlias(alias)) {
            if (!create) {
                throw new GeneralSecurityException("Ownership wrapping key is unavailable.");
            }
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            // GCM, no padding and required randomization match the cipher setup in protect and
            // unprotect.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(true)
                    .build();
            generator.init(spec);
            generator.generateKey();
        }
        // Keystore keys are fetched with a null password; any non-secret key under the alias is
        // rejected.
        Key key = store.getKey(alias, null);
        if (!(key instanceof SecretKey)) {
            throw new GeneralSecurityException("Invalid ownership wrapping key.");
        }
        return (SecretKey) key;
    }

    private static KeyStore store()
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // Loading with null initializes the keystore before any alias lookup.
        store.load(null);
        return store;
    }
}
