/*
 * A custom top bar that inflates its own layout and reports taps to a single listener as an index.
 * The left icon sends 0, and both the right icon and the right text send 1, so the listener cannot
 * tell those two apart. Icons given through NavItem are not drawn when they are set; they are
 * applied only when invalidate runs, so callers set the items first and then invalidate.
 */
package com.cyvotec.naonotp.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cyvotec.naonotp.R

class NANavigationBar(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs) {

    private val leftButton: ImageView
    private val rightButton: ImageView
    private val titleView: TextView
    private val rightTextView: TextView

    private var leftItem: NavItem? = null
    private var rightItem: NavItem? = null

    /**
     * Read at tap time, so it can be assigned after construction; while it is null, taps do
     * nothing.
     */
    var listener: NavigationListener? = null

    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.include_top_navigation_bar, this, true
        )

        leftButton = findViewById(R.id.btn_top_left)
        rightButton = findViewById(R.id.btn_top_right)
        titleView = findViewById(R.id.txt_title)
        rightTextView = findViewById(R.id.btn_top_right_text)

        leftButton.setOnClickListener { listener?.onNavigationClick(0) }
        rightButton.setOnClickListener { listener?.onNavigationClick(1) }
        rightTextView.setOnClickListener { listener?.onNavigationClick(1) }
    }

    fun setRightTextVisibility(visibility: Int) {
        rightTextView.visibility = visibility
    }

    fun setLeftVisibility(visibility: Int) {
        leftButton.visibility = visibility
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setLeftItem(item: NavItem?) {
        leftItem = item
    }

    fun setRightItem(item: NavItem?) {
        rightItem = item
    }

    /**
     * Exposes the view itself, so callers can change it beyond what the setters here allow.
     */
    fun getRightButton(): ImageView {
        return rightButton;
    }

    override fun invalidate() {
        super.invalidate()

        // A null item leaves the icon already shown in place rather than clearing it.
        leftItem?.let { leftButton.setImageResource(it.iconRes) }
        rightItem?.let { rightButton.setImageResource(it.iconRes) }
    }
}
