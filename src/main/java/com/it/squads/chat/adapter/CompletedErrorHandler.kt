/*
 * Error callback that only prints the stack trace of a failed upload-completed step.
 */
package com.it.squads.chat.adapter

internal object CompletedErrorHandler : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
