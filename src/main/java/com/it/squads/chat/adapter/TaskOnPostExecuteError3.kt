package com.it.squads.chat.adapter

/**
 * Error handler for the downloaded-status chain; it only prints the stack trace.
 */
object TaskOnPostExecuteError3 : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        it.printStackTrace()
    }
}
