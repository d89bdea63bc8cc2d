/*
 * Backs a RecyclerView of OTP entries, binding each entry's code, account names and countdown to
 * an OtpViewHolder. Callers pass the current time to updateTime, which advances progress bars
 * directly through each entry's holder and rebinds every row only when some code changes. The mode
 * switches rows between a code view and a selection view with checkboxes and drag handles. Drags
 * arrive through onItemMove, which reorders this list and the shared data store together and then
 * persists the result.
 */
package com.cyvotec.naonotp.main.otplist

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.dinuscxj.progressbar.CircleProgressBar
import com.cyvotec.naonotp.R
import com.cyvotec.naonotp.components.NAViewController
import com.cyvotec.naonotp.datastore.Mode
import com.cyvotec.naonotp.datastore.NADataStore
import com.cyvotec.naonotp.datastore.NAProperties
import com.cyvotec.naonotp.main.otplist.drag.ItemTouchAdapter
import java.util.Collections

class OtpListAdapter(private val context: Context, otpItemList: List<OtpEntry>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    ItemTouchAdapter {

    /**
     * Assigning a new list rebinds every row, because no per-item change information is available.
     */
    var otpItems = otpItemList
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var mode = Mode.default
        set(value) {
            if (field == value) return

            field = value

            // Leaving selection mode clears every checked flag, so the next selection starts
            // empty.
            if (value == Mode.default) {
                otpItems.forEach {
                    it.otpInfo.also {
                        it.checked = false
                    }
                }
            }

            notifyDataSetChanged()
        }

    /**
     * Set from outside the adapter; EntryTouchListener uses it to start a drag when a row's handle
     * is pressed, and nothing is dragged while it is null.
     */
    var itemTouchHelper : ItemTouchHelper ? = null

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {

        // Both lists are swapped at the same indices, so they must stay aligned entry for entry
        // with the data store.
        Collections.swap(NADataStore.shared.otpList, fromPosition, toPosition)
        Collections.swap(otpItems, fromPosition, toPosition)

        NAProperties.otpList = NADataStore.shared.otpList

        notifyItemMoved(fromPosition, toPosition)
        return true
    }

    override fun getItemCount(): Int {
        return otpItems.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates OtpViewHolder instances.
        val otpHolder = holder as OtpViewHolder
        val entry = otpItems[position]
        otpHolder.issuerText?.text = entry.otpInfo.issuer
        otpHolder.labelText?.text = entry.otpInfo.label

        otpHolder.codeText?.let {
            // Split the code into space-separated groups of half the digits, counted from the end
            var code = entry.currentOtp
            // Example: 7 digits give groupSize 3. Starting from the end, "1234567" yields "567",
            // then "234", then "1", which becomes "1 234 567". Codes of fewer than 2 digits give
            // groupSize 0 and are shown unsplit.
            val groupSize = entry.otpInfo.digits / 2
            if (groupSize != 0) {
                val ret = StringBuilder("")
                var end = code.length
                while (end > 0) {
                    val start = end - groupSize
                    ret.insert(0, code.substring(if (start < 0) 0 else start, end))
                    ret.insert(0, " ")
                    end = start
                }
                code = ret.toString().trim()
            }
            it.text = code
        }
        // The maximum is scaled by 100 to match updateProgress, which sets progress as seconds
        // times 100.
        otpHolder.progressBar?.setMax(entry.otpInfo.period * 100)

        otpHolder.checkBox?.isChecked = entry.otpInfo.checked

        if(mode == Mode.default) {
            otpHolder.checkBox?.visibility = View.GONE
            otpHolder.moreButton?.visibility = View.GONE
            otpHolder.progressRoot?.visibility = View.VISIBLE
            otpHolder.copyButton?.visibility = View.VISIBLE
            otpHolder.codeText?.visibility = View.VISIBLE
            otpHolder.hiddenIcon?.visibility = View.GONE
        }
        else {
            otpHolder.checkBox?.visibility = View.VISIBLE
            otpHolder.moreButton?.visibility = View.VISIBLE
            otpHolder.progressRoot?.visibility = View.GONE
            otpHolder.copyButton?.visibility = View.GONE
            otpHolder.codeText?.visibility = View.INVISIBLE
            otpHolder.hiddenIcon?.visibility = View.VISIBLE
        }

        // Listeners are replaced on every bind because a recycled holder may now show a different
        // entry.
        otpHolder.checkBox?.setOnCheckedChangeListener(EntryCheckListener(entry))
        otpHolder.rootView?.setOnLongClickListener(EntryLongClickListener(entry, this, otpHolder))
        otpHolder.copyButton?.setOnClickListener(EntryClickListener(entry, this, otpHolder))
        otpHolder.moreButton?.setOnTouchListener(EntryTouchListener(this, otpHolder))
        // Linking the holder lets updateProgress reach this row's progress bar without a rebind.
        entry.viewHolder = otpHolder
        entry.updateProgress()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.list_item_otp, parent, false)

        val issuerText = itemView.findViewById<TextView>(R.id.textview_issuer)
        val codeText = itemView.findViewById<TextView>(R.id.textview_number)
        val labelText = itemView.findViewById<TextView>(R.id.textview_label)

        val progressRoot = itemView.findViewById<View>(R.id.progressBar_root)
        val progressBar = itemView.findViewById<CircleProgressBar>(R.id.progressBar)

        val moreButton = itemView.findViewById<ImageView>(R.id.button_more)
        val checkBox = itemView.findViewById<CheckBox>(R.id.checkbox_select)
        val copyButton = itemView.findViewById<ImageView>(R.id.button_copy)
        val hiddenIcon = itemView.findViewById<ImageView>(R.id.image_hidden_number)

        return OtpViewHolder(itemView, codeText, issuerText, labelText, progressRoot, progressBar, moreButton, checkBox, copyButton, hiddenIcon)
    }

    /**
     * Copying only happens in default mode, and the toast is shown only when the context is an
     * NAViewController.
     */
    fun copyToClipboard(otp: String) {
        if(mode == Mode.default) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            if (clipboard != null) {
                val clip = ClipData.newPlainText("OTP", otp)
                clipboard.setPrimaryClip(clip)
                (context as? NAViewController)?.showToast(R.string.otp_main_copytoclipboard, Gravity.TOP)
            }
        }
    }

    /**
     * Progress is pushed straight to the views on every call. The costly full rebind runs only
     * after at least one entry's code has changed.
     */
    fun updateTime(time: Long) {
        var updated = false
        otpItems.forEach {
            it.timeSeconds = time
            it.updateProgress()
            if (it.updateCode()) updated = true
        }

        if (updated)
            notifyDataSetChanged()
    }
}
