package com.cyvotec.naonotp.main

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyvotec.naonotp.R
import com.cyvotec.naonotp.components.BaseFragment
import com.cyvotec.naonotp.datastore.DispStatus
import com.cyvotec.naonotp.datastore.NATransition

class LauncherView() : BaseFragment() {
    // Handler() binds to the looper of the calling thread, which must have one.
    private val handler = Handler()
    // Set while the switch to the main list is still to come; queued on resume, held off on pause.
    private var showMainList: Runnable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.content_launcher, container, false)
    }

    /**
     * After 1.5 s on screen the launcher removes itself and shows the main list without a transition.
     */
    override fun consumeTouchEvents() {
        super.consumeTouchEvents()
        showMainList = Runnable {
            showMainList = null
            viewController.removeChildView(viewTag)
            val bundle = Bundle()
            bundle.putString("viewTag", "NAOTPMainView")
            bundle.putString("status", DispStatus.otpMain.name)
            bundle.putString("transition", NATransition.none.name)
            // Kept off the back stack, so back never returns to the launcher.
            bundle.putBoolean("toBackStack", false)
            val naView = OtpListFragment()
            naView.arguments = bundle
            MainViewRouter.pushView(naView)
        }
    }

    override fun onPause() {
        super.onPause()
        showMainList?.let { handler.removeCallbacks(it) }
    }

    override fun onResume() {
        super.onResume()
        showMainList?.let { handler.postDelayed(it, 1500) }
    }

    override fun onDestroyViewHook() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
    }
}
