/*
 * Signs strings and checks signatures with RSA-PSS over SHA-256, using keys supplied as Base64
 * text. The public sign and verifySign decode the key text through getPrivateKey or getPublicKey,
 * which parse PKCS#8 or X.509 bytes and return null on failure, then pass raw bytes to the private
 * overloads. Those overloads reject keys whose modulus is shorter than 2048 bits. They turn
 * failures into an empty signature or false rather than throwing. A signature is returned as
 * Base64 text, and verification decodes it back from the same form.
 */
package com.melberen.common.secure.rsa

import android.os.Build
import android.util.Base64
import androidx.annotation.RequiresApi
import com.melberen.common.utils.log
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.PSSParameterSpec
import java.security.spec.X509EncodedKeySpec

/**
 * The private constructor means no instance is created, so all calls go through the companion
 * object.
 */
class RsaSign private constructor() {
    companion object {
        private const val TAG = "RsaSign"

        private const val ALGORITHM_NAME = "RSA"
        private const val ALGORITHM_PSS_NAME = "SHA256WithRSA/PSS"

        /**
         * Minimum modulus size in bits: a 1024-bit key fails the length checks, while 2048- and
         * 4096-bit keys pass.
         */
        private const val KEY_LENGTH = 2048

        private fun verifySign(srcBytes: ByteArray, signBytes: ByteArray, publicKey: PublicKey?): Boolean {
            if(srcBytes.isEmpty() || signBytes.isEmpty()) {
                return false
            }

            // The safe cast gives null for a non-RSA key, and isPublicKeyLengthRight returns false
            // for null, so only RSA keys reach Signature.
            val publicK = publicKey as? RSAPublicKey
            if(publicKey == null || !isPublicKeyLengthRight(publicK)) {
                return false
            }

            var ret = false
            try {
                val sig = Signature.getInstance(ALGORITHM_PSS_NAME)
                // Salt length 32 equals the SHA-256 digest size, and MGF1 uses SHA-256 too; sign
                // sets the identical spec, and any difference between the two would make every
                // verification fail.
                val pss = PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,32,1)
                sig.setParameter(pss)
                sig.initVerify(publicKey)
                sig.update(srcBytes)
                ret = sig.verify(signBytes)
            } catch (e: Exception) {
                // any failure counts as an invalid signature
            }
            return ret
        }

        private fun sign(contentBytes: ByteArray, privateKey: PrivateKey?) : ByteArray {
            if(contentBytes.isEmpty()) {
                // An empty signature here becomes an empty string after Base64 encoding in the
                // public sign.
                return ByteArray(0)
            }

            val priK = privateKey as? RSAPrivateKey
            // A null or non-RSA key, including one that getPrivateKey could not parse, ends here
            // with an empty result.
            if(privateKey == null || !isPrivateKeyLengthRight(priK)) {
                return ByteArray(0)
            }

            var ret = ByteArray(0)
            try {
                val sig = Signature.getInstance(ALGORITHM_PSS_NAME)
                val pss = PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,32,1)
                sig.setParameter(pss)
                sig.initSign(privateKey)
                sig.update(contentBytes)
                ret = sig.sign()
            } catch (e: Exception) {
                // signing failure yields an empty signature
            }
            return ret
        }

        private fun isPublicKeyLengthRight(publicKey: RSAPublicKey?) : Boolean{
            if(publicKey == null) {
                return false
            }
            // The bit length of the modulus is the key size, so a 2048-bit key gives exactly 2048
            // here.
            val length = publicKey.modulus.bitLength()
            if(length < KEY_LENGTH) {
                return false
            }
            return true
        }

        private fun isPrivateKeyLengthRight(privateKey: RSAPrivateKey?) : Boolean{
            if(privateKey == null) {
                return false
            }
            val length = privateKey.modulus.bitLength()
            if(length < KEY_LENGTH) {
                return false
            }
            return true
        }

        private fun getPublicKey(base64Str: String): PublicKey? {
            var publicKey : PublicKey? = null
            try {
                val publicBytes = Base64.decode(base64Str, Base64.DEFAULT)
                val keyFactory = KeyFactory.getInstance(ALGORITHM_NAME)
                val keySpec = X509EncodedKeySpec(publicBytes)
                publicKey = keyFactory.generatePublic(keySpec)
            } catch (e: Exception) {
                // Bad Base64 or a malformed key only logs the message; the null result is then
                // rejected by the key-length check.
                log(TAG, e.message.toString())
            }
            return publicKey
        }

        private fun getPrivateKey(base64Str: String) : PrivateKey? {
            var privateKey : PrivateKey? = null
            try {
                val privateBytes = Base64.decode(base64Str, Base64.DEFAULT)
                val keyFactory = KeyFactory.getInstance(ALGORITHM_NAME)
                val keySpec = PKCS8EncodedKeySpec(privateBytes)
                privateKey = keyFactory.generatePrivate(keySpec)
            } catch (e: Exception) {
                log(TAG, e.message.toString())
            }
            return privateKey
        }


        @RequiresApi(Build.VERSION_CODES.M)
        fun sign(content: String, privateKey: String): String {
            // This runtime check returns an empty string on API 22 and below, so a call made past
            // the annotation gets no signature rather than an exception.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                log(TAG, "sdk version is low")
                return ""
            }
            // Kotlin's toByteArray encodes UTF-8, and verifySign encodes srcData the same way, so
            // both sides hash identical bytes.
            val contentBytes = content.toByteArray()
            val signBytes = sign(contentBytes, getPrivateKey(privateKey))
            return Base64.encodeToString(signBytes, Base64.DEFAULT)
        }

        @RequiresApi(Build.VERSION_CODES.M)
        fun verifySign(srcData: String, sign: String, publicKey: String) : Boolean{

            if(Build.VERSION.SDK_INT <=Build.VERSION_CODES.LOLLIPOP_MR1 ||
                srcData.isEmpty() || sign.isEmpty() || publicKey.isEmpty()) {
                log(TAG, "sdk version is low or param is null")
                return false
            }

            val srcBytes = srcData.toByteArray()
            // A signature that is not Base64 cannot match.
            val signBytes = try {
                Base64.decode(sign, Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                return false
            }
            // This passes byte arrays, so it resolves to the private overload; a null key from
            // getPublicKey yields false there.
            return RsaSign.verifySign(srcBytes, signBytes, getPublicKey(publicKey))
        }
    }
}
