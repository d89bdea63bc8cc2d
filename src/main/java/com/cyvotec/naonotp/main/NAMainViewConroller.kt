/*
 * The app's main activity sends back presses to its fragments, reacts to incoming intents, and
 * passes QR scan results on to the add-OTP screen. onBackPressed and the hardware back key follow
 * the same rule: with no fragments the activity's default runs, otherwise the last visible
 * BaseFragment handles it. onNewIntent closes a second copy started from the launcher icon. It
 * also turns a data URI into OTP info through UrlSchemeParser and asks the user to confirm it.
 * Confirming runs AddOtpInfoAction, which writes to NADataStore, copies that list into
 * NAProperties, and reloads the list fragment registered under "NAOTPMainView".
 */
package com.cyvotec.naonotp.main

import android.content.Intent
import android.util.Log
import android.view.KeyEvent
import com.cyvotec.naonotp.R
import com.cyvotec.naonotp.components.BaseFragment
import com.cyvotec.naonotp.components.NAViewController
import com.cyvotec.naonotp.datastore.BizDefine
import com.cyvotec.naonotp.datastore.NADataStore
import com.cyvotec.naonotp.datastore.NAOTPInfo
import com.cyvotec.naonotp.datastore.NAProperties

class NAMainViewConroller : NAViewController() {
    /**
     * Positive callback of the confirm alert. The store is updated before its list is copied into
     * NAProperties, so both hold the new entry when the list fragment reloads. If no fragment is
     * registered under that tag, the reload is skipped.
     */
    class AddOtpInfoAction(private val info: NAOTPInfo) : ()->Unit {
        override fun invoke() {
            NADataStore.addLastOPTInfo(this.info)
            NAProperties.otpList = NADataStore.shared.otpList
            (MainViewRouter.findViewByTag("NAOTPMainView") as OtpListFragment?)?.reloadOtpList()
        }
    }

    /**
     * Negative callback that does nothing, so cancelling the alert leaves the stored OTPs
     * unchanged.
     */
    object EmptyAction : ()->Unit {
        override fun invoke() {

        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.d(NAMainViewConroller::class.java.simpleName, "NAMainViewConroller onRequestPermissionsResult requestCode = $requestCode")
    }

    /**
     * Fragments are scanned in manager order and the last visible one is chosen. In the hidden
     * case, the main list fragment takes the press when it is registered.
     */
    override fun onBackPressed() {
        Log.d(NAMainViewConroller::class.java.simpleName, "onBackPressed")
        val fragments = supportFragmentManager.fragments
        Log.d(NAMainViewConroller::class.java.simpleName, "fragments.size = ${fragments.size}")
        if (fragments.size == 0) {
            super.onBackPressed()
        } else {
            val mainFragment = MainViewRouter.findViewByTag("NAOTPMainView") as OtpListFragment?
            val f = fragments.last { it.isVisible } as BaseFragment
            when {
                f.isHidden -> if (mainFragment != null) mainFragment.handleBackPress() else f.handleBackPress()
                else -> {
                    Log.d(NAMainViewConroller::class.java.simpleName, "${f.viewTag} onBackPressed() 호출!!")
                    f.handleBackPress()
                }
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        Log.d(NAMainViewConroller::class.java.simpleName, "onKeyDown")
        // Same routing as onBackPressed. Returning true consumes the key, so the default back
        // handling of the base class does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(NAMainViewConroller::class.java.simpleName, "KEYCODE_BACK")
            val fragments = supportFragmentManager.fragments
            Log.d(NAMainViewConroller::class.java.simpleName, "fragments.size = ${fragments.size}")
            if (fragments.size == 0) {
                return super.onKeyDown(keyCode, event)
            } else {
                val mainFragment = MainViewRouter.findViewByTag("NAOTPMainView") as OtpListFragment?
                val f = fragments.last { it.isVisible } as BaseFragment
                when {
                    f.isHidden -> if (mainFragment != null) mainFragment.handleBackPress() else f.handleBackPress()
                    else -> {
                        Log.d(NAMainViewConroller::class.java.simpleName, "${f.viewTag} onBackPressed() 호출!!")
                        f.handleBackPress()
                    }
                }
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.let {
            // A launcher ACTION_MAIN intent that reaches an instance which is not the task root
            // means the icon started a duplicate. Finishing here leaves the existing task in front
            // and skips URI handling.
            if (!isTaskRoot && it.hasCategory(Intent.CATEGORY_LAUNCHER) && it.action != null && it.action == Intent.ACTION_MAIN) {
                Log.d(NAMainViewConroller::class.java.simpleName, "런처 아이콘 클릭 시 이중 생성 방지")
                finish()
                return
            }

            it.data?.let { uri ->
                var isLaunchedFromHistory = false
                // Intents replayed from the recents list carry
                // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY. Any nonzero masked value counts, so an old
                // URI is not offered again.
                if(it.flags.and(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
                    isLaunchedFromHistory = true
                }
                if (!isLaunchedFromHistory) {
                    // A null result means the URI was not recognised, and no alert is shown.
                    val otpInfo = UrlSchemeParser.parseUrlScheme(this, uri.toString())
                    if (otpInfo != null) {
                        val view = MainViewRouter.findViewByTag("NAAddOTPView") as AddOtpView?
                        if (view != null) {
                            // Any open add-OTP view is removed by its tag before the confirm alert
                            // appears.
                            MainViewRouter.parentController.removeChildView(view.viewTag)
                        }

                        showAlert(this, message = getString(R.string.otp_add_apply_secretkey_confirm), positive = AddOtpInfoAction(otpInfo), negative = EmptyAction)
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(NAMainViewConroller::class.java.simpleName, "NAMainViewConroller onActivityResult requestCode = $requestCode data = $data")
        // Only the QR scan's request code is forwarded, and only if the add-OTP screen exists; other
        // results are just logged.
        if (requestCode == BizDefine.RequestCode.QRCODE) {
            val f = MainViewRouter.findViewByTag("NAAddOTPView") as AddOtpView?
            if (f != null) {
                f.onActivityResult(requestCode, resultCode, data)
            }
        }
    }
}
