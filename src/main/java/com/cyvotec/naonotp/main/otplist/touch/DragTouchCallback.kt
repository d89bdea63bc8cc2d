/*
 * Lets a RecyclerView's rows be reordered up and down through ItemTouchHelper, but only after
 * setDragEnabled(true). Each move goes to the ItemTouchAdapter by adapter position. A holder that
 * is a DraggableItem is told when it is picked up and when it is let go. Enabling is state held
 * here, so it must be set before a drag begins.
 */
package com.cyvotec.naonotp.main.otplist.touch

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.cyvotec.naonotp.main.otplist.drag.DraggableItem
import com.cyvotec.naonotp.main.otplist.drag.ItemTouchAdapter

/**
 * Moves rows up and down while enabled. Drags start from a row's handle, not a long press, and
 * nothing is swiped.
 */
class DragTouchCallback(private val adapter: ItemTouchAdapter) : ItemTouchHelper.Callback() {
    private var enabled = false

    fun setDragEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // With drag off the flags are 0, so ItemTouchHelper starts no drag at all; swipe
        // directions are always 0.
        return makeMovementFlags(if (enabled) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0, 0)
    }

    override fun isLongPressDragEnabled() = false

    override fun isItemViewSwipeEnabled() = false

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return adapter.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // Only a non-idle state picks a row up; the drop is reported from clearView, after super
        // has reset the view.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) (viewHolder as? DraggableItem)?.onItemSelected()
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        (viewHolder as? DraggableItem)?.onItemCleared()
    }
}
