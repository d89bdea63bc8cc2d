package com.cyvotec.naonotp.otp.generator

import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * HOTP codes (RFC 4226) over a Base32 secret; TOTP passes a time-derived counter.
 */
class CodeGenerator(private val algorithm: HashAlgorithm, private val digits: Int) {

    /**
     * Throws IllegalArgumentException when the secret is not Base32 or decodes to no key.
     */
    fun generate(secret: String, counter: Long): String {
        val mac = Mac.getInstance(algorithm.macName)
        mac.init(SecretKeySpec(decodeBase32(secret), algorithm.macName))
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array())
        // Dynamic truncation: the low nibble of the last byte picks four bytes, top bit dropped.
        val offset = hash[hash.size - 1].toInt() and 0x0f
        val binary = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
        var modulo = 1L
        repeat(digits) { modulo *= 10 }
        return (binary % modulo).toString().padStart(digits, '0')
    }

    /**
     * Generates a code only to find out whether the secret is usable; throws when it is not.
     */
    fun verify(secret: String, counter: Long) {
        generate(secret, counter)
    }

    private fun decodeBase32(secret: String): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (c in secret.trimEnd('=').uppercase()) {
            val value = BASE32.indexOf(c)
            require(value >= 0) { "Not a Base32 character: $c" }
            buffer = (buffer shl 5) or value
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out.write((buffer shr bits) and 0xff)
            }
        }
        return out.toByteArray()
    }

    companion object {
        private const val BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    }
}
