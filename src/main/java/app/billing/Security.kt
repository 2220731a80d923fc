/*
 * Verifies a purchase's signed data against its Base64 signature: verify rejects empty input,
 * generatePublicKey turns the Base64 X.509 bytes into an RSA public key, and a SHA1withRSA
 * verifier checks the data's bytes against the decoded signature.
 */
package app.billing

import android.text.TextUtils
import android.util.Base64
import java.io.IOException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks a purchase's data against its signature with the app's public key (RSA, SHA1withRSA).
 */
object Security {

    /**
     * True only when the Base64 signature is a valid signature of signedData under the Base64
     * X.509 public key. Empty input, a bad key or a bad signature give false.
     */
    @Throws(IOException::class)
    fun verify(base64PublicKey: String, signedData: String, signature: String): Boolean {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            return false
        }
        // Any failure while decoding the key or the signature, or while verifying, is caught and
        // read as an invalid signature.
        return try {
            val key = generatePublicKey(base64PublicKey)
            val verifier = Signature.getInstance("SHA1withRSA")
            verifier.initVerify(key)
            // Kotlin's toByteArray encodes the text as UTF-8, so those are the bytes the signature
            // must cover.
            verifier.update(signedData.toByteArray())
            verifier.verify(Base64.decode(signature, Base64.DEFAULT))
        } catch (e: Exception) {
            false
        }
    }

    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
        return KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(decodedKey))
    }
}
