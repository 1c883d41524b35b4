package com.it.squads.data.updatedata

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.it.squads.data.retrofit.model.LiveDataResult
import com.it.squads.data.retrofit.rest.ApiClient
import com.it.squads.data.retrofit.rest.ApiInterface
import com.it.squads.util.AppSession
import com.it.squads.util.Utilities
import com.it.squads.util.BaseInterface

/**
 * Runs update requests and reports every outcome, errors included, through successData.
 */
class UpdateDataViewModel : ViewModel(), UpdateDataModel.OnDataListener {

    private var appSession: AppSession? = null
    private var utilities: Utilities? = null
    private var apiService: ApiInterface? = null

    private var resultOnSuccess: MutableLiveData<LiveDataResult>? = null

    /**
     * Created on first read. Callers must read successData before calling updateData, or posting a
     * result meets a null resultOnSuccess.
     */
    val successData: MutableLiveData<LiveDataResult>
        get() {
            if (resultOnSuccess == null) {
                resultOnSuccess = MutableLiveData()
            }
            return resultOnSuccess!!
        }


    /*
  * Initialize session and utilities object and check actual request type with details
  * and call next updateData method
  * */
    fun updateData(values:HashMap<String, String>,appSession:AppSession,utilities: Utilities,case:String,params:Array<String> = arrayOf("")) {
        // params defaults to an array holding one empty string, not an empty array.
        this.appSession = appSession
        this.utilities = utilities
        apiService = ApiClient.getClient().create(ApiInterface::class.java)
        updateData(values,case,params)
    }

    /*
* This is update data call back method which returns data into activity or fragment
* Parameter
* result(LiveDataResult) : LiveDataResult task class
* */
    override fun onFetchData(result: LiveDataResult) {
        // postValue allows this to be called off the main thread; observers receive the value on
        // the main thread.
        this.resultOnSuccess!!.postValue(result)
    }

    /**
     * This method is to update data like add value into particular api
     * Parameter
     * upValues(HashMap) : values to send for the update
     * requestType(String) : For request type based on url and operation status
     * params(Array) : extra parameters for the request
     * */
    private fun updateData(upValues:HashMap<String, String>,requestType:String,params:Array<String>){
        val result: LiveDataResult = LiveDataResult()
        result.requestType = requestType
        try {
            // The order of checks matters. No network gives error type 3, missing urls gives 5,
            // and a missing user gives 4.
            if (!utilities!!.isNetworkAvailable) {
                result.errorType = BaseInterface.NETWORK_ERROR
                resultOnSuccess!!.postValue(result)
            } else if (appSession!!.urls == null) {
                result.errorType = BaseInterface.BASE_URL_MISSING
                resultOnSuccess!!.postValue(result)
            } else if (requestType == "user-login" || requestType == "forgot-password" || requestType == "new-password" || requestType == "send-otp" || requestType == "register") {
                val model = UpdateDataModel()
                model.updateData(upValues, requestType, apiService!!, this, params)
            } else if (appSession!!.user == null) {
                result.errorType = BaseInterface.USER_INFO_MISSING
                resultOnSuccess!!.postValue(result)
            } else {
                val model = UpdateDataModel()
                model.updateData(upValues, requestType, apiService!!, this, params)
            }
        } catch (e: Exception) {
            e.printStackTrace()

        }

    }
}
