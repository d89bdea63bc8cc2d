/*
 * Shows the stored OTP list in a RecyclerView whose codes refresh every second, and offers an edit
 * mode for dragging, modifying one checked entry or deleting checked entries. onCreateView only
 * binds the views. consumeTouchEvents reloads the list from NAProperties into NADataStore, builds
 * the adapter, drag helper and timer, and wires the buttons, so it must run before any other
 * method touches those lateinit fields. The timer is a self-reposting Runnable on a Handler,
 * stopped while editing, while paused and while the add screen is shown. Adding and modifying both
 * push an AddOtpView through MainViewRouter and differ only in the fields set on it.
 */
package com.cyvotec.naonotp.main

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvotec.naonotp.R
import com.cyvotec.naonotp.components.BaseFragment
import com.cyvotec.naonotp.components.NANavigationBar
import com.cyvotec.naonotp.components.NAViewController
import com.cyvotec.naonotp.components.NavItem
import com.cyvotec.naonotp.datastore.DispStatus
import com.cyvotec.naonotp.datastore.Mode
import com.cyvotec.naonotp.datastore.NADataStore
import com.cyvotec.naonotp.datastore.NAProperties
import com.cyvotec.naonotp.datastore.NATransition
import com.cyvotec.naonotp.main.otplist.OtpEntry
import com.cyvotec.naonotp.main.otplist.OtpListAdapter
import com.cyvotec.naonotp.main.otplist.touch.DragTouchCallback

/**
 * Handles its own button clicks through onClick, which switches on the clicked view's id.
 */
class OtpListFragment : BaseFragment(), View.OnClickListener {
    /**
     * Decline action for the pending-secret alert; it drops NADataStore.shared.otpInfo so the same
     * prompt is not offered again.
     */
    private object ClearOtpInfoAction : () -> Unit { override fun invoke() { NADataStore.shared.otpInfo = null } }

    /**
     * View references, assigned in onCreateView from the inflated layout.
     */
    private lateinit var navigationBar: NANavigationBar
    private lateinit var mainBottomRoot: ConstraintLayout
    private lateinit var editBottomRoot: ConstraintLayout
    private lateinit var editModeButton: ImageView
    private lateinit var deleteOTPButton: ImageView
    private lateinit var modifyOTPButton: ImageView
    private lateinit var addOTPButton: ImageView
    private lateinit var backButton: ImageView
    private lateinit var emptyImage: ImageView
    private lateinit var otpListView: RecyclerView

    /**
     * Assigned only in consumeTouchEvents; reading any of these earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: OtpListAdapter
    private lateinit var touchHelperCallback: DragTouchCallback
    private lateinit var handler: Handler
    private lateinit var handlerTask: Runnable

    /**
     * True between tapping item_edit and exitEditMode; it decides what the back press does.
     */
    private var editing: Boolean = false

    /**
     * Outside edit mode the host controller finishes; inside it, back only leaves edit mode.
     */
    override fun handleBackPress() {
        if (!editing) MainViewRouter.parentController.finish()
        else exitEditMode()
    }

    /**
     * Reloads for every request and result code, since the list may have changed on another
     * screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        reloadOtpList()
    }

    /**
     * Restarts the timer that item_edit stopped; with editing set to false first, the mode
     * expression always yields Mode.default.
     */
    fun exitEditMode() {
        startTimer()
        editing = false
        adapter.mode = if (editing) Mode.edit else Mode.default
        // Disables dragging so rows cannot be reordered outside edit mode.
        touchHelperCallback.setDragEnabled(false)
        // Shows the main bar again; entering edit mode only made it INVISIBLE, while the edit bar
        // is removed here with GONE.
        mainBottomRoot.visibility = View.VISIBLE
        editBottomRoot.visibility = View.GONE
    }

    /**
     * Only inflates and binds views, with attachToRoot false so the fragment host adds the view;
     * listeners and the adapter come later in consumeTouchEvents.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.content_main_otp, container, false)

        navigationBar       = view.findViewById<NANavigationBar>(R.id.navigation_bar)
        mainBottomRoot      = view.findViewById<ConstraintLayout>(R.id.main_bottom_root)
        editBottomRoot      = view.findViewById<ConstraintLayout>(R.id.edit_bottom_root)
        editModeButton      = view.findViewById<ImageView>(R.id.item_edit)
        addOTPButton        = view.findViewById<ImageView>(R.id.item_add)
        backButton          = view.findViewById<ImageView>(R.id.item_back)
        deleteOTPButton     = view.findViewById<ImageView>(R.id.item_del)
        modifyOTPButton     = view.findViewById<ImageView>(R.id.item_modify)
        otpListView         = view.findViewById<RecyclerView>(R.id.otpListView)
        emptyImage          = view.findViewById<ImageView>(R.id.empty_image)

        return view
    }

    /**
     * Removing first keeps repeated calls from stacking several self-reposting tasks, which would
     * tick more than once a second; post then runs the first tick on the next looper turn.
     */
    fun startTimer() {
        handler.removeCallbacks(handlerTask)
        handler.post(handlerTask)
    }

