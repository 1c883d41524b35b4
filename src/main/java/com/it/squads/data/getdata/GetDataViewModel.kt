/*
 * Runs a named server request for a screen and reports the outcome through one LiveData. fetchData
 * stores the session and utilities, builds the Retrofit service, then checks the network, the
 * loaded URLs and, for most requests, a logged-in user. A failed check posts a LiveDataResult with
 * an error type; otherwise GetDataModel makes the call and answers through onFetchData. Read
 * successData before calling fetchData, because the posting steps expect the LiveData to exist
 * already.
 */
package com.it.squads.data.getdata

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.it.squads.data.retrofit.model.LiveDataResult
import com.it.squads.data.retrofit.rest.ApiClient
import com.it.squads.data.retrofit.rest.ApiInterface
import com.it.squads.util.AppSession
import com.it.squads.util.Utilities

import java.util.HashMap
import com.it.squads.util.BaseInterface

class GetDataViewModel : ViewModel(), GetDataModel.OnDataListener {

    @Volatile
    private var resultOnSuccess: MutableLiveData<LiveDataResult>? = null
    private var apiService: ApiInterface? = null

    var appSession: AppSession? = null
    var utilities: Utilities? = null

    /**
     * Creates the LiveData on first read. Every result of this view model is posted to this one
     * instance, and observers tell results apart by requestType.
     */
    val successData: MutableLiveData<LiveDataResult> get() {
        if (resultOnSuccess == null) {
            resultOnSuccess = MutableLiveData()
        }
        return resultOnSuccess!!
    }

    fun fetchData(
        values: HashMap<String, String>,
        appSession: AppSession,
        utilities: Utilities,
        case: String,
        vararg params: String
    ) {
        this.appSession = appSession
        this.utilities = utilities
        // Takes the shared Retrofit from ApiClient, so every fetch uses the same base URL and
        // interceptor.
        apiService = ApiClient.getClient().create(ApiInterface::class.java)
        getData(values, case, arrayOf(*params))
    }

    override fun onFetchData(result: LiveDataResult) {
        // postValue lets GetDataModel call back from a background thread, and observers receive
        // the value on the main thread.
        resultOnSuccess!!.postValue(result)
    }

    private fun getData(values: HashMap<String, String>, case: String, params: Array<String> = arrayOf("")) {

        val result = LiveDataResult()
        result.requestType = case
        result.params = params

        try {
            if (!utilities!!.isNetworkAvailable) {
                // no network connection
                result.errorType = BaseInterface.NETWORK_ERROR
                resultOnSuccess!!.postValue(result)
            } else if (appSession!!.urls == null) {
                // no base urls loaded
                result.errorType = BaseInterface.BASE_URL_MISSING
                resultOnSuccess!!.postValue(result)
            } else if (case != "user-login" && case != "pages" && case != "about" && case != "faq") {
                if (appSession!!.user == null) {
                    // request needs a logged-in user
                    result.errorType = BaseInterface.USER_INFO_MISSING
                    resultOnSuccess!!.postValue(result)
                } else {
                    val model = GetDataModel()
                    model.getData(
                        values,
                        case,
                        apiService!!,
                        this,
                        params
                    )
                }
            } else {
                val model = GetDataModel()
                model.getData(
                    values,
                    case,
                    apiService!!,
                    this,
                    params
                )
            }
        } catch (e: Exception) {
            // An exception here, such as one from a null service or LiveData, is only printed, so
            // no result is posted and observers get nothing.
            e.printStackTrace()
        }
    }
}
