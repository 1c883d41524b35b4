/*
 * Sends form values to a REST API for a named request case, turns each reply into a LiveDataResult
 * and hands it to a listener. updateData picks the API call by case string, wraps the Retrofit
 * Call in an RxJava Observable through getDataObservable, and subscribes on the io scheduler. The
 * onNext handlers branch on statusCode, parse 200 replies with Gson, JSONObject or a DAO, and let
 * sendResult map the status code to an error type and success flag. Non-2xx HTTP replies are
 * rebuilt from their JSON error body, and transport failures become a Result with status 500.
 * Upload progress callbacks reuse one shared result object and the listener stored by the latest
 * updateData call, so updateData must run before those callbacks can reach anyone.
 */
package com.it.squads.data.updatedata

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.it.squads.dao.UrlDAO
import com.it.squads.dao.UserDAO
import com.it.squads.data.retrofit.model.LiveDataResult
import com.it.squads.data.retrofit.model.Result
import com.it.squads.data.retrofit.rest.ApiClient
import com.it.squads.data.retrofit.rest.ApiInterface
import com.it.squads.dto.MatchSquadResponseDTO
import com.it.squads.dto.ResultDTO
import com.it.squads.dto.SquadDTO
import com.it.squads.dto.UserDTO
import com.it.squads.util.ProgressRequestBody

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.it.squads.util.BaseInterface

class UpdateDataModel : ProgressRequestBody.UploadCallbacks {

    /**
     * Used only by the upload progress and finish callbacks; updateData and sendResult each
     * declare their own local named ldr that shadows this field.
     */
    private val ldr = LiveDataResult()
    /**
     * Replaced on every updateData call, so progress events go to the most recent caller; while it
     * is null, the !! in the callbacks throws and the exception is caught and printed.
     */
    private var dataListener: OnDataListener? = null

    /**
     * Read by getDataObservable; while it is null, that method builds a new Observable for every
     * request.
     */
    @Volatile
    private var dataObservable: Observable<Result>? = null

