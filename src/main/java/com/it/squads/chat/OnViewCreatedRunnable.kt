/*
 * Runs the chat screen's setup in order: it reuses the application socket when the chat's socket
 * is not connected, resets the list, builds the view, marks messages read in the background, and
 * then loads data. Chats that are neither admin nor user type fetch through getData. User and
 * admin chats read local data, and user chats also request user info.
 */
package com.it.squads.chat

import android.text.TextUtils

import com.it.squads.util.AppController

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

class OnViewCreatedRunnable(private val chat: SingleChat) : Runnable {
    override fun run() {
        if (!chat.isSocketConnected()) {
            chat.mSocket = (chat.activity!!.application as AppController).socket
        }
        chat.list = ArrayList<Any>()
        chat.setView()
        chat.isRecordUpdate = false
        if (chat.appSession!!.user != null && !TextUtils.isEmpty(chat.appSession!!.user!!.id) && !TextUtils.isEmpty(
                SingleChat.chatFromId
            )
        ) {

            // updateReadStatus runs on the computation scheduler, and isRecordUpdate becomes true
            // on onNext. If the update throws, the flag keeps the false set above, because onError
            // only prints.
            Observable.create { emitter: ObservableEmitter<Unit> ->
                chat.chatViewModel!!.updateReadStatus(SingleChat.chatFromId, chat.type)
                emitter.onNext(Unit)
            }
                .subscribeOn(Schedulers.computation())

                .subscribeBy(
                    onError = { e ->
                        e.printStackTrace()
                    },
                    onComplete = {
                        chat.isRecordUpdate = true
                    },
                    onNext = {
                        chat.isRecordUpdate = true
                    }
                )


        }
        chat.createToast()
        chat.setValues()

        if (!chat.isAdminChat) {
            if (chat.type != "user") {
                chat.getData()
            } else {
                chat.setDataFromLocal()
                chat.getUserInfo()
            }
        } else {
            chat.setDataFromLocal()
            chat.setValues()
        }
    }
}
