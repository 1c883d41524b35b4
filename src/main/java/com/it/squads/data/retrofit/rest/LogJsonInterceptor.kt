/*
 * Reads each response body as text and passes the request and the body to ApiClient's logging. It
 * then returns a copy of the response whose body is rebuilt from that text.
 */
package com.it.squads.data.retrofit.rest

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody

class LogJsonInterceptor : Interceptor {

    internal var count = 1

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        // string() consumes the body stream, which is why the response is rebuilt below with the
        // same content type.
        val string = response.body()!!.string()
        ApiClient.printRequest(javaClass.name, request)
        count = 1
        logLargeString(string)
        return response.newBuilder()
            .body(ResponseBody.create(response.body()!!.contentType(), string))
            .build()
    }

    private fun logLargeString(str: String) {
        // Logs the text in 3000-character chunks, at most ten of them. A 7000-character body gives
        // chunks of 3000, 3000 and 1000, and anything past 30000 characters is dropped.
        if (count <= 10) {
            if (str.length > 3000) {
                ApiClient.log(javaClass.name, "${count++} response : " + str.substring(0, 3000))
                logLargeString(str.substring(3000))
            } else {
                ApiClient.log(javaClass.name, "${count++} response : $str")
            }
        } else {
            return;
        }

    }
}
