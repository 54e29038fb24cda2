/*
 * Accepts a server certificate chain only when one of its certificates has a SHA-1 fingerprint,
 * written as colon-separated uppercase hex, equal to the pin string that ZangiWrapper.getUrlByType
 * returns for ApiEndpoint.S_S. Every certificate below that one must also verify against the
 * public key of the certificate above it. The companion's lazily built socket factory installs one
 * instance of this trust manager in an SSL context, so sockets from that factory run
 * checkServerTrusted during their handshakes. bytesToHex formats the digest, and isChainedTo
 * checks the signatures below the matched index.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.wrapper.ZangiWrapper

import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * X509TrustManager that implements certificate pinning: a chain is accepted when the
 * SHA-1 fingerprint of one of its encoded certificates equals the value that
 * ZangiWrapper returns for ApiEndpoint.S_S, and every certificate before it in the
 * chain is signed by the certificate that follows it.
 */
class CertificatePinningTrustManager : X509TrustManager {

    companion object {

        /**
         * Creates an SSLSocketFactory using the certificate pinning trust manager.
         */
        val factory: SSLSocketFactory by lazy {
            // This runs on the first access of factory, and the same factory is reused afterwards;
            // the context gets this trust manager alone and a fresh SecureRandom.
            val sc = SSLContext.getInstance("SSL")
            sc.init(null, arrayOf<TrustManager>(CertificatePinningTrustManager()), SecureRandom())
            sc.socketFactory
        }
    }

    /**
     * Writes each byte as two uppercase hex digits joined by ':', so the bytes 0x0A, 0xFF, 0x10
     * become "0A:FF:10"; an empty array gives an empty string.
     */
    fun bytesToHex(arr: ByteArray): String {
        val stringBuilder = StringBuilder(arr.size * 2)
        val length = arr.size
        for (i in 0..length - 1) {
            // A negative byte is sign-extended, so -1 gives "ffffffff" and only its last two
            // digits are kept below; a byte under 0x10 gives a single digit and is padded with a
            // leading zero.
            var hex = Integer.toHexString(arr[i].toInt())
            val len = hex.length
            if (len == 1) {
                hex = "0" + hex
            }
            if (len > 2) {
                hex = hex.substring(len - 2, len)
            }
            hex = hex.uppercase()
            stringBuilder.append(hex)
            // No separator follows the last byte.
            if (i < arr.size - 1) {
                stringBuilder.append(':')
            }
        }
        return stringBuilder.toString()
    }

    override fun checkClientTrusted(certs: Array<X509Certificate>?, authType: String?) {
        // Client certificates are not checked
    }

    override fun getAcceptedIssuers(): Array<X509Certificate>? {
        // No accepted issuers
        return null
    }

    /**
     * Tries each index in turn as the pinned anchor and returns at the first certificate whose
     * fingerprint matches the pin and whose lower chain links up to it; if none matches, including
     * for an empty chain, the CertificateException rejects the handshake.
     */
    override fun checkServerTrusted(certs: Array<X509Certificate>?, authType: String?) {
        certs ?: throw RuntimeException("Chain is null")
        for ((index) in certs.withIndex()) {
            val certificate = certs[index]
            // hash stays null when digesting or encoding fails, so that certificate cannot match a
            // non-null pin.
            var hash: String? = null
            var publicKey: ByteArray
            try {
                publicKey = MessageDigest.getInstance("SHA-1").digest(certificate.encoded)
                hash = bytesToHex(publicKey)
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            } catch (e: CertificateEncodingException) {
                e.printStackTrace()
            }
            // The pin is fetched again for every certificate and compared as a string with the
            // formatted fingerprint.
            val pin = ZangiWrapper.getUrlByType(ApiEndpoint.S_S.ordinal)
            if (pin == hash && isChainedTo(certs, index))
                return
        }
        val buffer = StringBuilder()
        buffer.append("Certificate pinning failure")
        buffer.append("\n  Peer certificate chain:\n")
        throw CertificateException(buffer.toString())
    }

    /**
     * Checks that certs[i] is signed by the key of certs[i + 1] for each i below anchorIndex, so
     * anchor 2 checks 0 against 1 and 1 against 2; for anchor 0 the loop is empty.
     */
    private fun isChainedTo(certs: Array<X509Certificate>, anchorIndex: Int): Boolean {
        for (i in 0 until anchorIndex) {
            try {
                // verify throws on a bad signature or an unusable key, and any such
                // GeneralSecurityException breaks the chain.
                certs[i].verify(certs[i + 1].publicKey)
            } catch (e: GeneralSecurityException) {
                return false
            }
        }
        return true
    }
}
