/*
 * Robolectric tests of the main list's edit mode. Entering it shows check boxes and drag handles,
 * hides codes and stops the refresh timer; back restores all of this and clears every check.
 * Delete removes the checked entries after a confirming alert. Dragging reorders only in edit
 * mode, and the new order is stored and kept over a restart. The private helpers read a row's
 * views by adapter position and press on a row's handle.
 */
package com.cyvotec.naonotp

import android.content.DialogInterface
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.ItemTouchHelper
import com.cyvotec.naonotp.datastore.NAProperties
import com.cyvotec.naonotp.main.NAMainViewConroller
import com.cyvotec.naonotp.main.otplist.OtpListAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EditModeTest {
    private fun visibility(activity: NAMainViewConroller, row: Int, id: Int) =
        AppDriver.row(activity, row).findViewById<View>(id).visibility

    private fun check(activity: NAMainViewConroller, row: Int) =
        AppDriver.row(activity, row).findViewById<CheckBox>(R.id.checkbox_select).performClick()

    /**
     * Robolectric's paused main looper reports Duration.ZERO when no task is scheduled, so ZERO is
     * read as the timer being stopped.
     */
    private fun nextTimerTick() = shadowOf(Looper.getMainLooper()).nextScheduledTaskTime

    private fun pickUp(activity: NAMainViewConroller, row: Int) {
        // Only an ACTION_DOWN on the handle is sent, since DragTouchCallback starts drags from the
        // handle rather than from a long press.
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0)
        AppDriver.row(activity, row).findViewById<View>(R.id.button_more).dispatchTouchEvent(down)
    }

    @Test
    fun editModeShowsChecksAndHandlesAndStopsTheTimerUntilBack() {
        AppDriver.store(AppDriver.hotp("alice"), AppDriver.hotp("bob"))
        val activity = AppDriver.launch()
        AppDriver.click(activity, R.id.item_edit)
        AppDriver.idle(2000)
        assertEquals(View.VISIBLE, visibility(activity, 1, R.id.checkbox_select))
        assertEquals(View.VISIBLE, visibility(activity, 1, R.id.button_more))
        // In edit mode the code text is made INVISIBLE, not GONE, while image_hidden_number shows
        // in its place.
        assertEquals(View.INVISIBLE, visibility(activity, 1, R.id.textview_number))
        assertEquals(View.VISIBLE, visibility(activity, 1, R.id.image_hidden_number))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.edit_bottom_root).visibility)
        assertEquals(Duration.ZERO, nextTimerTick())

        check(activity, 0)
        AppDriver.click(activity, R.id.item_back)
        assertEquals(View.GONE, visibility(activity, 0, R.id.checkbox_select))
        assertEquals(View.VISIBLE, visibility(activity, 0, R.id.textview_number))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.main_bottom_root).visibility)
        val adapter = AppDriver.listView(activity).adapter as OtpListAdapter
        // Back unchecks every entry, so the next edit starts with none checked.
        assertTrue(adapter.otpItems.none { it.otpInfo.checked })
        assertNotEquals(Duration.ZERO, nextTimerTick())
    }

    @Test
    fun deleteRemovesTheCheckedEntriesAndEmptiesToTheEmptyState() {
        AppDriver.store(AppDriver.hotp("alice"), AppDriver.hotp("bob"), AppDriver.hotp("carol"))
        val activity = AppDriver.launch()
        AppDriver.click(activity, R.id.item_edit)
        AppDriver.click(activity, R.id.item_del)
        assertEquals(activity.getString(R.string.otp_main_select_delete_item), ShadowToast.getTextOfLatestToast())
        // With nothing checked, delete only shows a toast and raises no confirming alert.
        assertNull(AppDriver.alert())

        check(activity, 0)
        check(activity, 2)
        AppDriver.click(activity, R.id.item_del)
        assertEquals(activity.getString(R.string.otp_main_delete_item_confirm), AppDriver.alertMessage())
        AppDriver.answerAlert(DialogInterface.BUTTON_POSITIVE)
        // Rows 0 and 2 were checked, so alice and carol go and bob stays, both on screen and in
        // storage.
        assertEquals(listOf("|bob|755 224"), AppDriver.rows(activity))
        assertEquals(listOf("bob"), NAProperties.otpList.map { it.label })

        check(activity, 0)
        AppDriver.click(activity, R.id.item_del)
        AppDriver.answerAlert(DialogInterface.BUTTON_POSITIVE)
        assertTrue(NAProperties.otpList.isEmpty())
        // Once the last entry is deleted, the empty image shows and both the edit button and the
        // edit bar are hidden.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.empty_image).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.item_edit).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.edit_bottom_root).visibility)
    }

    @Test
    fun aDragByTheHandleReordersOnlyInEditModeAndIsSaved() {
        AppDriver.store(AppDriver.hotp("alice"), AppDriver.hotp("bob"), AppDriver.hotp("carol"))
        val activity = AppDriver.launch()
        pickUp(activity, 0)
        // Outside edit mode a touch on the handle does not lift the row, so its alpha stays at 1.
        // In edit mode the same touch drops it to 0.5.
        assertEquals(1f, AppDriver.row(activity, 0).alpha)

        AppDriver.click(activity, R.id.item_edit)
        pickUp(activity, 0)
        assertEquals(0.5f, AppDriver.row(activity, 0).alpha)
        val list = AppDriver.listView(activity)
        val helper = (list.adapter as OtpListAdapter).itemTouchHelper!!
        // ItemTouchHelper keeps its callback in the private field mCallback. Reading it by
        // reflection lets onMove move row 0 onto row 1 without a simulated drag gesture.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback")
            .apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        callback.onMove(list, list.findViewHolderForAdapterPosition(0)!!, list.findViewHolderForAdapterPosition(1)!!)
        AppDriver.idle()
        assertEquals(listOf("bob", "alice", "carol"), NAProperties.otpList.map { it.label })

        activity.finish()
        val restarted = AppDriver.launch()
        // After finishing and relaunching, the rows come back in the dragged order, so the move
        // reached NAProperties.
        assertEquals(listOf("|bob|755 224", "|alice|755 224", "|carol|755 224"), AppDriver.rows(restarted))
    }
}
