/*
 * Error handler for canceling a download: it prints the throwable's stack trace and does nothing
 * else.
 */
package com.it.squads.chat.adapter

object CancelDownloadingError : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
