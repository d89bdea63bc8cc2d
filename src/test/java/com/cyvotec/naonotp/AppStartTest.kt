/*
 * Runs the app's start as seen from outside. It launches with the launcher intent, or with an
 * ACTION_VIEW link when the otpauth system property is set. It checks that the launcher screen
 * gives way to the main list within 1600 ms. Then it prints the title, rows, top screen and any
 * alert for whoever runs it.
 */
package com.cyvotec.naonotp

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: what the host does, launching the launcher activity (or, given -Dotpauth=URL, a
 * link to it) and printing what is on screen once the launcher has given way.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherGivesWayToTheMainList() {
        val url = System.getProperty("otpauth").orEmpty()
        val intent = if (url.isEmpty()) AppDriver.launcherIntent()
        else Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val activity = AppDriver.start(intent)
        // Right after setup the launcher screen is up and there is no main list yet; only idle
        // time replaces it.
        assertNotNull(AppDriver.screen(activity, "NALauncherView"))
        assertNull(AppDriver.mainList(activity))

        AppDriver.idle(1600)
        val main = AppDriver.mainList(activity)
        assertNotNull(main)
        assertNull(AppDriver.screen(activity, "NALauncherView"))
        if (url.isEmpty()) assertNotNull("no entry stored: the add screen opens", AppDriver.addScreen(activity))

        val title = main!!.requireView().findViewById<TextView>(R.id.txt_title).text
        assertEquals(activity.getString(R.string.app_name), title)
        println("title: $title")
        AppDriver.rows(activity).forEach { println("row: $it") }
        println("screen: " + (activity.supportFragmentManager.fragments.lastOrNull()?.tag ?: "none"))
        AppDriver.alertMessage()?.let { println("alert: $it") }
    }

    @Test
    fun leavingOrClosingBeforeTheLauncherGivesWayDoesNotCrash() {
        val activity = AppDriver.start()
        // Stopping during the launcher's wait and resuming later must still end on the main list.
        // Destroying during the wait has no assertion, so the test passes as long as nothing
        // throws.
        AppDriver.controller.pause().stop()
        AppDriver.idle(1600)
        AppDriver.controller.restart().resume()
        AppDriver.idle(1600)
        assertNotNull("back in the app, the launcher still gives way", AppDriver.mainList(activity))

        AppDriver.start()
        AppDriver.controller.pause().stop().destroy()
        AppDriver.idle(1600)
    }
}
