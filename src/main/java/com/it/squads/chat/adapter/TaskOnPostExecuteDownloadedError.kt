/*
 * Error handler that only prints the stack trace of the throwable it receives.
 */
package com.it.squads.chat.adapter

object TaskOnPostExecuteDownloadedError : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
