package com.cyvotec.naonotp.main.otplist

import android.os.Build
import auth.otp.core.time.counter.TotpCounter
import com.cyvotec.naonotp.otp.generator.CodeGenerator
import com.cyvotec.naonotp.otp.generator.HashAlgorithm
import com.cyvotec.naonotp.datastore.NAOTPInfo
import java.time.Instant
import java.util.Locale

/**
 * A list entry pairing an OTP account with its current code.
 */
class OtpEntry(val otpInfo: NAOTPInfo) {
    /**
     * The [OtpViewHolder] whose views are showing this entry.
     */
    var viewHolder: OtpViewHolder? = null

    /**
     * The most recently generated OTP code for this entry.
     */
    var currentOtp: String = ""
        /**
         * Only updateCode writes this, so it always holds the last generated value.
         */
        private set

    /**
     * Time in seconds passed in by [OtpListAdapter.updateTime], used for the countdown.
     */
    var timeSeconds: Long = 0

    /**
     * Recomputes the OTP code from the seed and current time. Returns true if
     * the code changed.
     */
    fun updateCode(): Boolean {

        // Matching ignores case, and any unrecognised algorithm name falls back to SHA1.
        val algorithm =
            when (otpInfo.algorithm.uppercase()) {
                "SHA1" -> HashAlgorithm.SHA1
                "SHA256" -> HashAlgorithm.SHA256
                "SHA512" -> HashAlgorithm.SHA512
                else -> HashAlgorithm.SHA1
            }

        // Instant needs API 26. Older devices get the same whole epoch seconds from milliseconds
        // divided by 1000.
        val now : Long = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Instant.now().epochSecond
        } else System.currentTimeMillis() / 1000

        val counter = when (otpInfo.type) {
            "hotp" -> 0L
            else -> TotpCounter.computeCounter(now, otpInfo.period)
        }

        CodeGenerator(algorithm, otpInfo.digits).run {
            val newOtp = generate(otpInfo.secret, counter)
            // The comparison runs before assignment, so callers can refresh the list only when a
            // code actually changes.
            val codeChanged = currentOtp != newOtp
            currentOtp = newOtp
            return codeChanged
        }
    }

    /**
     * Updates the OTP's countdown progress.
     */
    fun updateProgress() {
        // A zero period would make the modulo below throw ArithmeticException. A zero time means
        // no tick has been delivered yet.
        if (timeSeconds.toInt() == 0 || otpInfo.period == 0) {
            return
        }
        var time = (timeSeconds % otpInfo.period).toInt()
        viewHolder?.progressBar?.setProgress(time * 100)
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("\nEntry(")
            .append("otpInfo=").append(otpInfo)
            .append(", currentOTP='").append(currentOtp).append('\'')
            .append(')')
        return sb.toString()
    }
}
