/*
 * Fetches app data from a REST API by request name and hands each reply to a caller-supplied
 * listener as a LiveDataResult. getData picks a branch by the case string and builds a Retrofit
 * Call, with a token for most cases and without one for "about-app" and "pages". getDataObservable
 * wraps that Call in an Observable, and getData subscribes to it on the RxJava io scheduler. A
 * status-200 Result is turned into a ResultDTO by serializing it back to JSON with Gson and
 * reading its "result" key, then passed through sendResult, which maps the status code to success
 * or an error type. Network failures, server error bodies and parse failures each end in one
 * listener call, with status 500, the server's status, or 409/400.
 */
package com.it.squads.data.getdata

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.it.squads.BaseFragment
import com.it.squads.dao.UserDAO
import com.it.squads.data.retrofit.model.LiveDataResult
import com.it.squads.data.retrofit.model.Result
import com.it.squads.data.retrofit.rest.ApiClient
import com.it.squads.data.retrofit.rest.ApiInterface
import com.it.squads.dto.AboutDTO
import com.it.squads.dto.ChatDTO
import com.it.squads.dto.ResultDTO
import com.it.squads.dto.SquadDTO
import com.it.squads.dto.UserDTO
import com.it.squads.dto.UtilityDTO
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.it.squads.util.BaseInterface

/**
 * Apart from dataListener, each getData call keeps its own state in local ResultDTO and
 * LiveDataResult objects, so several requests can be in flight on one instance without sharing
 * results.
 */
class GetDataModel : BaseFragment() {

    /**
     * Set by every getData call, so it holds the listener of the latest call; the reply callbacks
     * use the listener argument captured by their lambdas, not this field.
     */
    private var dataListener: OnDataListener? = null

    /**
     * Only read in getDataObservable; while it is null, every call there builds a fresh Observable
     * around the Call it is given.
     */
    @Volatile
    private var dataObservable: Observable<Result>? = null

