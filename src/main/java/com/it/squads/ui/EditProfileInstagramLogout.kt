/*
 * Observable source that reads the given URL and emits its whole body text once, and an exception
 * from the read reaches the subscriber as an error.
 */
package com.it.squads.ui

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import java.net.URL

class EditProfileInstagramLogout(private val url: String) : ObservableOnSubscribe<String> {
    @Throws(Exception::class)
    override fun subscribe(emitter: ObservableEmitter<String>) {
        emitter.onNext(URL(url).readText())
    }
}
