/*
 * Holds the QRCODE request code and the default OTP type, digits, period and algorithm.
 */
package com.cyvotec.naonotp.datastore

object BizDefine {

    object RequestCode {
        const val QRCODE = 2020
    }
    
    val OTP_DEFUALT_TYPE = "totp"
    val OTP_DEFUALT_DISITS = 6
    val OTP_DEFUALT_PEROID = 30
    val OTP_DEFUALT_ALGOLITHM = "sha1"

}
