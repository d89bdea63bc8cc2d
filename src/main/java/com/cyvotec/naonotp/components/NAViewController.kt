/*
 * A base activity that hosts BaseFragment screens in one container and finds them by their
 * viewTag. onCreate sets the locale, closes a duplicate launcher instance, registers itself with
 * MainViewRouter, stores OTP info parsed from the launch URL in NADataStore, and then adds the
 * LauncherView as the first screen. addChildView and removeChildView choose animations from each
 * fragment's transition, and addChildView uses toBackStack, so both values must be set before a
 * fragment is passed in. showAlert builds a dialog with one or two buttons for any controller.
 */
package com.cyvotec.naonotp.components

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Window
import android.webkit.CookieManager
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.cyvotec.naonotp.R
import com.cyvotec.naonotp.dialog.AlertDialogBuilder
import com.cyvotec.naonotp.datastore.DispStatus
import com.cyvotec.naonotp.datastore.NADataStore
import com.cyvotec.naonotp.datastore.NATransition
import com.cyvotec.naonotp.main.LauncherView
import com.cyvotec.naonotp.main.MainViewRouter
import com.cyvotec.naonotp.main.NAMainViewConroller
import com.cyvotec.naonotp.main.UrlSchemeParser

abstract class NAViewController : AppCompatActivity() {
    private val mainHandler by lazy { Handler() }
    private val mainContainerId = R.id.main_container;

    /**
     * Lazy, so supportFragmentManager is fetched on first use rather than while the activity is
     * being constructed.
     */
    val fm: FragmentManager by lazy { supportFragmentManager }

    fun showToast(res: Int, gravity: Int) {
        val toast = Toast.makeText(this, res, Toast.LENGTH_SHORT)
        toast.setGravity(gravity, 0, 0)
        toast.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val dataStore = NADataStore.shared
        // Runs before super.onCreate, so the locale change comes before any view setup.
        dataStore.setLocale(this)

        super.onCreate(savedInstanceState)

        // Must come before setContentView below, because Android throws when a window feature is
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true);

        // Only a non-root instance started with the MAIN action and the LAUNCHER category is
        // finished; a task root, or a launch by any other intent, continues.
        if (intent != null && !isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.action != null) {
            if (intent.action == Intent.ACTION_MAIN) {
                // 앱 아이콘 클릭 시 두개 뜨는 것 방지
                finish()
                return
            }
        }

        fm.addOnBackStackChangedListener(BackStackListener.ADD_LISTENER)
        fm.removeOnBackStackChangedListener(BackStackListener.REMOVE_LISTENER)

        (this as NAMainViewConroller).apply {
            // The cast above requires every subclass to be an NAMainViewConroller, otherwise
            // onCreate throws ClassCastException.
            setContentView(R.layout.main_activity)
            MainViewRouter.parentController = this

            // 인텐트 데이터 설정
            intent?.let { theIntent ->
                if (theIntent.flags.and(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
                    // A relaunch from recents skips parsing, so dataStore.otpInfo keeps its
                    // current value.
                    return@let
                }

                theIntent.data?.let { data ->
                    val otpInfo = UrlSchemeParser.parseUrlScheme(this, data.toString())
                    dataStore.otpInfo = otpInfo
                }
            }

            val main_progressBar = findViewById<ProgressBar>(R.id.main_progressBar)

            val transition = NATransition.fadeIn
            val arguments = Bundle()
            arguments.putString("viewTag", "NALauncherView")
            arguments.putString("status", DispStatus.launcher.name)
            arguments.putString("transition", transition.name)
            // Kept off the back stack, so a back press cannot pop the launcher out of the
            // container.
            arguments.putBoolean("toBackStack", false)
            val launcherView = LauncherView()
            launcherView.arguments = arguments
            addChildView(launcherView)
        }

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
    }


    /**
     * Searches only fragments currently in fm; entries that are not BaseFragment become null and
     * never match, and when tags repeat the first in the list wins.
     */
    open fun findChildView(tag: String): BaseFragment? {
        return fm.fragments
                .map { it as? BaseFragment }
                .firstOrNull { it?.viewTag == tag }
    }

    /**
     * addChildView adds children to this id, so a subclass can override it to place them in a
     * different container.
     */
    open val containerId: Int
        get() = mainContainerId

