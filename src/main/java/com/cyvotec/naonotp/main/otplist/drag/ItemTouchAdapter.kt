package com.cyvotec.naonotp.main.otplist.drag

/**
 * An adapter whose rows can be moved by dragging.
 */
interface ItemTouchAdapter {
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
}
