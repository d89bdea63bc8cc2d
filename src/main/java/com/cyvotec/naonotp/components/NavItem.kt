/*
 * Holds a nav bar icon resource id, default 0; the title argument is not kept.
 */
package com.cyvotec.naonotp.components

import androidx.annotation.DrawableRes

class NavItem @JvmOverloads constructor(title: String ="", @DrawableRes val iconRes: Int=0) {
}
