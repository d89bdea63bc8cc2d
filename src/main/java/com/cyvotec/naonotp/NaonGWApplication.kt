/*
 * Stores the application instance in NAProperties as the process is created, before any activity
 * starts.
 */
package com.cyvotec.naonotp

import android.app.Application
import com.cyvotec.naonotp.datastore.NAProperties

class NaonGWApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        NAProperties.context = this
    }
}
