/*
 * Callback for nav bar taps: index 0 is the left button, and 1 is the right icon or text.
 */
package com.cyvotec.naonotp.components

interface NavigationListener {
    fun onNavigationClick(index: Int)
}
