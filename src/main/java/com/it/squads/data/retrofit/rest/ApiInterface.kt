/*
 * Declares the Retrofit endpoints: GET and form-encoded POST calls whose full URL is passed on
 * each call, each with or without a token header, plus a base-URL lookup and a multipart image
 * upload.
 */
package com.it.squads.data.retrofit.rest

import com.it.squads.data.retrofit.model.Result
import com.it.squads.dto.UrlDTO

import okhttp3.MultipartBody

import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface ApiInterface {

    @GET
    fun getDataWithToken(@Url url: String, @Header("token") token: String, @QueryMap simpleMap: Map<String, String>): retrofit2.Call<Result>

    @GET
    fun getDataWithoutToken(@Url url: String, @QueryMap simpleMap: Map<String, String>): retrofit2.Call<Result>

    @FormUrlEncoded
    @Headers("Accept: application/x-www-form-urlencoded")
    @POST
    fun postDataWithToken(@Url url: String, @Header("token") token: String, @FieldMap simpleMap: Map<String, String>): retrofit2.Call<Result>

    @FormUrlEncoded
    @Headers("Accept: application/x-www-form-urlencoded")
    @POST
    fun postDataWithoutToken(@Url url: String, @FieldMap simpleMap: Map<String, String>): retrofit2.Call<Result>

    /**
     * An absolute URL here ignores the Retrofit base URL.
     */
    @GET("http://appserver.example:8080/" + "baseurl")
    fun getBaseUrl(@QueryMap simpleMap: Map<String, String>): retrofit2.Call<UrlDTO?>

    @Multipart
    @POST("upload-image")
    fun addImage(@Header("type") type: String, @Part image: MultipartBody.Part): retrofit2.Call<Result>
}
