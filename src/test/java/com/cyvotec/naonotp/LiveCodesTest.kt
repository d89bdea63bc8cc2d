/*
 * Robolectric tests of the codes on the main list. Each row's code follows its entry's digits and
 * algorithm. It can be copied with the copy button or a long press outside edit mode, and it
 * survives a restart. TOTP rows drive a countdown ring, and the app uses the device language when
 * it supports it, else English.
 */
package com.cyvotec.naonotp

import android.content.ClipboardManager
import android.content.Context
import com.cyvotec.naonotp.datastore.NAOTPInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class LiveCodesTest {
    private fun clipboard() =
        RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    @Test
    fun mainListShowsAndCopiesTheCurrentCode() {
        AppDriver.store(AppDriver.hotp("alice", "Acme"))
        val activity = AppDriver.launch()
        assertEquals(listOf("Acme|alice|755 224"), AppDriver.rows(activity))

        AppDriver.row(activity, 0).findViewById<android.view.View>(R.id.button_copy).performClick()
        // The copied text has no grouping space, while the row shows "755 224".
        assertEquals("755224", clipboard().primaryClip!!.getItemAt(0).text)
        assertEquals(activity.getString(R.string.otp_main_copytoclipboard), ShadowToast.getTextOfLatestToast())

        clipboard().clearPrimaryClip()
        AppDriver.row(activity, 0).performLongClick()
        assertEquals("755224", clipboard().primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun nothingIsCopiedInEditMode() {
        AppDriver.store(AppDriver.hotp("alice"))
        val activity = AppDriver.launch()
        activity.findViewById<android.view.View>(R.id.item_edit).performClick()
        AppDriver.idle()
        AppDriver.row(activity, 0).performLongClick()
        // In edit mode a long press copies nothing, so the clipboard holds no primary clip at all.
        assertEquals(false, clipboard().hasPrimaryClip())
    }

    @Test
    fun storedEntriesSurviveARestart() {
        AppDriver.store(AppDriver.hotp("alice", "Acme"), AppDriver.hotp("bob"))
        val first = AppDriver.launch()
        first.finish()
        val second = AppDriver.launch()
        assertEquals(listOf("Acme|alice|755 224", "|bob|755 224"), AppDriver.rows(second))
    }

    @Test
    fun rowsFollowEachEntrysAlgorithmAndDigits() {
        AppDriver.store(
            NAOTPInfo(type = "hotp", label = "seven", secret = AppDriver.RFC_SECRET, digits = 7),
            NAOTPInfo(type = "hotp", label = "eight", secret = AppDriver.RFC_SECRET, digits = 8),
            NAOTPInfo(type = "hotp", label = "sha256", secret = AppDriver.RFC_SECRET, algorithm = "sha256"),
            NAOTPInfo(type = "hotp", label = "sha512", secret = AppDriver.RFC_SECRET, algorithm = "SHA512"),
            NAOTPInfo(type = "hotp", label = "unknown", secret = AppDriver.RFC_SECRET, algorithm = "md5")
        )
        val activity = AppDriver.launch()
        // Seven digits group as 4 755 224 and eight as 8475 5224. The generator takes the same
        // truncated value modulo 10^7 and 10^8, so 4755224 and 84755224 both end in the six-digit
        // 755224. Algorithm names are matched regardless of case, and the unknown md5 shows the
        // same code as the default.
        assertEquals(
            listOf("|seven|4 755 224", "|eight|8475 5224", "|sha256|875 740", "|sha512|125 165", "|unknown|755 224"),
            AppDriver.rows(activity)
        )
    }

    @Test
    fun totpRowsCountDownThePeriod() {
        AppDriver.store(NAOTPInfo(label = "alice", secret = AppDriver.RFC_SECRET, period = 30))
        val activity = AppDriver.launch()
        val ring = AppDriver.row(activity, 0)
            .findViewById<com.dinuscxj.progressbar.CircleProgressBar>(R.id.progressBar)
        assertEquals(3000, ring.max)
        assertEquals(true, AppDriver.rows(activity)[0].matches(Regex("\\|alice\\|\\d{3} \\d{3}")))

        val adapter = AppDriver.listView(activity).adapter as com.cyvotec.naonotp.main.otplist.OtpListAdapter
        adapter.updateTime(65)
        // A 30 s period gives a ring max of 3000, or 100 per second. The expected progress of 500
        // matches 65 % 30 = 5 seconds at that rate.
        assertEquals(500, ring.progress)
    }

    @Test
    fun localeIsTheDevicesWhenSupportedElseEnglish() {
        RuntimeEnvironment.setQualifiers("fr")
        var activity = AppDriver.launch()
        // For French the default locale becomes English; for Japanese both the default and the
        // activity's configuration become Japanese.
        assertEquals(Locale.ENGLISH, Locale.getDefault())
        assertEquals("en", activity.resources.configuration.locales[0].language)
        activity.finish()

        RuntimeEnvironment.setQualifiers("ja")
        activity = AppDriver.launch()
        assertEquals("ja", Locale.getDefault().language)
        assertEquals("ja", activity.resources.configuration.locales[0].language)
    }
}
