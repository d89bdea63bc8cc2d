package auth.otp.core.time.counter

/**
 * The TOTP counter of RFC 6238: whole periods elapsed since the epoch.
 */
object TotpCounter {
    @JvmStatic
    fun computeCounter(seconds: Long, period: Int): Long = seconds / period
}
