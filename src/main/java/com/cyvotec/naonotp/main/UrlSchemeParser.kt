/*
 * Turns a key URI string into an NAOTPInfo, or returns null when the string cannot be used. The
 * host becomes the OTP type. The first path segment supplies the label and a fallback issuer.
 * Query parameters supply the secret, algorithm, period and digits, and BizDefine defaults fill in
 * any that are missing.
 */
package com.cyvotec.naonotp.main

import android.content.Context
import android.net.Uri
import com.cyvotec.naonotp.R
import com.cyvotec.naonotp.datastore.BizDefine
import com.cyvotec.naonotp.datastore.NAOTPInfo

object UrlSchemeParser {
    fun parseUrlScheme(context: Context, urlScheme: String): NAOTPInfo? {
        try {
            val uri = Uri.parse(urlScheme)

            // Opaque strings, such as ones without "//" after the scheme, have no host and are
            // rejected here with null.
            if (uri.scheme == null ||
                uri.host == null ||
                uri.query == null
            )
                return null

            var issuer = ""
            var label = ""

            uri.pathSegments?.let { pathSegments ->
                if (pathSegments.size > 0) {
                    val path = pathSegments[0]
                    // Example: a path of "Example:bob" gives issuer "Example" and label "bob". A
                    // path with no colon is taken wholly as the label, and any parts after a
                    // second colon are dropped.
                    val labelArr = path.split(":")
                    if (labelArr.isNotEmpty()) {
                        if (labelArr.size > 1) {
                            issuer = labelArr[0]
                            label = labelArr[1]
                        } else {
                            label = labelArr[0]
                        }
                    }
                }
            }

            val type = uri.host ?: BizDefine.OTP_DEFUALT_TYPE

            val issuerQuery = uri.getQueryParameter("issuer") ?: ""
            val secret = uri.getQueryParameter("secret") ?: ""
            val algorithm =
                uri.getQueryParameter("algorithm") ?: BizDefine.OTP_DEFUALT_ALGOLITHM
            // A non-numeric period or digits value throws NumberFormatException, which the catch
            // below turns into a null result.
            val period = uri.getQueryParameter("period")?.toInt() ?: BizDefine.OTP_DEFUALT_PEROID
            val digits = uri.getQueryParameter("digits")?.toInt() ?: BizDefine.OTP_DEFUALT_DISITS

            // An issuer query parameter wins over the issuer taken from the path, and an empty
            // label is replaced by a localized placeholder string.
            val otpInfo = NAOTPInfo(
                type = type,
                label = label.ifEmpty {
                    context.getString(R.string.otp_add_no_id)
                },
                issuer = if (issuerQuery.isNotEmpty()) issuerQuery else issuer,
                secret = secret,
                period = period,
                digits = digits,
                algorithm = algorithm
            )

            return otpInfo

        } catch (e: Exception) {
            // A malformed URI or number makes the scheme unusable
        }
        return null
    }
}
