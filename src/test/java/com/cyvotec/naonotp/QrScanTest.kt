/*
 * Robolectric tests drive the QR-scan flow from the main screen through the camera-permission
 * request, the scanner launch and the scan result, then check the add-account form and the stored
 * entry. A second test builds the reader activity from the launched intent and checks its title,
 * torch toggle and close button. The helpers go in order: pressQr clicks the add screen's
 * top-right button, and scanned then takes that launch and answers it. State is shared through
 * AppDriver and NAProperties.otpList.
 */
package com.cyvotec.naonotp

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.cyvotec.naonotp.datastore.NAProperties
import com.cyvotec.naonotp.main.NAMainViewConroller
import com.cyvotec.naonotp.main.NAQRCodeReaderViewController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QrScanTest {
    /**
     * The label "Issuer:alice" should yield the label alice, and its SHA256, 8-digit, 60-second
     * parameters must reach the stored entry.
     */
    private val url = "otpauth://totp/Issuer:alice?secret=JBFHX9CSUMMI2IFV&issuer=Issuer&algorithm=SHA256&digits=8&period=60"

    private fun pressQr(activity: NAMainViewConroller) {
        AppDriver.addScreen(activity)!!.requireView().findViewById<View>(R.id.btn_top_right).performClick()
        AppDriver.idle()
    }

    /**
     * This needs a preceding pressQr that launched the scanner, because it consumes the next
     * started-for-result activity and requires request code 2020.
     */
    private fun scanned(activity: NAMainViewConroller, text: String) {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(NAQRCodeReaderViewController::class.java.name, started.intent.component!!.className)
        assertEquals(2020, started.requestCode)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
        AppDriver.idle()
    }

    @Test
    fun aScannedAccountIsStoredUnderTheTypedLabel() {
        val activity = AppDriver.launch()
        pressQr(activity)
        // Without the camera permission, the first press only asks for it, using request code
        // 9999.
        assertEquals(9999, shadowOf(activity).lastRequestedPermission.requestCode)
        // Only the permission request is started, not the scanner.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivity.action)
        assertNull(shadowOf(activity).nextStartedActivity)

        // Once the permission is granted, the next press should launch the scanner directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        pressQr(activity)
        scanned(activity, "not a url")
        // Text that is not a URL raises the invalid-key alert and leaves the label field empty.
        assertEquals(activity.getString(R.string.otp_add_Invalid_keyvalue_msg), AppDriver.alertMessage())
        AppDriver.answerAlert(DialogInterface.BUTTON_POSITIVE)
        assertEquals("", AppDriver.field(activity, R.id.setting_label_include).text.toString())

        pressQr(activity)
        scanned(activity, url)
        // A valid URL is applied only after the user confirms.
        assertEquals(activity.getString(R.string.otp_add_apply_secretkey_confirm), AppDriver.alertMessage())
        AppDriver.answerAlert(DialogInterface.BUTTON_POSITIVE)
        val screen = AppDriver.addScreen(activity)!!.requireView()
        assertEquals("alice", AppDriver.field(activity, R.id.setting_label_include).text.toString())
        assertEquals("JBFHX9CSUMMI2IFV", AppDriver.field(activity, R.id.setting_secret_include).text.toString())
        assertEquals("Issuer", screen.findViewById<TextView>(R.id.item_setting_value).text.toString())

        // A label typed after the scan overrides the parsed one, so "work" is stored instead of
        // alice.
        AppDriver.field(activity, R.id.setting_label_include).setText("work")
        AppDriver.click(activity, R.id.setting_save)
        assertNull(AppDriver.addScreen(activity))
        with(NAProperties.otpList.single()) {
            // isUserInput is false because the entry came from a scan.
            assertEquals(listOf("work", "Issuer", "JBFHX9CSUMMI2IFV", "totp", "SHA256", 8, 60, false),
                listOf(label, issuer, secret, type, algorithm, digits, period, isUserInput))
        }
    }

    @Test
    fun readerScreenIsTitledTogglesTheTorchAndCloses() {
        // The permission is granted before launch, so the first press starts the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = AppDriver.launch()
        pressQr(activity)
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        val reader = Robolectric.buildActivity(NAQRCodeReaderViewController::class.java, intent).setup().get()

        val bar = reader.findViewById<View>(R.id.login_setting_navigation_bar)
        assertEquals(reader.getString(R.string.qrcode_title), bar.findViewById<TextView>(R.id.txt_title).text)
        val torch = bar.findViewById<View>(R.id.btn_top_right)
        // Each click flips the torch button's selected state.
        torch.performClick()
        assertTrue(torch.isSelected)
        torch.performClick()
        assertFalse(torch.isSelected)

        bar.findViewById<View>(R.id.btn_top_left).performClick()
        assertTrue(reader.isFinishing)
    }
}
