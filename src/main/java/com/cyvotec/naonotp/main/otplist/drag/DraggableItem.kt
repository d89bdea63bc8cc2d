package com.cyvotec.naonotp.main.otplist.drag

/**
 * A row told when a drag picks it up and when it is dropped.
 */
interface DraggableItem {
    fun onItemSelected()
    fun onItemCleared()
}
