/*
 * Error handler for the cancel step of a download task: it prints the stack trace and does nothing
 * else.
 */
package com.it.squads.chat.adapter

object TaskOnCancelledError : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
