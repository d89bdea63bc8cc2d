/*
 * Callback that does nothing, passed where an action is required but none should run.
 */
package com.cyvotec.naonotp.main

object NoOpAction : () -> Unit { override fun invoke() = Unit }
