package com.cyvotec.naonotp.main.otplist

import android.widget.CompoundButton

/**
 * A check listener for OTP entries, storing whether the entry is selected.
 */
internal class EntryCheckListener(
    private val entry: OtpEntry
) : CompoundButton.OnCheckedChangeListener {
    /**
     * The flag lives on the shared NAOTPInfo, so the selection survives rebinding and mode
     * changes.
     */
    override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
        entry.otpInfo.checked = checked
    }
}
