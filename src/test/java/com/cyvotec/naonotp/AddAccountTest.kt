/*
 * Robolectric tests of adding and renaming accounts by hand, driven through AppDriver. A saved
 * entry closes the add screen and lands in NAProperties.otpList in the order added. Each input
 * mistake raises its own alert and stores nothing. Rename changes only the label of the single
 * checked entry. Back unwinds the add screen, then edit mode, then the app.
 */
package com.cyvotec.naonotp

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import com.cyvotec.naonotp.datastore.NAProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddAccountTest {
    @Test
    fun accountsAddedByHandAreStoredAndShownInOrder() {
        val activity = AppDriver.launch()
        AppDriver.save(activity, "alice", AppDriver.RFC_SECRET)
        // With nothing stored, the launch leaves the add screen open, so this first save needs no
        // click on item_add; a successful save closes the screen.
        assertNull(AppDriver.addScreen(activity))

        AppDriver.click(activity, R.id.item_add)
        AppDriver.save(activity, "bob", "JBSWY3DPEHPK3PXP")
        AppDriver.idle(1000)
        val rows = AppDriver.rows(activity)
        assertEquals(2, rows.size)
        // No issuer is typed, so each row starts with an empty issuer field and a "|". A six-digit
        // code shows as two groups of three.
        assertTrue(rows[0], rows[0].matches(Regex("\\|alice\\|\\d{3} \\d{3}")))
        assertTrue(rows[1], rows[1].matches(Regex("\\|bob\\|\\d{3} \\d{3}")))

        val stored = NAProperties.otpList
        assertEquals(listOf("alice", "bob"), stored.map { it.label })
        with(stored[1]) {
            // A hand-entered secret is expected to become a TOTP entry with period 30, 6 digits,
            // sha1 and isUserInput true.
            assertEquals(listOf("totp", "JBSWY3DPEHPK3PXP", 30, 6, "sha1", true),
                listOf(type, secret, period, digits, algorithm, isUserInput))
        }
    }

    @Test
    fun eachMistakeRaisesItsAlertAndStoresNothing() {
        val activity = AppDriver.launch()
        val invalid = activity.getString(R.string.otp_add_Invalid_keyvalue_msg)
        val cases = listOf(
            Triple("", AppDriver.RFC_SECRET, activity.getString(R.string.otp_add_input_accountname_msg)),
            Triple("alice", "", activity.getString(R.string.otp_add_input_secret_msg)),
            Triple("alice", "ABC-DEFG", invalid),
            Triple("alice", "ABCD1234", invalid)
        )
        // One activity serves every case: after OK the add screen stays open, so the next save
        // fills the same fields.
        for ((label, secret, message) in cases) {
            AppDriver.save(activity, label, secret)
            assertEquals(message, AppDriver.alertMessage())
            AppDriver.answerAlert(DialogInterface.BUTTON_POSITIVE)
            assertNotNull(AppDriver.addScreen(activity))
            assertTrue(NAProperties.otpList.isEmpty())
            // Only for a secret rejected as not Base32 ('-' and '1' are outside its alphabet) is
            // the secret field expected to be cleared.
            if (message == invalid) assertEquals("", AppDriver.field(activity, R.id.setting_secret_include).text.toString())
        }
    }

    @Test
    fun renameStoresTheNewLabelForTheOneCheckedEntry() {
        AppDriver.store(AppDriver.hotp("alice"), AppDriver.hotp("bob"))
        val activity = AppDriver.launch()
        AppDriver.click(activity, R.id.item_edit)

        AppDriver.click(activity, R.id.item_modify)
        // Modify with nothing checked only shows a toast.
        assertEquals(activity.getString(R.string.otp_main_select_modify_item), ShadowToast.getTextOfLatestToast())
        AppDriver.row(activity, 0).findViewById<CheckBox>(R.id.checkbox_select).performClick()
        AppDriver.row(activity, 1).findViewById<CheckBox>(R.id.checkbox_select).performClick()
        AppDriver.click(activity, R.id.item_modify)
        assertEquals(activity.getString(R.string.otp_main_select_one_item), ShadowToast.getTextOfLatestToast())
        // With two rows checked, modify also stops at a toast and the add screen never opens.
        assertNull(AppDriver.addScreen(activity))

        // A second click unchecks row 0, which leaves bob as the one checked entry.
        AppDriver.row(activity, 0).findViewById<CheckBox>(R.id.checkbox_select).performClick()
        AppDriver.click(activity, R.id.item_modify)
        val screen = AppDriver.addScreen(activity)!!.requireView()
        // In rename the secret row is hidden and the label field starts with the current label.
        // Saving keeps bob's secret under the new name.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.setting_secret_root).visibility)
        assertEquals("bob", AppDriver.field(activity, R.id.setting_label_include).text.toString())

        AppDriver.field(activity, R.id.setting_label_include).setText("carol")
        AppDriver.click(activity, R.id.setting_save)
        assertNull(AppDriver.addScreen(activity))
        val stored = NAProperties.otpList
        assertEquals(listOf("alice", "carol"), stored.map { it.label })
        assertEquals(AppDriver.RFC_SECRET, stored[1].secret)
    }

    @Test
    fun backClosesTheAddScreenThenLeavesEditModeThenTheApp() {
        val activity = AppDriver.launch()
        // The add screen is up after launch; the first back closes it and leaves the main list
        // without finishing.
        activity.onBackPressed()
        AppDriver.idle()
        assertNull(AppDriver.addScreen(activity))
        assertNotNull(AppDriver.mainList(activity))
        assertFalse(activity.isFinishing)

        AppDriver.click(activity, R.id.item_add)
        AppDriver.save(activity, "alice", AppDriver.RFC_SECRET)
        AppDriver.click(activity, R.id.item_edit)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.edit_bottom_root).visibility)
        // Back is sent here as a key event. The first one only leaves edit mode and hides the edit
        // bar; the second finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        AppDriver.idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.edit_bottom_root).visibility)
        assertFalse(activity.isFinishing)

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
    }
}
