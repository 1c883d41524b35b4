/*
 * Error handler for the start of a download task: it prints the stack trace and does nothing else.
 */
package com.it.squads.chat.adapter

object TaskOnPreExecuteError : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
