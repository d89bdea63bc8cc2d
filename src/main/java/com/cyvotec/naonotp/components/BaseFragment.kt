/*
 * Abstract base for the app's fragments. It reads display settings (tag, status, transition,
 * back-stack flag) lazily from the arguments bundle. Once the activity exists, it applies the
 * shared locale and stops touches from passing through its view. Back presses go to the right
 * fragment manager, and subclasses can react to view teardown through a hook.
 */
package com.cyvotec.naonotp.components

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import com.cyvotec.naonotp.datastore.DispStatus
import com.cyvotec.naonotp.datastore.NADataStore
import com.cyvotec.naonotp.datastore.NATransition

abstract  class BaseFragment: Fragment(){


    /**
     * Runs after super.onDestroyView(), so subclasses can drop view references here; the default
     * does nothing.
     */
    open fun onDestroyViewHook(){}

    /**
     * Returning true marks every touch as handled, so touches on empty parts of this fragment's
     * root view do not reach views beneath it.
     */
    private object TouchConsumer : View.OnTouchListener {
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            return true
        }
    }

    /**
     * The hosting context is cast on first access; reading it before attach, or from a host of
     * another type, throws.
     */
    val viewController by lazy { context as NAViewController }
    private val cf by lazy { parentFragmentManager }
    val viewTag by lazy { arguments?.getString("viewTag") ?: "NAView" }
    /**
     * valueOf throws IllegalArgumentException when the stored string is not a constant name; a
     * missing argument falls back to none.
     */
    val status by lazy { DispStatus.valueOf(arguments?.getString("status") ?:  DispStatus.none.name ) }
    val transition by lazy { NATransition.valueOf(arguments?.getString("transition") ?: NATransition.none.name) }
    /**
     * Defaults to true both when there are no arguments and when the key is absent.
     */
    val toBackStack by lazy { arguments?.getBoolean("toBackStack", true) ?: true }

    /**
     * Pops this fragment's own manager first; only when it has no entries does the pop go to the
     * host's supportFragmentManager.
     */
    open fun handleBackPress(){
        if(cf.backStackEntryCount > 0){
            cf.popBackStack()
        }else{
            viewController.supportFragmentManager.popBackStack()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        NADataStore.shared.setLocale(viewController)

        super.onActivityCreated(savedInstanceState)

        // Runs after the view is created, so the touch listener has a view to attach to.
        consumeTouchEvents()

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        onDestroyViewHook()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
    }

    //전달되어온 클릭 이벤트를 소비한다
    open fun consumeTouchEvents(){
        view?.setOnTouchListener(TouchConsumer)
    }
}
