package com.cyvotec.naonotp.otp.generator

/**
 * HMAC algorithms an OTP entry may use, with their JCE names.
 */
enum class HashAlgorithm(val macName: String) {
    SHA1("HmacSHA1"),
    SHA256("HmacSHA256"),
    SHA512("HmacSHA512")
}
