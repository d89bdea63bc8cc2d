package com.cyvotec.naonotp.main.otplist

import android.view.View

/**
 * A long click listener for OTP entries, copying to clipboard.
 */
internal class EntryLongClickListener(
    private val entry: OtpEntry,
    private val adapter: OtpListAdapter,
    viewHolder: OtpViewHolder
) :
    View.OnLongClickListener {
    /**
     * Returning true consumes the long press, so no ordinary click follows it.
     */
    override fun onLongClick(v: View): Boolean {
        adapter.copyToClipboard(entry.currentOtp)
        return true
    }
}
