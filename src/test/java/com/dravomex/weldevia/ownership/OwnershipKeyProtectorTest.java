/*
 * Checks that OwnershipKeyProtector wraps a 64-byte key under an alias through the
 * AndroidKeyStoreStandIn provider and unwraps it back under that alias. It also checks that
 * protect refuses foreign aliases and short keys, and that unprotect refuses tampered or unknown
 * input.
 */
package com.dravomex.weldevia.ownership;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.AndroidKeyStoreStandIn;

public class OwnershipKeyProtectorTest {
    private static final String BASE = "WeldeVia.Ownership.InstallationKey.v1";

    @BeforeClass
    public static void installKeystore() {
        // Skipped when a provider of that name is already present, so repeated runs in one JVM
        // don't add a second one.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    private static byte[] key() {
        byte[] key = new byte[64];
        Arrays.fill(key, (byte) 0x5A);
        return key;
    }

    @Test
    public void wrappedKeyComesBackUnderItsAlias() throws Exception {
        // The base alias and the base plus a dot and 32 lowercase hex digits both pass; uppercase
        // digits are refused below.
        for (String alias : new String[] {BASE, BASE + ".0123456789abcdef0123456789abcdef"}) {
            byte[] input = key();
            byte[] wrapped = OwnershipKeyProtector.protect(alias, input);
            // 92 bytes, 28 more than the 64-byte key.
            assertEquals(92, wrapped.length);
            // protect wipes the caller's array, which is why key() builds a fresh one for every
            // use.
            assertArrayEquals(new byte[64], input);
            assertArrayEquals(key(), OwnershipKeyProtector.unprotect(alias, wrapped));
        }
    }

    @Test
    public void everyMisuseIsRefused() throws Exception {
        byte[] wrapped = OwnershipKeyProtector.protect(BASE, key());
        assertThrows(GeneralSecurityException.class, () -> OwnershipKeyProtector.protect("Other.Key.v1", key()));
        assertThrows(GeneralSecurityException.class,
                () -> OwnershipKeyProtector.protect(BASE + ".0123456789ABCDEF0123456789ABCDEF", key()));
        assertThrows(GeneralSecurityException.class, () -> OwnershipKeyProtector.protect(BASE, new byte[32]));
        // Flipping a single bit of the blob makes unprotect fail.
        wrapped[40] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> OwnershipKeyProtector.unprotect(BASE, wrapped));
        assertThrows(GeneralSecurityException.class,
                () -> OwnershipKeyProtector.unprotect(BASE + ".ffffffffffffffffffffffffffffffff", new byte[92]));
    }
}
