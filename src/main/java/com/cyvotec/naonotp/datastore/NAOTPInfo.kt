/*
 * Describes one OTP account, with defaults taken from BizDefine, and can refill itself from JSON
 * through Gson. parseJson copies every constructor field but not checked, which keeps its current
 * value. toString prints only label, issuer and isUserInput, leaving out the secret, period,
 * digits and algorithm.
 */
package com.cyvotec.naonotp.datastore

import com.google.gson.Gson
import org.json.JSONObject

class NAOTPInfo(
        var type: String = BizDefine.OTP_DEFUALT_TYPE,
        var label: String = "",
        var issuer: String = "",
        var secret: String = "",
        var period: Int = BizDefine.OTP_DEFUALT_PEROID,
        var digits: Int = BizDefine.OTP_DEFUALT_DISITS,
        var algorithm: String = BizDefine.OTP_DEFUALT_ALGOLITHM,
        var isUserInput: Boolean = false
    ) : NAObject(){

    var checked :Boolean = false

    override fun parseJson(jsonObject: JSONObject){
        // Gson builds a temporary instance whose fields are then copied, so this object keeps its
        // identity for existing references.
        val obj = Gson().fromJson(jsonObject.toString(), NAOTPInfo::class.java)

        this.type = obj.type
        this.label = obj.label
        this.issuer = obj.issuer
        this.secret = obj.secret
        this.period = obj.period
        this.digits = obj.digits
        this.algorithm = obj.algorithm
        this.isUserInput = obj.isUserInput
    }

    override fun toString() = buildString {
        append("\nNAOTPInfo(")
        append("label='$label', ")
        append("issuer='$issuer', ")
        append("isUserInput=$isUserInput)")
    }

}
