/*
 * Transition kinds that BaseFragment parses by name, defaulting to none.
 */
package com.cyvotec.naonotp.datastore

enum class NATransition{
    none,
    leftToRight,
    rightToLeft,
    bottomToTop,
    topToBottom,
    flipToLeft,
    flipToRight,
    fadeIn,
    fadeOut,
    slideDown,
    pushLeft

}
