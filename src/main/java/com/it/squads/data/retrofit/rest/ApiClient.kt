/*
 * Holds one lazily built Retrofit instance that uses Gson conversion and an OkHttp client with
 * LogJsonInterceptor, plus helpers that format a request for logging. Because log has an empty
 * body, printRequest and the interceptor produce no output.
 */
package com.it.squads.data.retrofit.rest

import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.Request

import okio.Buffer

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    private var retrofit: Retrofit? = null

    fun getClient(): Retrofit {
        if (retrofit == null) {
            retrofit = Retrofit.Builder()
                .baseUrl("http://appserver.example:8080/baseurl".replace("baseurl", ""))
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpClient.Builder().addInterceptor(LogJsonInterceptor()).build())
                .build()
        }
        return retrofit!!
    }

    /**
     * Replaces the cached instance, so later getClient calls use the new base, while services
     * created earlier keep the old one.
     */
    private fun updateClient(baseUrl: String) {
        retrofit =  Retrofit.Builder()
            .baseUrl(baseUrl.replace("baseurl", ""))
            .addConverterFactory(GsonConverterFactory.create())
            .client(OkHttpClient.Builder().addInterceptor(LogJsonInterceptor()).build())
            .build()
    }

    fun printRequest(tag: String, request: Request) {
        try {
            log(tag, "URL: " + request.url())
            log(tag, "HEADERS: " + request.headers())
            log(tag, "METHOD: " + request.method())
            val requestBody = request.body()
            val buffer = Buffer()
            // Copies the body into a buffer so it can be read as UTF-8; a request with no body
            // logs an empty BODY line.
            requestBody?.writeTo(buffer)
            log(tag, "BODY: " + buffer.readUtf8())
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    fun log(tag: String, message: String) {
        // logging is disabled
    }
}
