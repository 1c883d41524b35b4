package com.it.squads.chat.adapter

/**
 * Failures are only logged.
 */
internal object CancelledErrorHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        it.printStackTrace()
    }
}
