package com.syrenor.libs.billing.google;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the signatures of the receipt verification server's answers.
 */
class Security {
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * @param base64X509Key a Base64 X.509 RSA public key
     * @throws GeneralSecurityException if the key cannot be read
     */
    static PublicKey generatePublicKey(String base64X509Key) throws GeneralSecurityException {
        byte[] decodedKey = Base64.decode(base64X509Key, Base64.DEFAULT);
        return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodedKey));
    }

    /**
     * @return true only if the signature checks; false for any other signature, one that is not
     * Base64 included
     * @throws GeneralSecurityException if the algorithm or the key cannot be used
     */
    static boolean verify(PublicKey publicKey, String signedData, String base64Signature) throws GeneralSecurityException {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(base64Signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initVerify(publicKey);
        signature.update(signedData.getBytes(StandardCharsets.UTF_8));
        try {
            return signature.verify(signatureBytes);
        } catch (SignatureException e) {
            return false;
        }
    }
}
