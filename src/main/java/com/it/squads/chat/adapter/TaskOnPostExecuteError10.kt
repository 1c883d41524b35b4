package com.it.squads.chat.adapter

/**
 * Error handler for the failed-download chain; it only prints the stack trace.
 */
object TaskOnPostExecuteError10 : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        it.printStackTrace()
    }
}
