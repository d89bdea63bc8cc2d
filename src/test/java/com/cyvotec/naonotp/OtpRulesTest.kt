/*
 * Robolectric tests of the OTP rules below the screens. They run CodeGenerator with TotpCounter
 * against RFC 6238's eight-digit SHA1, SHA256 and SHA512 vectors, reject secrets that are not
 * Base32, and check the stored list's round trip through NAProperties.
 */
package com.cyvotec.naonotp

import auth.otp.core.time.counter.TotpCounter
import com.cyvotec.naonotp.datastore.NAOTPInfo
import com.cyvotec.naonotp.datastore.NAProperties
import com.cyvotec.naonotp.otp.generator.CodeGenerator
import com.cyvotec.naonotp.otp.generator.HashAlgorithm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OtpRulesTest {
    private fun totp(algorithm: HashAlgorithm, secret: String, seconds: Long) =
        CodeGenerator(algorithm, 8).generate(secret, TotpCounter.computeCounter(seconds, 30))

    @Test
    fun codesMatchRfc6238() {
        val secret20 = AppDriver.RFC_SECRET
        // Key lengths by bit count: 32 Base32 characters carry 160 bits, or 20 bytes. The 52
        // unpadded characters here give 260 bits, or 32 whole bytes. The 103 of secret64 give 515
        // bits, or 64 bytes.
        val secret32 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZA===="
        val secret64 = "GEZDGNBVGY3TQOJQ".repeat(6) + "GEZDGNA="
        // At 59 s with a 30 s period the counter is 59 / 30 = 1; at 1111111109 s it is 37037036.
        assertEquals("94287082", totp(HashAlgorithm.SHA1, secret20, 59))
        assertEquals("46119246", totp(HashAlgorithm.SHA256, secret32, 59))
        assertEquals("90693936", totp(HashAlgorithm.SHA512, secret64, 59))
        assertEquals("07081804", totp(HashAlgorithm.SHA1, secret20, 1111111109))
    }

    @Test
    fun aSecretThatIsNotBase32Throws() {
        // '1', '8' and '-' are outside the Base32 alphabet. The empty secret decodes to no key
        // bytes, which SecretKeySpec rejects with IllegalArgumentException.
        for (secret in listOf("ABCD1234", "ABCD8EFG", "ABC-DEFG", "")) {
            assertThrows(IllegalArgumentException::class.java) {
                CodeGenerator(HashAlgorithm.SHA1, 6).verify(secret, 0)
            }
        }
        // Lowercase is accepted because decoding upper-cases the secret first.
        CodeGenerator(HashAlgorithm.SHA1, 6).verify(AppDriver.RFC_SECRET.lowercase(), 0)
    }

    @Test
    fun storedListKeepsEveryFieldAndItsOrder() {
        val first = NAOTPInfo("hotp", "alice", "Acme", "JBSWY3DPEHPK3PXP", 60, 8, "sha256", true)
        NAProperties.otpList = mutableListOf(first, NAOTPInfo(label = "bob"), NAOTPInfo(label = "carol"))
        val read = NAProperties.otpList
        assertEquals(listOf("alice", "bob", "carol"), read.map { it.label })
        with(read[0]) {
            assertEquals(listOf("hotp", "Acme", "JBSWY3DPEHPK3PXP", 60, 8, "sha256", true),
                listOf(type, issuer, secret, period, digits, algorithm, isUserInput))
        }
        with(read[1]) {
            // Entries built with only a label are expected back with the defaults totp, 30, 6,
            // sha1 and false.
            assertEquals(listOf("totp", 30, 6, "sha1", false), listOf(type, period, digits, algorithm, isUserInput))
        }
    }

    @Test
    fun malformedStoredListReadsAsEmpty() {
        NAProperties.addProperty("otpList", "not json")
        assertTrue(NAProperties.otpList.isEmpty())
    }
}
