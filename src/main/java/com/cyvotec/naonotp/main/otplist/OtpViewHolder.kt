/*
 * Holds the views of one OTP row, any of which may be null, and dims the row while it is being
 * dragged through the DraggableItem callbacks.
 */
package com.cyvotec.naonotp.main.otplist

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dinuscxj.progressbar.CircleProgressBar
import com.cyvotec.naonotp.main.otplist.drag.DraggableItem

class OtpViewHolder(itemView: View, val codeText : TextView?, val issuerText: TextView?, val labelText: TextView?, val progressRoot: View?, val progressBar: CircleProgressBar?,
val moreButton : ImageView?, val checkBox: CheckBox?, val copyButton: ImageView?, val hiddenIcon: ImageView?) :
    RecyclerView.ViewHolder(itemView), DraggableItem {

    val rootView: View? = itemView

    /**
     * Half opacity marks the row as being dragged; onItemCleared restores full opacity.
     */
    override fun onItemSelected() {
        rootView?.alpha = 0.5f
    }

    override fun onItemCleared() {
        rootView?.alpha = 1.0f
    }

}
