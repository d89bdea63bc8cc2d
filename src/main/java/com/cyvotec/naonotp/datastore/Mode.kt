/*
 * Enumerates the two modes, default and edit.
 */
package com.cyvotec.naonotp.datastore

enum class Mode{
    default,
    edit
}
