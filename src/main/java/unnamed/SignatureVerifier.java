/*
 * Decodes the key first and throws on a bad key, then checks the inputs and verifies. Every
 * failure on the signature side becomes false, so a caller can tell an unusable key (exception)
 * from a rejected purchase (false).
 */
package unnamed;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that Google Play signed a purchase: the SHA1withRSA signature of the purchase JSON
 * against the app's base64 X.509 RSA public key.
 */
public class SignatureVerifier {

    /**
     * True only when signature (base64) is a valid signature of signedData under the key. A key
     * that can't be read throws IOException; missing data or a malformed signature gives false.
     */
    public boolean verify(String base64PublicKey, String signedData, String signature) throws IOException {
        PublicKey key;
        try {
            // Base64.DEFAULT accepts line breaks in the key string; malformed base64 throws
            // IllegalArgumentException, which the catch below turns into IOException.
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | IllegalArgumentException e) {
            throw new IOException("Invalid public key", e);
        }
        // Checked after the key is decoded, so an empty purchase paired with a bad key still
        // throws instead of returning false.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The exact UTF-8 bytes of signedData are hashed, so any change to the JSON text, even
            // in whitespace, makes verify return false.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException | IllegalArgumentException e) {
            return false;
        }
    }
}
