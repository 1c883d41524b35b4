/*
 * Fetches the app's URL configuration for the android device type and the current app version and
 * stores it in AppSession.urls. getData builds the query map and subscribes on the io scheduler to
 * the Observable from getDataObservable, which turns Retrofit's asynchronous callback into onNext
 * or onError. Failures are dropped silently, so any previously stored urls stay in place.
 */
package com.it.squads.tasks

import android.content.Context
import com.it.squads.data.retrofit.rest.ApiClient
import com.it.squads.data.retrofit.rest.ApiInterface
import com.it.squads.dto.UrlDTO
import com.it.squads.util.AppSession
import com.it.squads.util.Utilities
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BaseUrlTask(private var context: Context) {
    //region Variables
    @Volatile
    private var dataObservable: Observable<UrlDTO>? = null

    // endregion

    fun getData() {
        val apiService = ApiClient.getClient().create(ApiInterface::class.java)
        val params = HashMap<String, String>()
        params.put("device_type", "android")
        params.put("app_version", Utilities.getInstance(context).appVersion)

        // An empty onError still counts as a handler, so RxJava does not pass the failure to its
        // global error handler.
        getDataObservable(apiService.getBaseUrl(params)).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io()).subscribeBy(
                        onError = {
                        },
                        onNext = {
                            AppSession.getInstance(context).urls = it
                        }
                )
    }

    private fun getDataObservable(call: Call<UrlDTO?>): Observable<UrlDTO> {
        if (dataObservable == null) {
            // Synchronize here and create a new observable for the given call.
            return synchronized(BaseUrlTask::class) {
                // Each subscription enqueues the call. A successful response with a non-null body
                // is emitted; an error status, an empty body or a transport failure ends in
                // onError with a bare Throwable, and transport failures log the request and
                // message first.
                Observable.create<UrlDTO> { emitter ->
                    call.enqueue(object : Callback<UrlDTO?> {
                        override fun onResponse(call: Call<UrlDTO?>?, response: Response<UrlDTO?>) {
                            val data = response.body()
                            if (response.isSuccessful && data != null) {
                                emitter.onNext(data)
                            } else {
                                emitter.onError(Throwable())
                                emitter.isDisposed
                            }
                        }

                        override fun onFailure(call: Call<UrlDTO?>, t: Throwable) {
                            ApiClient.printRequest(this::class.java.name, call.request())
                            ApiClient.log(this::class.java.name,"onFailure---------------------")
                            ApiClient.log(this::class.java.name,"MESSAGE: " + t.message)
                            emitter.onError(Throwable())
                            t.printStackTrace()
                        }
                    })
                }
            }
        }
        return dataObservable!!
    }
}
