/*
 * Process-wide singleton holding the current OTP entry and an ordered, in-memory OTP list. It also
 * provides a helper that pins the app's locale to one of five supported languages. The add and
 * find helpers check positions past the end against the list size.
 */
package com.cyvotec.naonotp.datastore

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object NADataStore {

    @JvmStatic
    val shared = this;




    @JvmStatic
    fun setLocale(context: Context?) {
        context ?: return
        val supportLangList = arrayListOf("ko", "en", "ja", "zh", "vi")
        //언어 설정
        val locale = if (supportLangList.contains(context.resources.configuration.locale.language)) {
            context.resources.configuration.locale
        } else {
            Locale.ENGLISH
        }
        Locale.setDefault(locale)
        val config = Configuration()
        config.locale = locale
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }



    @JvmStatic
    var otpInfo:NAOTPInfo? = null

    @JvmStatic
    var otpList =  mutableListOf< NAOTPInfo >()

    fun addOPTInfo(otpInfo:NAOTPInfo){
        otpList.add(otpInfo)
    }

    fun addLastOPTInfo(otpInfo:NAOTPInfo){
        otpList.add(otpList.size, otpInfo)
    }

    fun addOPTInfo(position:Int, otpInfo:NAOTPInfo){
        // An index equal to size appends: with size 3, positions 0..3 are accepted, while 4 or
        // more is ignored without error.
        if(otpList.size < position){
            return
        }

        otpList.add(position, otpInfo)
    }

    fun findOPTInfo(position : Int) : NAOTPInfo? {
        // With size 3, indexes 0..2 return entries and 3 or more return null; negative indexes are
        // not checked here.
        if(otpList.size <= position){
            return null
        }

        return otpList[position]
    }

    fun findOPTInfo(label : String) : NAOTPInfo? {
        // Returns the first entry with a matching label, so later entries with the same label are
        // never found this way.
        for( otpInfo in otpList ){
            if(otpInfo.label == label){
                return otpInfo
            }
        }

        return null
    }
}
