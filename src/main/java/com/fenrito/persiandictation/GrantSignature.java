/*
 * Checks an Ed25519 signature over a message against an X.509-encoded public key. verify first
 * rejects a wrong length and a non-canonical S by itself, then uses the platform Ed25519 provider.
 * Only when that algorithm or key type is unavailable does it repeat the check with the bundled
 * net.i2p EdDSA engine through verifyLegacy. A false result means the signature did not verify,
 * and other security errors propagate as exceptions.
 */
package com.fenrito.persiandictation;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPublicKey;

/** Verifies Ed25519 signatures, falling back to the bundled EdDSA implementation. */
public final class GrantSignature {
    public static boolean verify(byte[] publicKey, byte[] message, byte[] signature)
            throws GeneralSecurityException {
        // The signature is 32 bytes of R followed by 32 bytes of S. Reversing bytes 63 down to 32
        // turns little-endian S into the big-endian magnitude that BigInteger expects.
        if (signature.length != 64) return false;
        // Reject non-canonical signatures whose little-endian S is not below the group order.
        byte[] reversedS = new byte[32];
        for (int i = 0; i < reversedS.length; ++i) reversedS[i] = signature[63 - i];
        BigInteger order = new BigInteger("1000000000000000000000000000000014def9dea2f79cd65812631a5cf5d3ed", 16);
        // The check runs before either provider is tried, so both paths apply the same canonical
        // rule.
        if (new BigInteger(1, reversedS).compareTo(order) >= 0) return false;

        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(publicKey)));
            verifier.update(message);
            return verifier.verify(signature);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException unavailable) {
            return verifyLegacy(publicKey, message, signature);
        }
    }
    static boolean verifyLegacy(byte[] publicKey, byte[] message, byte[] signature)
            throws GeneralSecurityException {
        EdDSAEngine engine = new EdDSAEngine(MessageDigest.getInstance("SHA-512"));
        engine.initVerify(new EdDSAPublicKey(new X509EncodedKeySpec(publicKey)));
        engine.update(message);
        return engine.verify(signature);
    }
    private GrantSignature() {}
}