    /**
     * Example: an event with 40 leaves the shared result at isSuccess true, isComplete false,
     * progress 40. The same object is passed each time, so a listener that keeps a reference sees
     * later updates overwrite it.
     */
    override fun onProgressUpdate(percentage: Int) {
        try {
            ldr.isSuccess = true
            ldr.isComplete = false
            ldr.progress = percentage
            dataListener!!.onFetchData(ldr)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onError() {

    }

    /**
     * Sets only the two flags, so progress keeps the last percentage reported before completion.
     */
    override fun onFinish() {
        try {
            ldr.isSuccess = true
            ldr.isComplete = true
            dataListener!!.onFetchData(ldr)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Observable.create defers call.enqueue until subscription, so nothing is sent until a branch
     * of updateData subscribes. A Retrofit Call can be executed only once, so each returned
     * Observable should be subscribed a single time; a second enqueue throws, the catch around it
     * prints the error, and that subscriber gets no event.
     */
    private fun getDataObservable(call: Call<Result>, requestType: String = "", params: Array<String> = arrayOf("")): Observable<Result> {
        if (dataObservable == null) {
            // A fresh observable per call; the field itself is never assigned here
            return synchronized(UpdateDataViewModel::class) {
                Observable.create<Result> { emitter: ObservableEmitter<Result> ->
                    try {
                        // Each reply leads to exactly one onNext or onError; onComplete is never
                        // called, so subscribers rely on that single event.
                        call.enqueue(object : Callback<Result> {
                            // Transport failures such as a timeout are not passed on as errors:
                            // they are logged with the request and turned into a normal Result
                            // with status 500, which sendResult later maps to SERVER_ERROR.
                            override fun onFailure(call: Call<Result>, t: Throwable) {
                                val tag = javaClass.name
                                val originalRequest = call.request()
                                ApiClient.printRequest(tag, originalRequest)
                                ApiClient.log(tag, "onFailure-----------------")
                                ApiClient.log(tag, "MESSAGE: " + t.message)
                                t.printStackTrace()
                                val result = Result()
                                result.message = "Whoops! Something is happen unexpectedly. Please try again."
                                result.statusCode = 500
                                emitter.onNext(result)
                            }

                            // A 2xx reply emits the parsed body unchanged; any other status is
                            // rebuilt from the JSON error body.
                            override fun onResponse(call: Call<Result>?, response: Response<Result>?) {
                                val result = response!!.body()
                                try {
                                    if (response.isSuccessful) {
                                        emitter.onNext(result!!)
                                    } else {
                                        val responseBody = response.errorBody()
                                        // string() drains the error body, so it can be read only
                                        // once. Parsing failures below, including a non-JSON body,
                                        // reach the subscriber's onError, as does the outer catch.
                                        val errorJSON = responseBody!!.string()
                                        try {
                                            val errorResult = Result()
                                            // Example: an error body of {"message":"Bad
                                            // input","status":422} yields a Result with that
                                            // message and statusCode 422, which sendResult maps to
                                            // errorType -1; keys that are absent leave the
                                            // Result's own defaults.
                                            val errorBody = JSONObject(errorJSON)
                                            if (errorBody.has("message")) {
                                                errorResult.message = errorBody.getString("message")
                                            }
                                            if (errorBody.has("status")) {
                                                errorResult.statusCode = errorBody.getInt("status")
                                            }
                                            emitter.onNext(errorResult)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            emitter.onError(Throwable())
                                            emitter.isDisposed
                                        }

                                    }
                                } catch (e: Exception) {
                                    // Any exception here, such as a null body on a 2xx reply, is
                                    // passed on as onError.
                                    e.printStackTrace()
                                    emitter.onError(Throwable())
                                }

                            }
                        })
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        // Reached only when the field is already set, in which case every caller shares that one
        // instance and the passed call is never enqueued.
        return dataObservable!!
    }

    /**
     * Builds a fresh LiveDataResult, so results never share state with each other or with the
     * upload field. Mapping: 404 or 500 gives SERVER_ERROR; -1 gives -1; 400, 204 or 409 give
     * errorType 400 with the DTO attached; 200 or 2 set isSuccess and use the status itself as
     * errorType; any other code gives -1. Example: a parse failure reported as 409 ends with
     * errorType 400, isSuccess unchanged, and the DTO kept in result.
     */
    private fun sendResult(result: ResultDTO?, requestType: String = "", params: Array<String> = arrayOf("")): LiveDataResult {
        val ldr = LiveDataResult()
        ldr.requestType = requestType
        ldr.params = params
        // A null result throws here; when this runs inside an RxJava 2 onNext lambda, the
        // exception is routed to that subscriber's onError handler.
        if (result!!.statusCode == 404 || result.statusCode == 500) {
            ldr.errorType = BaseInterface.SERVER_ERROR
            ldr.message = result.message
        } else if (result.statusCode == -1) {
            ldr.errorType = -1
            ldr.message = result.message
        } else if (result.statusCode == 400 || result.statusCode == 204 || result.statusCode == 409) {
            ldr.result = result
            ldr.errorType = 400
            ldr.message = result.message
        } else if (result.statusCode == 200 || result.statusCode == 2) {
            ldr.isSuccess = true
            ldr.errorType = result.statusCode
            ldr.result = result
            ldr.message = result.message
        } else {
            ldr.errorType = -1
            ldr.message = result.message
        }
        return ldr
    }

    /**
     * Returns at once; results arrive later on an io thread because of observeOn(Schedulers.io()),
     * so the listener must switch threads itself before touching UI. Only exceptions thrown during
     * setup, such as a missing token or image path, reach the outer catch, and in that case the
     * listener is never called.
     */
    fun updateData(values: HashMap<String, String>, case: String, apiService: ApiInterface,
                   listener: OnDataListener, params: Array<String> = arrayOf("")) {
        dataListener = listener
        // Captured by the onError lambdas and the unmatched-case branch; onNext paths build their
        // own results through sendResult instead.
        val ldr = LiveDataResult()
        ldr.requestType = case
        ldr.params = params
        try {
            when (case) {

                "register", "forgot-password" -> {
                    // These cases post without a token; a 200 reply is parsed as a user, and any
                    // other status passes the server message through sendResult.
                    getDataObservable(apiService.postDataWithoutToken(case, values), case, params)
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribeBy(onError = {
                                ldr.errorType = BaseInterface.SERVER_ERROR
                                ldr.isSuccess = false
                                listener.onFetchData(ldr)
                            }, onNext = {
                                if (it.statusCode == 200) {
                                    // The Result is serialized back to JSON so the DAO can parse
                                    // the full reply from a string.
                                    val data = Gson().toJson(it)
                                    val dao = UserDAO()
                                    listener.onFetchData(sendResult(dao.parseUser(data), case, params))
                                } else {
                                    val result = ResultDTO()
                                    result.statusCode = it.statusCode
                                    result.message = it.message
                                    listener.onFetchData(sendResult(result, case, params))
                                }
                            })
                }

                "user-login" -> {
                    // Handled exactly like register, using the same unauthenticated post.
                    getDataObservable(apiService.postDataWithoutToken(case, values), case, params)
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribeBy(onError = {
                                ldr.errorType = BaseInterface.SERVER_ERROR
                                ldr.isSuccess = false
                                listener.onFetchData(ldr)
                            }, onNext = {
                                if (it.statusCode == 200) {
                                    val data = Gson().toJson(it)
                                    val dao = UserDAO()
                                    listener.onFetchData(sendResult(dao.parseUser(data), case, params))
                                } else {
                                    val result = ResultDTO()
                                    result.statusCode = it.statusCode
                                    result.message = it.message
                                    listener.onFetchData(sendResult(result, case, params))
                                }
                            })
                }

                "upload-image" -> {
                    // values must hold a profile_image path and a type; a missing key throws here
                    // or below, the outer catch prints it, and no result is delivered.
                    val imagePath = values["profile_image"]

                    val file = File(imagePath!!)
                    val requestFile = RequestBody.create(
                            MediaType.parse("image/*"),
                            file
                    )
                    val body = MultipartBody.Part.createFormData("file", file.name, requestFile)
                    val type = values["type"]
                    getDataObservable(apiService.addImage(type!!, body), case, params)
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribeBy(onError = {
                                ldr.errorType = BaseInterface.SERVER_ERROR
                                ldr.isSuccess = false
                                listener.onFetchData(ldr)
                            }, onNext = {
                                if (it.statusCode == 200) {
                                    val data = Gson().toJson(it)
                                    val dao = UserDAO()
                                    listener.onFetchData(sendResult(dao.imageUploadParse(data), case, params))
                                } else {
                                    val result = ResultDTO()
                                    result.statusCode = it.statusCode
                                    result.message = it.message
                                    listener.onFetchData(sendResult(result, case, params))
                                }
                            })

                }

                "add-squads", "edit-squads" -> {
                    // Requires a token entry in values; the same map, token included, is also sent
                    // as the form data.
                    val token = values["token"]
                    getDataObservable(apiService.postDataWithToken(case, token!!, values), case, params)
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribeBy(onError = {
                                ldr.errorType = BaseInterface.SERVER_ERROR
                                ldr.isSuccess = false
                                listener.onFetchData(ldr)
                            }, onNext = {
                                if (it.statusCode == 200) {
                                    val data = Gson().toJson(it)
                                    val result = ResultDTO()
                                    val squad = SquadDTO()
                                    val json = JSONObject(data)
                                    // If the reply has no "result" object, optJSONObject returns
                                    // null and this line throws, which RxJava routes to onError; a
                                    // missing squad_id key gives optString's default instead of an
                                    // error.
                                    val id = json.optJSONObject("result").optString("squad_id")
                                    squad.id = id
                                    result.statusCode = it.statusCode
                                    result.message = it.message
                                    result.data = squad
                                    listener.onFetchData(sendResult(result, case, params))
                                } else {
                                    val result = ResultDTO()
                                    result.statusCode = it.statusCode
                                    result.message = it.message
                                    listener.onFetchData(sendResult(result, case, params))
                                }
                            })
                }

                "edit-profile", "support", "change-password", "unfriend", "block_user",
                "new-password", "save-filters", "add-rating", "delete-notification", "add-social",
                "report-user", "update-mobile-number", "mobile-invitation", "unblock_user",
                "update-invitation-status", "send-invitation", "leave-squad", "unmatch-squad", "delete-user" -> {
                    // These cases share one handler; on 200 only edit-profile is parsed as a user,
                    // and all others go through UrlDAO.parseCheck.
                    val token = values["token"]
                    getDataObservable(apiService.postDataWithToken(case, token!!, values), case, params)
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribeBy(onError = {
                                ldr.errorType = BaseInterface.SERVER_ERROR
                                ldr.isSuccess = false
                                listener.onFetchData(ldr)
                            }, onNext = {
                                if (it.statusCode == 200) {
                                    val data = Gson().toJson(it)
                                    if (case == "edit-profile") {
                                        val dao = UserDAO()
                                        listener.onFetchData(sendResult(dao.parseUser(data), case, params))
                                    } else {
                                        val dao = UrlDAO()
                                        listener.onFetchData(sendResult(dao.parseCheck(data), case, params))
                                    }
                                } else {
                                    val result = ResultDTO()
                                    result.statusCode = it.statusCode
                                    result.message = it.message
                                    listener.onFetchData(sendResult(result, case, params))
                                }
                            })
                }

                "invite-friend-list" -> {
                    // The run block only scopes locals; result is created before subscribing and
                    // shared by the onError and onNext lambdas.
                    run {
                        val token = values["token"]
                        val call = apiService.postDataWithToken(case, token!!, values)
                        val result = ResultDTO()
                        getDataObservable(call, case, params)
                                .subscribeOn(Schedulers.io())
                                .observeOn(Schedulers.io())
                                .subscribeBy(onError = {
                                    result.statusCode = 500
                                    listener.onFetchData(sendResult(result, case, params))
                                }, onNext = {
                                    if (it.statusCode == 200) {
                                        try {
                                            val data = Gson().toJson(it)
                                            val inviteUserType = object : TypeToken<ArrayList<UserDTO>>() {}.type

                                            // The three arrays are read from the same "result"
                                            // object; if any is absent, optJSONArray returns null
                                            // and toString throws, which the catch below turns
                                            // into a 409 reply.
                                            val existUserResult = JSONObject(data)
                                                    .optJSONObject("result").optJSONArray("exist_users").toString()
                                            // TypeToken keeps the ArrayList element type, which
                                            // erasure would otherwise lose, so Gson builds UserDTO
                                            // items.
                                            val existUserData = Gson().fromJson<ArrayList<UserDTO>>(existUserResult, inviteUserType)

                                            val notFriendsResult = JSONObject(data)
                                                    .optJSONObject("result").optJSONArray("not_friends").toString()
                                            val notFriends = Gson().fromJson<ArrayList<UserDTO>>(notFriendsResult, inviteUserType)

                                            val myFriendListResult = JSONObject(data)
                                                    .optJSONObject("result").optJSONArray("my_friend_list").toString()
                                            val myFriendList = Gson().fromJson<ArrayList<UserDTO>>(myFriendListResult, inviteUserType)

                                            result.statusCode = it.statusCode
                                            result.message = it.message
                                            // result.list holds exist_users, subList holds
                                            // not_friends, and myFriendList holds my_friend_list, in that
                                            // order.
                                            result.list.addAll(existUserData)
                                            result.subList.addAll(notFriends)
                                            result.myFriendList.addAll(myFriendList)

                                            listener.onFetchData(sendResult(result, case, params))
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            // Parsing is finished before any addAll, so on this
                                            // path the lists are still empty; sendResult turns 409
                                            // into errorType 400 while keeping the server's
                                            // message.
                                            result.statusCode = 409
                                            result.message = it.message
                                            listener.onFetchData(sendResult(result, case, params))
                                        }
                                    } else {
                                        result.statusCode = it.statusCode
                                        result.message = it.message
                                        listener.onFetchData(sendResult(result, case, params))
                                    }
                                })
                    }
                }

                "like-squads" -> {
                    // A 200 reply is mapped to MatchSquadResponseDTO; any other status passes the
                    // message through unchanged.
                    val token = values["token"]
                    getDataObservable(apiService.postDataWithToken(case, token!!, values), case, params)
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribeBy(onError = {
                                ldr.errorType = BaseInterface.SERVER_ERROR
                                ldr.isSuccess = false
                                listener.onFetchData(ldr)
                            }, onNext = {
                                val result = ResultDTO()
                                if (it.statusCode == 200) {
                                    try {
                                        val data = Gson().toJson(it)
                                        // Gson maps the whole "result" object onto the DTO; a
                                        // missing object or malformed fields throw and fall to the
                                        // 409 handler below.
                                        val dto: MatchSquadResponseDTO = Gson().fromJson(JSONObject(data)
                                                .optJSONObject("result").toString(), object : TypeToken<MatchSquadResponseDTO>() {}.type)
                                        result.statusCode = it.statusCode
                                        result.message = it.message
                                        result.data = dto
                                        listener.onFetchData(sendResult(result, case, params))
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        // As with the invite list, 409 here reports a parse
                                        // failure that sendResult maps to errorType 400.
                                        result.statusCode = 409
                                        result.message = it.message
                                        listener.onFetchData(sendResult(result, case, params))
                                    }
                                } else {
                                    result.statusCode = it.statusCode
                                    result.message = it.message
                                    listener.onFetchData(sendResult(result, case, params))
                                }
                            })
                }

                else -> {
                    // An unknown case is reported at once, without any network call; ldr.result
                    // must be non-null for the next assignments, or the outer catch takes the
                    // exception and the listener hears nothing.
                    ldr.errorType = 400
                    ldr.isSuccess = false
                    ldr.message = "Update data case not matched by $case in ${javaClass.name}"
                    ldr.result!!.message = ldr.message
                    listener.onFetchData(ldr)
                }
            }
        } catch (e: Exception) {
            // Only setup code runs inside this try; failures inside the asynchronous callbacks are
            // handled by the emitter and subscriber handlers above.
            e.printStackTrace()
        }

    }

    /**
     * Called from io threads for request results and from the upload callbacks for progress,
     * possibly many times for one request.
     */
    interface OnDataListener {
        fun onFetchData(result: LiveDataResult)
    }
}