    /**
     * Cancels both the pending tick and the chain, since each tick only schedules the next one.
     */
    fun stopTimer() = handler.removeCallbacks(handlerTask)

    /**
     * Copies the persisted NAProperties list into a fresh mutable NADataStore list, updates the
     * empty-state views and rewraps every entry in an OtpEntry for the adapter.
     */
    fun reloadOtpList() {
        startTimer()

        NADataStore.otpList = NAProperties.otpList.toMutableList()
        val otpList = NADataStore.otpList
        emptyImage.visibility = if (otpList.isEmpty()) View.VISIBLE else View.GONE
        editModeButton.visibility = if (otpList.isEmpty()) View.GONE else View.VISIBLE
        // INVISIBLE keeps the list's layout space, unlike the GONE used for the edit button.
        otpListView.visibility = if (otpList.isEmpty()) View.INVISIBLE else View.VISIBLE

        adapter.otpItems = otpList.map { OtpEntry(it) }
    }

    /**
     * The timer restarts only when no view tagged NAAddOTPView is found and the list has entries,
     * so codes stay frozen while the add screen is up.
     */
    override fun onResume() {
        super.onResume()

        val addOtpView = MainViewRouter.findViewByTag("NAAddOTPView") as AddOtpView?
        if (addOtpView == null) {
            if (!NADataStore.otpList.isEmpty()) startTimer()
        }
    }

