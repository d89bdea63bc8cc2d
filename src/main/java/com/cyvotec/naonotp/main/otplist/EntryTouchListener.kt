package com.cyvotec.naonotp.main.otplist

import android.view.MotionEvent
import android.view.View

/**
 * A touch listener for OTP entries, starting a drag-and-drop operation.
 */
internal class EntryTouchListener(
    private val adapter: OtpListAdapter,
    private val viewHolder: OtpViewHolder
) : View.OnTouchListener {
    /**
     * Returning false leaves the event to the view's other handlers.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if(event.action == MotionEvent.ACTION_DOWN) {
            adapter.itemTouchHelper?.startDrag(viewHolder)
        }
        return false
    }
}
