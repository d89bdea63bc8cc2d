/*
 * Robolectric tests of otpauth links. A link received at launch or while running is offered in a
 * confirming alert, added on OK and dropped on cancel. A link replayed from history is ignored.
 * The last test checks UrlSchemeParser's rules for issuer, label, defaults and malformed numbers.
 */
package com.cyvotec.naonotp

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.cyvotec.naonotp.datastore.NADataStore
import com.cyvotec.naonotp.datastore.NAProperties
import com.cyvotec.naonotp.main.UrlSchemeParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OtpauthLinkTest {
    private val url = "otpauth://hotp/Acme:alice?secret=${AppDriver.RFC_SECRET}&issuer=Acme&digits=6&period=30&algorithm=SHA1"

    private fun link(flags: Int = 0) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(flags)

    @Test
    fun aLinkAtLaunchIsOfferedAndAddedOnOk() {
        val activity = AppDriver.launch(link())
        assertEquals(activity.getString(R.string.otp_add_apply_secretkey_confirm), AppDriver.alertMessage())
        AppDriver.answerAlert(DialogInterface.BUTTON_POSITIVE)
        AppDriver.idle(1000)
        assertEquals(listOf("Acme|alice|755 224"), AppDriver.rows(activity))
        assertEquals(listOf("alice"), NAProperties.otpList.map { it.label })
        // After OK, NADataStore.otpInfo is expected to be null again, so the offered entry is not
        // held past the alert.
        assertNull(NADataStore.otpInfo)
    }

    @Test
    fun cancelDropsTheOfferedEntry() {
        AppDriver.launch(link())
        AppDriver.answerAlert(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(NAProperties.otpList.isEmpty())
        assertNull(NADataStore.otpInfo)
    }

    @Test
    fun aLinkWhileRunningClosesTheAddScreenAndAddsOnOk() {
        val activity = AppDriver.launch()
        assertNotNull(AppDriver.addScreen(activity))
        AppDriver.controller.newIntent(link())
        AppDriver.idle()
        // A link arriving while the add screen is open closes that screen before the alert is
        // answered.
        assertNull(AppDriver.addScreen(activity))
        AppDriver.answerAlert(DialogInterface.BUTTON_POSITIVE)
        AppDriver.idle(1000)
        assertEquals(listOf("Acme|alice|755 224"), AppDriver.rows(activity))
        assertEquals(listOf("alice"), NAProperties.otpList.map { it.label })
    }

    @Test
    fun linksReplayedFromHistoryAreIgnored() {
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY marks an intent the system replays from recents.
        // Such a link raises no alert, and the add screen is up as after a plain launch.
        val activity = AppDriver.launch(link(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
        assertNull(AppDriver.alert())
        assertNotNull(AppDriver.addScreen(activity))
        AppDriver.controller.newIntent(link(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
        AppDriver.idle()
        assertNull(AppDriver.alert())
        assertNotNull(AppDriver.addScreen(activity))
    }

    @Test
    fun parserRules() {
        val context = RuntimeEnvironment.getApplication()
        fun parse(url: String) = UrlSchemeParser.parseUrlScheme(context, url)

        with(parse("otpauth://totp/Issuer:alice?secret=S")!!) {
            assertEquals(listOf("totp", "Issuer", "alice", "S"), listOf(type, issuer, label, secret))
            assertEquals(listOf(30, 6, "sha1"), listOf(period, digits, algorithm))
        }
        // An issuer parameter in the query wins over the path prefix. A path with two colons
        // yields its first two parts. An empty path labels the entry with otp_add_no_id.
        assertEquals("Query", parse("otpauth://totp/Issuer:alice?secret=S&issuer=Query")!!.issuer)
        with(parse("otpauth://totp/a:b:c?secret=S")!!) { assertEquals(listOf("a", "b"), listOf(issuer, label)) }
        assertEquals(context.getString(R.string.otp_add_no_id), parse("otpauth://totp/?secret=S")!!.label)
        // A missing secret, or a period or digits value that is not a number, makes the parser
        // return null.
        assertNull(parse("otpauth://totp/alice"))
        assertNull(parse("otpauth://totp/alice?secret=S&period=x"))
        assertNull(parse("otpauth://totp/alice?secret=S&digits=x"))
    }
}
