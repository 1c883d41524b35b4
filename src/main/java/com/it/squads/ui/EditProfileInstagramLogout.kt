package com.it.squads.ui

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import org.apache.http.HttpResponse
import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.util.EntityUtils

/**
 * Performs a blocking HTTP GET on subscribe, so it must be subscribed on a background scheduler.
 */
class EditProfileInstagramLogout(private val url: String) : ObservableOnSubscribe<String> {
    @Throws(Exception::class)
    override fun subscribe(it: ObservableEmitter<String>) {
        val defaultHttpClient = DefaultHttpClient()
        val defaultHttpGet = HttpGet(url)
        val logout: HttpResponse = defaultHttpClient.execute(defaultHttpGet)
        // Emits the response body once and never calls onComplete; a network failure is thrown and
        // reaches subscribers as onError.
        it.onNext(EntityUtils.toString(logout.entity))
    }
}
