package com.cyvotec.naonotp

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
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
import org.robolectric.android.controller.ActivityController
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

    /** The last started activity's controller, which hands it new intents as the system would. */
    lateinit var controller: ActivityController<NAMainViewConroller>

    /** What a tap on the app's icon sends. */
    fun launcherIntent() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    /** The launcher activity, created and shown; the launcher screen is still up. */
    fun start(intent: Intent = launcherIntent()): NAMainViewConroller {
        // Objects outlive a test in Robolectric's sandbox; the app's own start would find it empty.
        NADataStore.otpInfo = null
        ShadowDialog.reset()
        controller = Robolectric.buildActivity(NAMainViewConroller::class.java, intent).setup()
        return controller.get()
    }

    /** The launcher activity once the launcher has given way to the main list. */
    fun launch(intent: Intent = launcherIntent()): NAMainViewConroller {
        val activity = start(intent)
        idle(1600)
        return activity
    }

    fun idle(millis: Long = 100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** The screen shown under that tag; a removed one may still sit in the back stack. */
    fun screen(activity: NAMainViewConroller, tag: String) = activity.supportFragmentManager.fragments.firstOrNull { it.tag == tag }

    fun mainList(activity: NAMainViewConroller) = screen(activity, "NAOTPMainView") as OtpListFragment?

    fun addScreen(activity: NAMainViewConroller) = screen(activity, "NAAddOTPView") as AddOtpView?

    fun listView(activity: NAMainViewConroller): RecyclerView =
        mainList(activity)!!.requireView().findViewById(R.id.otpListView)

    /** Each shown row as "issuer|label|code". */
    fun rows(activity: NAMainViewConroller): List<String> {
        val list = listView(activity)
        return (0 until list.adapter!!.itemCount).mapNotNull { list.layoutManager!!.findViewByPosition(it) }.map { row ->
            listOf(R.id.textview_issuer, R.id.textview_label, R.id.textview_number)
                .joinToString("|") { row.findViewById<TextView>(it).text }
        }
    }

    /** The edit field of one of the add screen's rows (setting_label_include, setting_secret_include). */
    fun field(activity: NAMainViewConroller, includeId: Int): EditText =
        addScreen(activity)!!.requireView().findViewById<View>(includeId).findViewById(R.id.item_setting_edittext)

    fun save(activity: NAMainViewConroller, label: String, secret: String) {
        field(activity, R.id.setting_label_include).setText(label)
        field(activity, R.id.setting_secret_include).setText(secret)
        addScreen(activity)!!.requireView().findViewById<View>(R.id.setting_save).performClick()
        idle()
    }

    fun click(activity: NAMainViewConroller, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    fun row(activity: NAMainViewConroller, index: Int): View = listView(activity).layoutManager!!.findViewByPosition(index)!!

    fun alert(): AlertDialog? = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }

    fun alertMessage(): String? = alert()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    fun answerAlert(button: Int) {
        alert()!!.getButton(button).performClick()
        idle()
    }
}
