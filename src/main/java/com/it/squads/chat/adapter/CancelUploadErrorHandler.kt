/*
 * Error callback that only prints the stack trace of a failed upload-cancel step.
 */
package com.it.squads.chat.adapter

internal object CancelUploadErrorHandler : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
