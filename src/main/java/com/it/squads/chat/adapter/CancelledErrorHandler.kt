/*
 * Error callback that only prints the stack trace of a failed cancelled-status step.
 */
package com.it.squads.chat.adapter

internal object CancelledErrorHandler : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