    /**
     * Returns a cold Observable: nothing is sent until it is subscribed, and each subscription
     * enqueues the same Retrofit Call. A Call can only be executed once, so each returned
     * Observable should be subscribed to only once. requestType and params are not read here.
     */
    private fun getDataObservable(call: Call<Result>,
                                  requestType: String = "",
                                  params: Array<String> = arrayOf("")): Observable<Result> {
        // The lock is taken on the class object named here while the Observable is built; it
        // guards only the construction, not the later network call.
        return this.dataObservable ?: synchronized(GetDataViewModel::class) {
            // The emitter gets onNext for a failed transport or any reply whose body or error body
            // could be read, and onError when reading or parsing the reply throws; onComplete is
            // never called here.
            Observable.create<Result> { emitter ->
                try {
                    // enqueue runs the request on Retrofit's own executor, and these callbacks
                    // fire later, after the subscribing code has returned.
                    call.enqueue(object : Callback<Result> {
                        // A transport failure (no connection, timeout, unreadable response) is not
                        // sent as onError. It is sent as a normal item with status 500, which
                        // sendResult maps to SERVER_ERROR just as onError is.
                        override fun onFailure(call: Call<Result>, t: Throwable) {
                            ApiClient.printRequest(javaClass.name, call.request())
                            ApiClient.log(javaClass.name, "onFailure-----------------")
                            ApiClient.log(javaClass.name, "MESSAGE: ${t.message}")
                            val result = Result()
                            result.message = "Whoops! Something is happen unexpectedly. Please try again."
                            result.statusCode = 500
                            emitter.onNext(result)
                        }

                        // On a successful HTTP status the parsed body is emitted as is; if the
                        // body is null the !! throws, which the outer catch below passes on as
                        // onError.
                        override fun onResponse(call: Call<Result>?, response: Response<Result>?) {
                            // body() is read before the try, so a null response would throw here,
                            // inside Retrofit's callback, where the catch below does not reach it.
                            val result = response!!.body()
                            try {
                                if (response.isSuccessful) {
                                    emitter.onNext(result!!)
                                } else {
                                    // For a non-2xx status the body is null and the server's JSON
                                    // sits in errorBody; string() consumes it, so it can be read
                                    // only once.
                                    val json = response.errorBody()!!.string()
                                    try {
                                        val result = Result()
                                        // Only the "message" and "status" keys are copied. If a
                                        // key is missing, that field keeps the default set by
                                        // Result(). For example, an error body
                                        // {"status":404,"message":"Not found"} becomes statusCode
                                        // 404, which sendResult turns into SERVER_ERROR.
                                        val errorObject = JSONObject(json)
                                        if (errorObject.has("message")) {
                                            result.message = errorObject.getString("message")
                                        }

                                        if (errorObject.has("status")) {
                                            result.statusCode = errorObject.getInt("status")
                                        }
                                        // The error reply is sent as a normal item, not as
                                        // onError, so getData's onNext branches see the server's
                                        // status and pass it on unchanged through their else
                                        // paths.
                                        emitter.onNext(result)
                                        if (emitter.isDisposed) {
                                            return
                                        }
                                    } catch (ie: JsonParseException) {
                                        ie.printStackTrace()
                                        emitter.onError(Throwable())
                                        if (emitter.isDisposed) {
                                            return
                                        }
                                    } catch (ie: Exception) {
                                        ie.printStackTrace()
                                        emitter.onError(Throwable())
                                        if (emitter.isDisposed) {
                                            return
                                        }
                                    }

                                }
                            } catch (e: Exception) {
                                // Exceptions here, including a null body on success or a null
                                // errorBody, are passed on as onError, which each caller turns
                                // into status 500.
                                e.printStackTrace()
                                emitter.onError(Throwable())
                                if (emitter.isDisposed) {
                                    return
                                }
                            }

                        }
                    })
                } catch (e: Exception) {
                    // Only exceptions thrown while enqueueing land here, for example enqueueing a
                    // Call that has already run; they are printed and the subscriber gets neither
                    // an item nor an error.
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Builds the LiveDataResult every listener receives, echoing requestType and params so that
     * one listener serving several requests can tell the replies apart. isSuccess is set only for
     * status 200; every other code leaves it at the LiveDataResult default.
     */
    private fun sendResult(result: ResultDTO, requestType: String = "", params: Array<String> = arrayOf("")): LiveDataResult {
        val liveDataResult = LiveDataResult()
        liveDataResult.requestType = requestType
        liveDataResult.params = params
        // Worked cases: 200 gives isSuccess true with the ResultDTO attached; 404 or 500 gives
        // SERVER_ERROR with no ResultDTO attached; 409 (the parse-failure code used in getData)
        // gives errorType 400 with the ResultDTO and the server's message attached; 401 falls to
        // the last branch, errorType -1.
        when (result.statusCode) {
            200 -> {
                liveDataResult.isSuccess = true
                liveDataResult.result = result
                liveDataResult.message = result.message
            }

            // onError in getData always lands here through status 500, and its message stays
            // whatever ResultDTO() sets, because no message is copied on that path.
            404, 500 -> {
                liveDataResult.errorType = BaseInterface.SERVER_ERROR
                liveDataResult.message = result.message
            }

            -1 -> {
                liveDataResult.errorType = -1
                liveDataResult.message = result.message
            }

            // These codes keep the ResultDTO attached, so a listener can still read the message
            // and any partial data; 400 and 409 are also the codes getData uses when parsing a
            // status-200 reply fails.
            400, 204, 409 -> {
                liveDataResult.result = result
                liveDataResult.errorType = 400
                liveDataResult.message = result.message
            }

            else -> {
                // Any status code not listed above, including other 2xx and 3xx codes, is treated
                // like -1.
                liveDataResult.errorType = -1
                liveDataResult.message = result.message
            }
        }
        return liveDataResult
    }

    /**
     * Starts one request and returns at once; its listener is called once per reply. For network
     * cases that call comes later on an RxJava io thread, so a listener that touches views must
     * switch to the main thread itself. For an unknown case or a setup failure, the call happens
     * right away on the calling thread. values is sent as the request's parameters, and for token
     * cases it must contain "token".
     */
    fun getData(values: HashMap<String, String>, case: String, apiService: ApiInterface, listener: OnDataListener, params: Array<String> = arrayOf("")) {
        dataListener = listener
        // Used only for the unknown-case reply and the outer catch; the network branches build
        // their own LiveDataResult through sendResult.
        val result = LiveDataResult()
        result.requestType = case
        result.params = params
        try {
            when (case) {

                "interested-in" -> {
                    // values["token"]!! throws when the map has no "token" key; that happens
                    // before any request is made and is handled by the outer catch as
                    // SERVER_ERROR.
                    val call = apiService.getDataWithToken(case, values["token"]!!, values)
                    val resultDTO = ResultDTO()
                    // The Disposable returned by subscribeBy is not kept, so the request cannot be
                    // cancelled from here, and the listener is called even if the caller's screen
                    // is gone.
                    getDataObservable(call, case, params).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                            .subscribeBy(
                                    onError = {

                                        resultDTO.statusCode = 500
                                        listener.onFetchData(sendResult(resultDTO, case, params))
                                    },
                                    onNext = { response ->
                                        if (response.statusCode == 200) {
                                            try {
                                                // The typed Result is serialized back to JSON so its
                                                // "result" payload, whose shape differs per case,
                                                // can be read with org.json and re-parsed into the
                                                // case's own DTO type.
                                                val json = Gson().toJson(response)
                                                val myList: ArrayList<UtilityDTO>?
                                                val type = object : TypeToken<ArrayList<UtilityDTO>>() {
                                                }.type
                                                val jsonObject = JSONObject(json)
                                                // If "result" is missing or not an array, this line
                                                // or the cast below throws, and the catch reports
                                                // status 409 with the server's message.
                                                myList = Gson().fromJson(jsonObject.optJSONArray("result").toString(), type)
                                                resultDTO.statusCode = response.statusCode
                                                resultDTO.message = response.message
                                                resultDTO.list = myList as ArrayList<Any>
                                                listener.onFetchData(sendResult(resultDTO, case, params))
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                                // 409 is chosen so that sendResult gives errorType
                                                // 400 with the ResultDTO attached, rather than
                                                // SERVER_ERROR.
                                                resultDTO.statusCode = 409
                                                resultDTO.message = response.message
                                                listener.onFetchData(sendResult(resultDTO, case, params))
                                            }
                                        } else {
                                            // A non-200 Result here is either a server error body
                                            // decoded by getDataObservable or the synthetic status
                                            // 500 from onFailure; its status and message are
                                            // passed through unchanged.
                                            resultDTO.statusCode = response.statusCode
                                            resultDTO.message = response.message
                                            listener.onFetchData(sendResult(resultDTO, case, params))
                                        }
                                    }
                            )
                }

                "categories-list" -> {
                    val call = apiService.getDataWithToken(case, values["token"]!!, values)
                    val resultDTO = ResultDTO()
                    // Same flow as "interested-in", except that "result" is an object holding two
                    // arrays, "categories" and "squads_cat", which go to list and subList.
                    getDataObservable(call, case, params).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                            .subscribeBy(
                                    onError = {

                                        resultDTO.statusCode = 500
                                        listener.onFetchData(sendResult(resultDTO, case, params))
                                    },
                                    onNext = { response ->
                                        if (response.statusCode == 200) {
                                            try {
                                                val json = Gson().toJson(response)
                                                val myList: ArrayList<UtilityDTO>?
                                                val subList: ArrayList<UtilityDTO>?
                                                val type = object : TypeToken<ArrayList<UtilityDTO>>() {
                                                }.type
                                                var jsonObject = JSONObject(json)
                                                // Both arrays must be present; if either is missing,
                                                // an exception is thrown and the whole reply is
                                                // reported as 409, even if the other array parsed.
                                                myList = Gson().fromJson(jsonObject.optJSONObject("result").optJSONArray("categories").toString(), type)
                                                jsonObject = JSONObject(json)
                                                subList = Gson().fromJson(jsonObject.optJSONObject("result").optJSONArray("squads_cat").toString(), type)
                                                resultDTO.statusCode = response.statusCode
                                                resultDTO.message = response.message
                                                resultDTO.list = myList as ArrayList<Any>
                                                resultDTO.subList = subList as ArrayList<Any>
                                                listener.onFetchData(sendResult(resultDTO, case, params))
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                                resultDTO.statusCode = 409
                                                resultDTO.message = response.message
                                                listener.onFetchData(sendResult(resultDTO, case, params))
                                            }
                                        } else {
                                            resultDTO.statusCode = response.statusCode
                                            resultDTO.message = response.message
                                            listener.onFetchData(sendResult(resultDTO, case, params))
                                        }
                                    }
                            )
                }

                "notification-list" -> {
                    val call = apiService.getDataWithToken(case, values["token"]!!, values)
                    val resultDTO = ResultDTO()
                    getDataObservable(call, case, params).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                            .subscribeBy(
                                    onError = {

                                        resultDTO.statusCode = 500
                                        listener.onFetchData(sendResult(resultDTO, case, params))
                                    },
                                    onNext = { response ->
                                        if (response.statusCode == 200) {
                                            try {
                                                val json = Gson().toJson(response)
                                                // Parsing is handed to UserDAO.parseNotification,
                                                // whose returned ResultDTO supplies the status code
                                                // that sendResult maps; no fields are copied from
                                                // response on this path.
                                                listener.onFetchData(sendResult(UserDAO().parseNotification(json), case, params))
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                                resultDTO.statusCode = 409
                                                resultDTO.message = response.message
                                                listener.onFetchData(sendResult(resultDTO, case, params))
                                            }
                                        } else {
                                            resultDTO.statusCode = response.statusCode
                                            resultDTO.message = response.message
                                            listener.onFetchData(sendResult(resultDTO, case, params))
                                        }
                                    }
                            )
                }

                "about-app" -> {
                    // "about-app" and "pages" are sent without a token, so values needs no "token"
                    // entry for them.
                    val call = apiService.getDataWithoutToken(case, values)
                    val resultDTO = ResultDTO()
                    getDataObservable(call, case, params).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                            .subscribeBy(
                                    onError = {

                                        resultDTO.statusCode = 500
                                        listener.onFetchData(sendResult(resultDTO, case, params))
                                    },
                                    onNext = { response ->
                                        if (response.statusCode == 200) {
                                            try {
                                                val json = Gson().toJson(response)
                                                // "result" is read as a single object here and
                                                // mapped to AboutDTO, which is stored in data rather
                                                // than list.
                                                val aboutDTO = Gson().fromJson(JSONObject(json).optJSONObject("result").toString(), AboutDTO::class.java)
                                                resultDTO.statusCode = response.statusCode
                                                resultDTO.message = response.message
                                                resultDTO.data = aboutDTO
                                                listener.onFetchData(sendResult(resultDTO, case, params))
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                                // As in the list cases, a parse failure is reported
                                                // as 409.
                                                resultDTO.statusCode = 409
                                                resultDTO.message = response.message
                                                listener.onFetchData(sendResult(resultDTO, case, params))
                                            }
                                        } else {
                                            resultDTO.statusCode = response.statusCode
                                            resultDTO.message = response.message
                                            listener.onFetchData(sendResult(resultDTO, case, params))
                                        }
                                    }
                            )
                }

                "pages" -> {
                    // Same flow as "about-app", but the "result" object is mapped to UtilityDTO.
                    val call = apiService.getDataWithoutToken(case, values)
                    val resultDTO = ResultDTO()
                    getDataObservable(call, case, params).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                            .subscribeBy(
                                    onError = {

                                        resultDTO.statusCode = 500
                                        listener.onFetchData(sendResult(resultDTO, case, params))
                                    },
                                    onNext = { response ->
                                        if (response.statusCode == 200) {
                                            try {
                                                val json = Gson().toJson(response)
                                                val utilityDTO = Gson().fromJson(JSONObject(json).optJSONObject("result").toString(), UtilityDTO::class.java)
                                                resultDTO.statusCode = response.statusCode
                                                resultDTO.message = response.message
                                                resultDTO.data = utilityDTO
                                                listener.onFetchData(sendResult(resultDTO, case, params))
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                                resultDTO.statusCode = 409
                                                resultDTO.message = response.message
                                                listener.onFetchData(sendResult(resultDTO, case, params))
                                            }
                                        } else {
                                            // This branch sends a new ResultDTO instead of the
                                            // outer resultDTO; it is also a different object from
                                            // the LiveDataResult named result at the top of
                                            // getData.
                                            val result = ResultDTO()
                                            result.statusCode = response.statusCode
                                            result.message = response.message
                                            listener.onFetchData(sendResult(result, case, params))
                                        }
                                    }
                            )
                }

                "friend-list" -> {
                    // "result" must be an object holding the arrays "friends" and
                    // "friends_request"; the first goes to list and the second to subList.
                    val call = apiService.getDataWithToken(case, values["token"]!!, values)
                    val resultDTO = ResultDTO()
                    getDataObservable(call, case, params).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                            .subscribeBy(
                                    onError = {

                                        resultDTO.statusCode = 500
                                        listener.onFetchData(sendResult(resultDTO, case, params))
                                    },
                                    onNext = { response ->
                                        if (response.statusCode == 200) {
                                            try {
                                                val json = Gson().toJson(response)
                                                val myList: ArrayList<UserDTO>
                                                val subList: ArrayList<UserDTO>
                                                val type = object : TypeToken<ArrayList<UserDTO>>() {
                                                }.type
                                                var jsonObject = JSONObject(json)
                                                myList = Gson().fromJson(jsonObject.optJSONObject("result").optJSONArray("friends").toString(), type)
                                                jsonObject = JSONObject(json)
                                                subList = Gson().fromJson(jsonObject.optJSONObject("result").optJSONArray("friends_request").toString(), type)
                                                resultDTO.statusCode = response.statusCode
                                                resultDTO.message = response.message
                                                // Items are appended to the lists the new ResultDTO
                                                // already holds rather than replacing them, so those
                                                // lists must exist from ResultDTO's constructor.
                                                resultDTO.list.addAll(myList)
                                                resultDTO.subList.addAll(subList)
                                                listener.onFetchData(sendResult(resultDTO, case, params))
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                                resultDTO.statusCode = 409
                                                resultDTO.message = response.message
                                                listener.onFetchData(sendResult(resultDTO, case, params))
                                            }
                                        } else {
                                            resultDTO.statusCode = response.statusCode
                                            resultDTO.message = response.message
                                            listener.onFetchData(sendResult(resultDTO, case, params))
                                        }
                                    }
                            )
                }

                "invitations-list",
                "chat-squads-list",
                "my-squads-chat-list" -> {
                    // All three cases share one request shape; only how "result" is parsed
                    // differs, chosen by the nested when below.
                    val call = apiService.getDataWithToken(case, values["token"]!!, values)
                    val resultDTO = ResultDTO()
                    getDataObservable(call, case, params).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                            .subscribeBy(
                                    onError = {

                                        resultDTO.statusCode = 500
                                        listener.onFetchData(sendResult(resultDTO, case, params))
                                    },
                                    onNext = { response ->
                                        if (response.statusCode == 200) {
                                            try {
                                                val json = Gson().toJson(response)
                                                when (case) {
                                                    // Mixed list of squads and chats
                                                    "my-squads-chat-list" -> {
                                                        // Items of this list can be SquadDTO or ChatDTO, so
                                                        // a consumer has to check each item's type.
                                                        resultDTO.list = getParseList(json)
                                                    }

                                                    "invitations-list" -> {
                                                        // Invitations are parsed as ChatDTO items, while the
                                                        // other chat-squads cases use SquadDTO.
                                                        val myList: ArrayList<ChatDTO>? = Gson().fromJson(JSONObject(json).optJSONArray("result").toString(), object : TypeToken<ArrayList<ChatDTO>>() {
                                                        }.type)
                                                        resultDTO.list = myList as ArrayList<Any>
                                                    }

                                                    else -> {
                                                        val myList: ArrayList<SquadDTO>? = Gson().fromJson(JSONObject(json).optJSONArray("result").toString(), object : TypeToken<ArrayList<SquadDTO>>() {
                                                        }.type)
                                                        resultDTO.list = myList as ArrayList<Any>
                                                    }
                                                }
                                                resultDTO.statusCode = response.statusCode
                                                resultDTO.message = response.message
                                                listener.onFetchData(sendResult(resultDTO, case, params))
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                                // Unlike the other branches, a parse failure here is
                                                // reported as 400; sendResult treats 400 and 409
                                                // alike (errorType 400, ResultDTO attached).
                                                resultDTO.statusCode = 400
                                                resultDTO.message = response.message
                                                listener.onFetchData(sendResult(resultDTO, case, params))
                                            }
                                        } else {
                                            resultDTO.statusCode = response.statusCode
                                            resultDTO.message = response.message
                                            listener.onFetchData(sendResult(resultDTO, case, params))
                                        }
                                    }
                            )
                }

                // Squad, chat and user details, and squad lists
                "my-match-squad-details",
                "squad-details",
                "my-squad-details",
                "my-squads-list",
                "my-match-squads-list",
                "chat-detail",
                "squads-list",
                "user-details" -> {
                    // Covers single-object detail replies and list replies; the nested when
                    // decides whether "result" is read as an object into data or as an array into
                    // list.
                    val resultDTO = ResultDTO()
                    val call = apiService.getDataWithToken(case, values["token"]!!, values)
                    getDataObservable(call, case, params).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                            .subscribeBy(
                                    onError = {

                                        resultDTO.statusCode = 500
                                        listener.onFetchData(sendResult(resultDTO, case, params))
                                    },
                                    onNext = { response ->
                                        if (response.statusCode == 200) {
                                            try {
                                                val json = Gson().toJson(response)
                                                val myList: ArrayList<SquadDTO>?
                                                val squadDTO: SquadDTO
                                                when (case) {
                                                    "user-details" -> {
                                                        // parseUser must return a ResultDTO whose data is a
                                                        // UserDTO; any other value makes the cast throw,
                                                        // which is reported as 409.
                                                        resultDTO.data = UserDAO().parseUser(json).data as UserDTO
                                                    }

                                                    "my-match-squad-details",
                                                    "squad-details",
                                                    "my-squad-details",
                                                    "chat-detail" -> {
                                                        val type = object : TypeToken<SquadDTO>() {
                                                        }.type
                                                        // The detail cases expect "result" to be an object;
                                                        // a reply whose "result" is an array makes parsing
                                                        // throw and ends as 409.
                                                        squadDTO = Gson().fromJson(JSONObject(json).optJSONObject("result").toString(), type)
                                                        resultDTO.data = squadDTO
                                                    }

                                                    else -> {
                                                        val type = object : TypeToken<ArrayList<SquadDTO>>() {
                                                        }.type
                                                        // The list cases ("my-squads-list",
                                                        // "my-match-squads-list", "squads-list") expect
                                                        // "result" to be an array of squads.
                                                        myList = Gson().fromJson(JSONObject(json).optJSONArray("result").toString(), type)
                                                        resultDTO.list = myList as ArrayList<Any>
                                                    }
                                                }
                                                // Status and message are copied only after parsing
                                                // succeeds, so on a parse failure the catch's 409 is
                                                // the only status set.
                                                resultDTO.statusCode = response.statusCode
                                                resultDTO.message = response.message
                                                listener.onFetchData(sendResult(resultDTO, case, params))
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                                resultDTO.statusCode = 409
                                                resultDTO.message = response.message
                                                listener.onFetchData(sendResult(resultDTO, case, params))
                                            }
                                        } else {
                                            resultDTO.statusCode = response.statusCode
                                            resultDTO.message = response.message
                                            listener.onFetchData(sendResult(resultDTO, case, params))
                                        }
                                    }
                            )
                }

                // User lists; a squad is returned instead when extraStatus is "no"
                "user-list", "add-friend-list" -> {
                    val call = apiService.getDataWithToken(case, values["token"]!!, values)
                    val resultDTO = ResultDTO()
                    getDataObservable(call, case, params).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                            .subscribeBy(
                                    onError = {

                                        resultDTO.statusCode = 500
                                        listener.onFetchData(sendResult(resultDTO, case, params))
                                    },
                                    onNext = { response ->
                                        if (response.statusCode == 200) {
                                            try {
                                                val json = Gson().toJson(response)
                                                // For example, extraStatus "no" with "result": {...}
                                                // yields one SquadDTO in data, while any other
                                                // value, including null, expects "result": [...] and
                                                // fills list with UserDTO items.
                                                if (response.extraStatus == "no") {
                                                    val squadDTO: SquadDTO? = Gson().fromJson(JSONObject(json).optJSONObject("result").toString(), object : TypeToken<SquadDTO>() {
                                                    }.type)
                                                    resultDTO.data = squadDTO
                                                } else {
                                                    val myList: ArrayList<UserDTO>? = Gson().fromJson(JSONObject(json).optJSONArray("result").toString(), object : TypeToken<ArrayList<UserDTO>>() {
                                                    }.type)
                                                    resultDTO.list = myList as ArrayList<Any>
                                                }
                                                resultDTO.statusCode = response.statusCode
                                                resultDTO.message = response.message
                                                // extraStatus is passed on as content, so the
                                                // listener can tell whether to read data (a squad)
                                                // or list (users).
                                                resultDTO.content = response.extraStatus
                                                listener.onFetchData(sendResult(resultDTO, case, params))
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                                resultDTO.statusCode = 409
                                                resultDTO.message = response.message
                                                listener.onFetchData(sendResult(resultDTO, case, params))
                                            }
                                        } else {
                                            resultDTO.statusCode = response.statusCode
                                            resultDTO.message = response.message
                                            listener.onFetchData(sendResult(resultDTO, case, params))
                                        }
                                    }
                            )
                }

                else -> {
                    // An unknown case makes no request and calls the listener at once on the
                    // calling thread, with errorType 400 and isSuccess false.
                    result.errorType = 400
                    result.isSuccess = false
                    result.message = "Get data case not matched by $case"
                    // This relies on LiveDataResult creating its result object in its constructor;
                    // the same message is set on both levels.
                    result.result.message = result.message
                    listener.onFetchData(result)
                }
            }
        } catch (e: Exception) {
            // Only exceptions thrown while setting up a request reach here, such as a missing
            // token. Failures inside the Rx callbacks happen later on another thread and are
            // handled by each branch's own catch.
            e.printStackTrace()
            result.errorType = BaseInterface.SERVER_ERROR
            result.isSuccess = false
            listener.onFetchData(result)
        }
    }


    /**
     * Splits the "result" array into typed items: objects whose "type" equals "my_squad", ignoring
     * case, become SquadDTO, and all others, including those with no "type", become ChatDTO. Order
     * is kept.
     */
    private fun getParseList(json: String): ArrayList<Any> {
        val jsonObject = JSONObject(json)
        val jsonArray = jsonObject.optJSONArray("result")
        val myList: ArrayList<Any> = ArrayList()
        // A missing "result" array makes length() throw here; the caller turns that into status
        // 400.
        for (i in 0 until jsonArray.length()) {
            val itemJson = jsonArray.optJSONObject(i)
            // optJSONObject returns null for an element that is not an object, so such an element
            // throws here and fails the whole list with status 400.
            if (itemJson.optString("type").equals("my_squad", true)) {
                val squad = Gson().fromJson(itemJson.toString(), SquadDTO::class.java)
                myList.add(squad)
            } else {
                val chat = Gson().fromJson(itemJson.toString(), ChatDTO::class.java)
                myList.add(chat)
            }
        }
        return myList
    }


    /**
     * Gets exactly one onFetchData per getData call that reaches a branch: success, server error,
     * parse failure, unknown case or setup failure. The thread it is called on depends on which of
     * these occurred.
     */
    interface OnDataListener {
        fun onFetchData(result: LiveDataResult)
    }
}
