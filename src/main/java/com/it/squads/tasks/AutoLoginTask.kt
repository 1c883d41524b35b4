/*
 * Logs in again as the user stored in AppSession, using the saved login id and password, then
 * refreshes the session from the server response. getData fills in the stored user's device fields
 * and posts them to the user-login endpoint through an Observable built by getDataObservable. On
 * success it replaces the session user and starts LoadChatHistoryTask. The request and the result
 * handling both run on the io scheduler, so session writes happen off the main thread.
 */
package com.it.squads.tasks

import android.content.Context
import com.google.gson.Gson
import com.it.squads.dao.UserDAO
import com.it.squads.data.retrofit.model.LiveDataResult
import com.it.squads.data.retrofit.model.Result
import com.it.squads.data.retrofit.rest.ApiClient
import com.it.squads.data.retrofit.rest.ApiInterface
import com.it.squads.dto.UserDTO
import com.it.squads.util.AppSession
import com.it.squads.util.Utilities
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.it.squads.util.BaseInterface

class AutoLoginTask(var context: Context) {
    var appSession = AppSession.getInstance(context)
    var utilities = Utilities.getInstance(context)
    internal var count = 1
    // region Variables
    @Volatile
    private var dataObservable: Observable<Result>? = null
    // endregion

    fun getData() {
        val params = HashMap<String, String>()
        val user = appSession.user
        // Without a stored user there are no credentials to resend, so no request is made.
        if (user != null) {

            user.appVersion = utilities.appVersion
            user.deviceKey = utilities.deviceId
            user.deviceInfo = utilities.deviceInfo.toString()
            user.deviceType = "android"
            user.notificationKey = appSession.fcmToken
            params.put("email", appSession.loginId)
            params.put("password", appSession.password)
            params.put("device_key", user.deviceKey)
            params.put("social_key", user.socialKey)
            params.put("device_info", user.deviceInfo)
            params.put("device_type", "android")
            params.put("notification_key", appSession.fcmToken)

            val apiService = ApiClient.getClient().create(ApiInterface::class.java)
            val result = LiveDataResult()
            try {
                // Subscribing enqueues the call on an io thread and delivers onNext there too.
                // onError only marks a local result as a network failure. onNext converts the
                // Result back to JSON, parses it with UserDAO, and treats a non-null data field as
                // a successful login. A 204 status code then clears the session user, even if data
                // was stored just before.
                getDataObservable(apiService.postDataWithoutToken("user-login", params))
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io()).subscribeBy(
                                onError = {
                                    result.errorType = BaseInterface.NETWORK_ERROR
                                    result.isSuccess = false
                                },
                                onNext = {
                                    val data = Gson().toJson(it)
                                    val dao = UserDAO()
                                    val dto = dao.parseUser(data)
                                    if (dto.data != null) {

                                        val data = dto.data as UserDTO
                                        // The device key and notification key come from the
                                        // current session user, not from the server's copy, before
                                        // the new user replaces it.
                                        data.deviceKey = appSession.user!!.deviceKey
                                        data.notificationKey = appSession.user!!.notificationKey
                                        appSession.user = data
                                        // user is the object read before the request, so the login
                                        // id is taken from its email, not from the server reply.
                                        appSession.loginId = user.email
                                        appSession.password = appSession.password

                                        // Chat history loads only after the new user is in the
                                        // session.
                                        LoadChatHistoryTask(context).getData()
                                    }
                                    if (dto.statusCode == 204)
                                        appSession.user = null
                                }
                        )
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Wraps the Retrofit call in an Observable whose subscribe enqueues the call. A successful
     * response with a body is emitted; an HTTP error, an empty body or a transport failure emits
     * onError with a bare Throwable, so the cause shows only in the logs. The lock on the class
     * object guards only the creation of the Observable.
     */
    private fun getDataObservable(call: Call<Result>): Observable<Result> {
        if (dataObservable == null) {
            // Synchronize here and create a new observable for the given call.
            return synchronized(AutoLoginTask::class) {
                Observable.create<Result> { emitter ->
                    try {
                        call.enqueue(object : Callback<Result> {
                            override fun onResponse(call: Call<Result>?, response: Response<Result>?) {
                                val result = response!!.body()
                                if (response.isSuccessful && result != null) {
                                    emitter.onNext(result)
                                } else {
                                    emitter.onError(Throwable())
                                    emitter.isDisposed
                                }
                            }

                            override fun onFailure(call: Call<Result>, t: Throwable) {
                                ApiClient.printRequest(this::class.java.name, call.request())
                                ApiClient.log(this::class.java.name,"onFailure-----------------")
                                ApiClient.log(this::class.java.name,"MESSAGE: " + t.message)
                                t.printStackTrace()
                                emitter.onError(Throwable())
                            }
                        })
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        return dataObservable!!
    }
}
