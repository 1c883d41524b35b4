/*
 * Handles a throwable by printing its stack trace; usable wherever a (Throwable) -> Unit is
 * expected.
 */
package com.it.squads.ui

internal object ContactListErrorHandler: (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        error.printStackTrace()
    }

}
