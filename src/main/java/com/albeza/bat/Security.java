/*
 * Checks a purchase signature. verifyPurchase rejects missing inputs, turns the Base64 key bytes
 * into an RSA public key, then verifies a SHA1withRSA signature over the signed data. Most
 * failures are logged and come back as false or null.
 */
package com.albeza.bat;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class Security {
    private static final String TAG = "bat";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    public static boolean verifyPurchase(byte[] base64PublicKey, String signedData, String signature) {
        // Empty signedData or signature, or a null or zero-length key, fail before any crypto
        // work; a key that cannot be parsed also yields false.
        if (TextUtils.isEmpty(signedData) || base64PublicKey == null || base64PublicKey.length == 0 ||
                TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }

        PublicKey key = generatePublicKey(base64PublicKey);
        if (key == null)
            return false;
        return verify(key, signedData, signature);
    }

    public static PublicKey generatePublicKey(byte[] encodedPublicKey) {
        try {
            // The input is Base64 text as bytes that must decode to an X.509-encoded RSA key. An
            // unknown algorithm or a bad key spec returns null, while an IllegalArgumentException
            // from decode propagates to the caller.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        }
        catch (NoSuchAlgorithmException e) {
            Log.d("bat", "NoSuchAlgorithmException", e);
        }
        catch (InvalidKeySpecException e) {
            Log.d("bat", "Invalid key specification.", e);
        }

        return null;
    }

    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            // The signature is Base64; bad Base64 returns false.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        }
        catch (IllegalArgumentException e) {
            Log.e(TAG, "Base64 decoding failed.");
            return false;
        }
        
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // String.getBytes uses the platform default charset, so the signature must cover those
            // exact bytes.
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                Log.e(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        }
        catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException.");
        }
        catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid key specification.");
        }
        catch (SignatureException e) {
            Log.e(TAG, "Signature exception.");
        }

        return false;
    }
}
