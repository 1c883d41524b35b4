/*
 * Fetches the signed-in user's chat history from the server and stores it in the local message
 * database. getData first looks up the newest stored message for the user, and then calls
 * getChatHistory on every outcome: a message found, no message, or an error. getChatHistory sends
 * the request, parses each response into MessageDB items and passes them to addChatHistory on an
 * io thread. addChatHistory marks each item, deletes the stored copies by uuId and inserts the
 * list again. The user held in appSession is read at every step.
 */
package com.it.squads.tasks

import android.content.Context
import android.text.TextUtils

import com.google.gson.Gson
import com.it.squads.chat.database.BaseDB
import com.it.squads.chat.database.entity.MessageDB
import com.it.squads.chat.utils.Constants
import com.it.squads.dao.UserDAO
import com.it.squads.data.retrofit.model.Result
import com.it.squads.data.retrofit.rest.ApiClient
import com.it.squads.data.retrofit.rest.ApiInterface
import com.it.squads.util.AppSession
import com.it.squads.util.Utilities

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoadChatHistoryTask(private var context: Context) {
    /**
     * When this is null, getDataObservable builds a new Observable around the call it is given;
     * when it is set, that Observable is returned and the given call is not used.
     */
    @Volatile
    private var dataObservable: Observable<Result>? = null
    var appSession: AppSession
    var utilities: Utilities
    internal var count = 1
    fun getData() {
        val user = appSession.user
        // Without a session user that has a non-empty id, nothing is queried or sent.
        if (user != null && !TextUtils.isEmpty(user.id)) {
            val upValues = HashMap<String, String?>()
            upValues["token"] = user.token
            val baseDB = BaseDB.getInstance(context)

            baseDB!!.messageDAO().getLastAddedMessageByUserId(user.id)!!
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        getChatHistory(upValues)
                    },
                    onComplete = {
                        getChatHistory(upValues)
                    },
                    onSuccess = {
                        it?.let {
                            // Both keys receive the same uuId. With no stored message, neither key
                            // is present and only the token is in the map.
                            upValues[Constants.PN_LAST_TIME] = it.uuId
                            upValues[Constants.PN_UUID] = it.uuId
                        }
                        getChatHistory(upValues)
                    })
        }
    }

    private fun getChatHistory(upValues: HashMap<String, String?>) {
        try {
            val apiService = ApiClient.getClient().create(ApiInterface::class.java)
            // If the token is null, the !! throws here, the catch below prints it, and no request
            // is made.
            val call = apiService.getDataWithToken("user-chat-history", upValues["token"]!!, upValues as Map<String, String>)
            // Both schedulers are io, so parsing and the database work in addChatHistory stay off
            // the main thread.
            getDataObservable(call)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribeBy(
                    onError = {

                    },
                    onNext = {
                        val data = Gson().toJson(it)
                        val dto = UserDAO().parseChat(data, appSession.user!!.id)
                        addChatHistory(dto.list as ArrayList<MessageDB>)
                    })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Wraps the Retrofit call so that its response body is emitted as an Observable
    private fun getDataObservable(call: Call<Result>): Observable<Result> {
        return dataObservable ?: synchronized(BaseUrlTask::class) {
            // Nothing is sent until getChatHistory subscribes; the enqueue runs inside this block
            // at subscription.
            Observable.create<Result> { emitter: ObservableEmitter<Result> ->
                call.enqueue(object : Callback<Result> {
                    override fun onFailure(call: Call<Result>, t: Throwable) {
                        var className = javaClass.name
                        ApiClient.printRequest(className, call.request())
                        ApiClient.log(className, "onFailure-----------------")
                        ApiClient.log(className, "MESSAGE: " + t.message)
                        // Subscribers get a new empty Throwable, not t, so the cause is only in
                        // the log.
                        emitter.onError(Throwable())
                        t.printStackTrace()
                    }

                    override fun onResponse(call: Call<Result>, response: Response<Result>) {
                        // A successful response with an empty body is passed on as an error.
                        val result = response.body()
                        if (response.isSuccessful && result != null) {
                            // The stream emits at most one Result and never completes.
                            emitter.onNext(result)
                        } else {
                            emitter.onError(Throwable())
                            emitter.isDisposed
                        }
                    }
                })
            }
        }
    }

    /**
     * appSession and utilities have no initializers, so they are assigned here at construction,
     * before any method can run.
     */
    init {
        appSession = AppSession.getInstance(context)
        utilities = Utilities.getInstance(context)
    }


    private fun addChatHistory(result: ArrayList<MessageDB>?) {
        result ?: return
        try {
            var dbHelper = BaseDB.getInstance(context)
            val tempMessageList = ArrayList<MessageDB>()
            // Items are visited in reverse of the server order, so [A, B, C] is inserted as C, B,
            // A. The same objects are changed in place.
            for (item in result.asReversed()) {
                // Text messages count as read; every other type is marked to be downloaded.
                if (item.messageType == Constants.MESSAGE_TYPE_TEXT) {
                    item.status = Constants.STATUS_READ
                } else {
                    item.status = Constants.STATUS_WAIT_FOR_DOWNLOAD
                }
                if (item.fromId == appSession.user!!.id) {
                    item.userType = Constants.USER_TYPE_ME
                } else {
                    item.userType = Constants.USER_TYPE_OTHER
                }
                tempMessageList.add(item)
            }
            // Every item is copied, so this always holds; the stored copies of these messages are
            // then removed before the reinsertion, and earlier stored messages stay.
            if (tempMessageList.size == result.size) {

                // getInstance may return null, so it is requested once more before use.
                dbHelper ?: run { dbHelper = BaseDB.getInstance(context) }
                // The deletes run one uuId at a time on the calling io thread and finish before
                // the insert below is subscribed.
                for (item in tempMessageList) dbHelper!!.messageDAO().deleteMessage(item.uuId)
                val messageObservable:Observable<List<Long>> =

                    Observable.create<List<Long>> {
                        dbHelper ?: run { dbHelper = BaseDB.getInstance(context) }
                        // The whole list is inserted in one call, and its returned ids are emitted
                        // once.
                        val ids = dbHelper!!.messageDAO().addAllMessage(tempMessageList)
                        it.onNext(ids)
                    }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

                // The insert runs on io. Only the callbacks, which do nothing, move to the main
                // thread.
                messageObservable.subscribeBy(
                    onError = {

                    },
                    onNext = {  }
                )
            }
        } catch (e: Exception) {
            // This catches errors thrown directly in this method, such as from the deletes. Errors
            // inside the insert Observable go to its onError instead.
            e.printStackTrace()
        }
    }
}