    companion object {
        /**
         * The OK button is always added, and a cancel button only when negative is non-null; any
         * exception while building or showing is printed and swallowed, so the caller gets no sign
         * of failure.
         */
        fun showAlert(
            controller: NAViewController,
            title: String = controller.getString(R.string.comm_information),
            message: String,
            cancelable: Boolean = false,
            positive: (()->Unit)? = null,
            negative: (()->Unit)? = null,
        ) {
            try {
                val builder = AlertDialogBuilder(controller)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.comm_ok, DialogButtonListener(1, positive))
                    .setCancelable(cancelable)


                negative?.also {
                    builder.setNegativeButton(R.string.comm_cancel, DialogButtonListener(0, it))
                }

                builder.create().show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Child 뷰 다루기
    ///////////////////////////////////////////////////////////////////////////

    open fun addChildView(childView: BaseFragment) {
        // Fragment 매니저가 끝난 경우
        if (this.fm.isDestroyed) {
            return
        }

        // 같은 태그가 이미 있다면 생성하지 않음
        val exiseView = MainViewRouter.findViewByTag<BaseFragment>(childView.viewTag)
        // The lookup goes through MainViewRouter rather than fm. For example, a second view tagged
        // NALauncherView, passed in while the first is still added, returns here and the new
        // instance is dropped.
        if (exiseView != null && exiseView.isAdded) {
            return
        }

        // Runs at once when already on the main thread and is posted otherwise, so the commit may
        // happen after this method returns.
        runOnUiThread {
            val fragTransaction = this.fm.beginTransaction()

            // Reached when MainViewRouter knows a fragment with this tag that is not added; that
            // fragment is shown, and childView is neither added nor put on the back stack.
            if (exiseView != null && !exiseView.isAdded) {
                fragTransaction.show(exiseView)
            } else {
                when (childView.transition) {
                    // 첫 번째 트랜지션은 애니메이션 없음
                    NATransition.none -> {
                        fragTransaction.setTransition(FragmentTransaction.TRANSIT_NONE)
                    }
                    NATransition.fadeIn -> {
                        fragTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    }
                    NATransition.slideDown -> {
                        // The four ids are the enter, exit, pop-enter and pop-exit animations; the
                        // last two play when this entry is popped off the back stack.
                        fragTransaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_in_down, R.anim.slide_out_up, R.anim.slide_out_down)
                    }
                    NATransition.pushLeft -> {
                        fragTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_left_in, R.anim.push_left_out)
                    }
                    else -> {}
                }

                fragTransaction.add(containerId, childView, childView.viewTag)

                if (childView.toBackStack) {
                    // The entry is named by viewTag, so popping by that name undoes this add.
                    fragTransaction.addToBackStack(childView.viewTag)
                }
            }

            if (!fragTransaction.isEmpty) {
                fragTransaction.commit()
            }
        }
    }

    /**
     * Returns null without starting a transaction when no fragment has the tag; otherwise it
     * returns the fragment being removed.
     */
    open fun removeChildView(tag: String): BaseFragment? {
        return findChildView(tag)?.let { targetFragment ->
            val transaction = fm.beginTransaction()
            when (targetFragment.transition) {
                NATransition.slideDown -> {
                    // An enter id of 0 means no animation, so only the exit animation plays; none
                    // and any other transition remove the fragment with no animation.
                    transaction.setCustomAnimations(0, R.anim.slide_out_down);
                }

                NATransition.pushLeft -> {
                    transaction.setCustomAnimations(0, R.anim.push_left_out);
                }

                NATransition.fadeIn -> {
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                }
                else -> {}
            }

            transaction.remove(targetFragment)
            // commit is asynchronous, so the fragment can still appear in fm.fragments right after
            // this returns.
            transaction.commit()
            targetFragment
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // 내부 클래스
    ///////////////////////////////////////////////////////////////////////////
    private class BackStackListener(private val kind: Int) : FragmentManager.OnBackStackChangedListener {
        override fun onBackStackChanged() {
        }

        companion object {
            private const val ADD = 0
            private const val REMOVE = 1

            val ADD_LISTENER = BackStackListener(ADD)
            val REMOVE_LISTENER = BackStackListener(REMOVE)
        }
    }
}
