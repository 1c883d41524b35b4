/*
 * Marks an image message as sent once the socket server acknowledges it. The ack moves to the UI
 * thread and parses the reply. On success it stores the sent status through the view model on an
 * IO thread, then updates the list entry and the bound row on the main thread.
 */
package com.it.squads.chat.adapter

import android.app.Activity
import com.it.squads.chat.utils.Constants
import com.it.squads.chat.utils.NodeJSDAO
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.socket.client.Ack

internal class AttemptSendImageAck(
    private val adapter: ChatMessageAdapter,
    private val position: Int,
    private val viewHolder: ChatMessageAdapter.ViewHolder
) : Ack {

    override fun call(vararg os: Any) {
        (adapter.context as Activity).runOnUiThread {
            try {
                // Only the first ack argument is read; if it is missing or fails to parse, the
                // catch below just prints the error.
                val model = NodeJSDAO().parseMessageResponse(os[0].toString())
                if (model != null) {
                    if (model.success.equals("1", ignoreCase = true)) {
                        // Storage is written before the in-memory status, so the list entry
                        // changes only after the write returns.
                        Observable.create(ObservableOnSubscribe<Int> { emitter ->
                            emitter.onNext(adapter.chatViewModel.updateStatus(adapter.mMessages[position].id.toString(), Constants.STATUS_SENT))
                        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribeBy(onError =
                            { it.printStackTrace() },
                                onNext = {
                                    adapter.mMessages[position].status = Constants.STATUS_SENT
                                    // The holder must still be bound to this message's position
                                    if (viewHolder.adapterPosition == position) {
                                        viewHolder.setStatus(Constants.STATUS_SENT)
                                    }
                                })
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
