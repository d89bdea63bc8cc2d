/*
 * Screen states that BaseFragment parses by name from its arguments.
 */
package com.cyvotec.naonotp.datastore

enum class DispStatus{
    none,
    launcher,
    addOtp,
    otpMain
}
