package com.cyvotec.naonotp

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.cyvotec.naonotp.datastore.NADataStore
import com.cyvotec.naonotp.datastore.NAOTPInfo
import com.cyvotec.naonotp.datastore.NAProperties
import com.cyvotec.naonotp.main.AddOtpView
import com.cyvotec.naonotp.main.NAMainViewConroller
import com.cyvotec.naonotp.main.OtpListFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Drives the app as a user would: launches the launcher activity, lets time pass, reads the
 * screen and answers alerts.
 */
object AppDriver {
    /** RFC 4226's test secret, "12345678901234567890" in Base32. */
    const val RFC_SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"

    fun store(vararg entries: NAOTPInfo) {
        NAProperties.otpList = entries.toMutableList()
    }

    fun hotp(label: String, issuer: String = "") =
        NAOTPInfo(type = "hotp", label = label, issuer = issuer, secret = RFC_SECRET)

    /** The launcher activity, created and shown; the launcher screen is still up. */
    fun start(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): NAMainViewConroller {
        // Objects outlive a test in Robolectric's sandbox; the app's own start would find it empty.
        NADataStore.otpInfo = null
        ShadowDialog.reset()
        return Robolectric.buildActivity(NAMainViewConroller::class.java, intent).setup().get()
    }

    /** The launcher activity once the launcher has given way to the main list. */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): NAMainViewConroller {
        val activity = start(intent)
        idle(1600)
        return activity
    }

    fun idle(millis: Long = 100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    fun mainList(activity: NAMainViewConroller) =
        activity.supportFragmentManager.findFragmentByTag("NAOTPMainView") as OtpListFragment?

    fun addScreen(activity: NAMainViewConroller) =
        activity.supportFragmentManager.findFragmentByTag("NAAddOTPView") as AddOtpView?

    fun listView(activity: NAMainViewConroller): RecyclerView =
        mainList(activity)!!.requireView().findViewById(R.id.otpListView)

    /** Each shown row as "issuer|label|code". */
    fun rows(activity: NAMainViewConroller): List<String> {
        val list = listView(activity)
        return (0 until list.childCount).map { i ->
            val row = list.getChildAt(i)
            listOf(R.id.textview_issuer, R.id.textview_label, R.id.textview_number)
                .joinToString("|") { row.findViewById<TextView>(it).text }
        }
    }

    fun alert(): AlertDialog? = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }

    fun alertMessage(): String? = alert()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    fun answerAlert(button: Int) {
        alert()!!.getButton(button).performClick()
        idle()
    }
}