    override fun onPause() {
        super.onPause()
        stopTimer()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.item_edit -> {
                // An empty list has nothing to edit, so the tap is ignored.
                if (NADataStore.otpList.isEmpty()) return

                // Codes stop ticking while editing; exitEditMode restarts them.
                stopTimer()

                editing = true
                adapter.mode = Mode.edit
                touchHelperCallback.setDragEnabled(true)
                mainBottomRoot.visibility = View.INVISIBLE
                editBottomRoot.visibility = View.VISIBLE
            }
            R.id.item_add -> {
                // The tick is stopped before the add screen is pushed; onResume will not restart
                // it while that screen is found.
                stopTimer()

                val transition = NATransition.leftToRight

                val data = Bundle().apply {
                    putString("viewTag", "NAAddOTPView")
                    putString("status", DispStatus.addOtp.name)
                    putString("transition", transition.name)
                }

                // Fresh entry: no existing info, not an existing account, QR scan pending and
                // index 0.
                val selectedView = AddOtpView()
                selectedView.arguments = data
                selectedView.editingInfo = null
                selectedView.existingAccount = false
                selectedView.qrPending = true
                selectedView.otpIndex = 0

                MainViewRouter.pushView(selectedView)
            }
            R.id.item_back -> exitEditMode()
            // Needs exactly one checked entry; none and several each show their own toast.
            R.id.item_modify -> {
                val otpItems = adapter.otpItems
                val checkedOtpItems = otpItems.filter { it.otpInfo.checked }
                if (checkedOtpItems.size == 1) {
                    val otpInfo = checkedOtpItems[0].otpInfo
                    // The position in the adapter list, e.g. three rows with only the second
                    // checked gives index 1.
                    val index = otpItems.indexOf(checkedOtpItems[0])

                    val transition = NATransition.leftToRight

                    val data = Bundle().apply {
                        putString("viewTag", "NAAddOTPView")
                        putString("status", DispStatus.addOtp.name)
                        putString("transition", transition.name)
                    }

                    val selectedView = AddOtpView()
                    selectedView.arguments = data
                    selectedView.editingInfo = otpInfo
                    selectedView.existingAccount = true
                    // The QR scan is left pending only for entries the user typed in.
                    selectedView.qrPending = otpInfo.isUserInput
                    selectedView.otpIndex = index

                    MainViewRouter.pushView(selectedView)
                } else if (checkedOtpItems.size == 0)
                    viewController.showToast(R.string.otp_main_select_modify_item, Gravity.CENTER)
                else
                    viewController.showToast(R.string.otp_main_select_one_item, Gravity.CENTER)
            }
            R.id.item_del -> {
                // Alerts only when at least one entry is checked; the positive action edits the
                // data and the adapter together.
                val otpItems = adapter.otpItems
                val checkedOtpItems = otpItems.filter { it.otpInfo.checked }
                if (checkedOtpItems.size != 0) {
                    NAViewController.showAlert(viewController,
                        message = getString(R.string.otp_main_delete_item_confirm),
                        positive = {
                            // Remove from the end so the remaining indexes stay valid
                            for (i in otpItems.size - 1 downTo 0) {
                                // Indexes come from adapter.otpItems but are applied to
                                // NADataStore.shared.otpList, so both lists must hold the same
                                // entries in the same order; e.g. with A and C checked in [A, B,
                                // C], i=2 removes C, then i=0 removes A, leaving [B].
                                if (otpItems[i].otpInfo.checked) NADataStore.shared.otpList.removeAt(i)
                            }
                            NAProperties.otpList = NADataStore.otpList

                            val remainingItems = otpItems.filter { !it.otpInfo.checked }
                            adapter.otpItems = remainingItems

                            if (remainingItems.isEmpty()) {
                                // With nothing left, the empty state is shown and edit mode ends,
                                // which also restores the main bar and restarts the timer.
                                emptyImage.visibility = View.VISIBLE
                                editModeButton.visibility = View.GONE
                                otpListView.visibility = View.INVISIBLE

                                exitEditMode()
                            }
                        },
                        negative = NoOpAction
                    )
                } else
                    viewController.showToast(R.string.otp_main_select_delete_item, Gravity.CENTER)
            }

        }
    }

    /**
     * Nothing extra to release when the view is destroyed.
     */
    override fun onDestroyViewHook() {

    }

    /**
     * Main setup: data refresh, the pending-secret prompt, the navigation bar, the list, the drag
     * helper, the timer and the click listeners, in that order.
     */
    override fun consumeTouchEvents() {
        super.consumeTouchEvents()

        NADataStore.otpList = NAProperties.otpList.toMutableList()
        val otpList = NADataStore.otpList
        emptyImage.visibility = if (otpList.isEmpty()) View.VISIBLE else View.GONE
        editModeButton.visibility = if (otpList.isEmpty()) View.GONE else View.VISIBLE
        otpListView.visibility = if (otpList.isEmpty()) View.INVISIBLE else View.VISIBLE

        // A pending otpInfo is offered for saving; accepting appends it, persists the list, clears
        // it and reloads, and reloadOtpList relies on the adapter and handler assigned further
        // down in this method.
        if (NADataStore.otpInfo != null) {
            NAViewController.showAlert(viewController,
                message = getString(R.string.otp_add_apply_secretkey_confirm),
                positive = {
                    NADataStore.addLastOPTInfo(NADataStore.otpInfo!!)
                    NAProperties.otpList = NADataStore.otpList
                    NADataStore.otpInfo = null
                    reloadOtpList()
                },
                negative = ClearOtpInfoAction
            )
        } else {
            // With no pending secret and no entries, the add screen opens at once with the same
            // setup as item_add.
            if (otpList.isEmpty()) {
                val transition = NATransition.leftToRight

                val data = Bundle().apply {
                    putString("viewTag", "NAAddOTPView")
                    putString("status", DispStatus.addOtp.name)
                    putString("transition", transition.name)
                }

                val selectedView = AddOtpView()
                selectedView.arguments = data
                selectedView.editingInfo = null
                selectedView.existingAccount = false
                selectedView.qrPending = true
                selectedView.otpIndex = 0

                MainViewRouter.pushView(selectedView)
            }
        }

        // Title only: both navigation items are empty, the left side is hidden and the right text
        // is hidden.
        navigationBar.setTitle(getString(R.string.app_name))
        navigationBar.setLeftItem(NavItem())
        navigationBar.setRightItem(NavItem())
        navigationBar.setLeftVisibility(View.GONE)
        navigationBar.setRightTextVisibility(View.GONE)
        navigationBar.invalidate()

        // Tells the RecyclerView that changes to its items do not change its own size, so it can
        // skip relayout.
        otpListView.setHasFixedSize(true)
        val linearLayoutManager = LinearLayoutManager(
        /* context = */ viewController,
        /* orientation = */ LinearLayoutManager.VERTICAL,
        /* reverseLayout = */ false
        )
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        otpListView.layoutManager = linearLayoutManager
        // Built from the list refreshed at the top of this method.
        adapter = OtpListAdapter(
            /* context = */ viewController,
            /* otpItems = */ NADataStore.otpList.map { OtpEntry(it) }
        )
        touchHelperCallback = DragTouchCallback(adapter)
        // Dragging starts disabled; only item_edit enables it.
        touchHelperCallback.setDragEnabled(false)
        val touchHelper = ItemTouchHelper(touchHelperCallback)
        touchHelper.attachToRecyclerView(otpListView)
        // The adapter gets the same helper that is attached to the RecyclerView.
        adapter.itemTouchHelper = touchHelper
        otpListView.adapter = adapter

        // The no-argument Handler binds to the looper of the thread running this method, so ticks
        // run on that thread.
        handler = Handler()
        // Refreshes the codes once a second
        handlerTask = object : Runnable {
            override fun run() {
                // Whole seconds since the epoch, e.g. 12_345_678 ms gives 12_345.
                val seconds = System.currentTimeMillis() / 1000
                adapter.updateTime(seconds)
                // Reposting itself keeps the chain alive until stopTimer or startTimer removes it.
                handler.postDelayed(this, 1000)
            }
        }

        // All five buttons share onClick, which switches on their ids.
        editModeButton.setOnClickListener(this)
        addOTPButton.setOnClickListener(this)
        backButton.setOnClickListener(this)
        deleteOTPButton.setOnClickListener(this)
        modifyOTPButton.setOnClickListener(this)
    }

    /**
     * The timer is already stopped in onPause, which runs before the view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()

    }

    companion object
}
