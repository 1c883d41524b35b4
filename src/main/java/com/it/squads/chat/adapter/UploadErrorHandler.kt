/*
 * Error callback that only prints the stack trace of a failed upload step.
 */
package com.it.squads.chat.adapter

internal object UploadErrorHandler : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
