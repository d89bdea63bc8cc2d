package com.cyvotec.naonotp.components

import android.content.DialogInterface

/**
 * kind is 1 for the positive button and 0 for the negative one; a null action only dismisses.
 */
class DialogButtonListener(private val kind: Int, private val action: (() -> Unit)?) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        action?.invoke()
    }
}
