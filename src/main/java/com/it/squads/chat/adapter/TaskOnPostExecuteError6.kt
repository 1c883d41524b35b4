package com.it.squads.chat.adapter

/**
 * Error handler for the file-path chain; it only prints the stack trace.
 */
object TaskOnPostExecuteError6 : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        it.printStackTrace()
    }
}
