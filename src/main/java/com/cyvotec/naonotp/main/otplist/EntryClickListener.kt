package com.cyvotec.naonotp.main.otplist

import android.view.View

/**
 * A click listener for OTP entries, copying to clipboard.
 */
internal class EntryClickListener(
    private val entry: OtpEntry,
    private val adapter: OtpListAdapter,
    viewHolder: OtpViewHolder
) :
    View.OnClickListener {
    /**
     * The adapter ignores this copy unless it is in default mode.
     */
    override fun onClick(v: View) {
        adapter.copyToClipboard(entry.currentOtp)
    }
}
