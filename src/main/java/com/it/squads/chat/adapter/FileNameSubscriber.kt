/*
 * Saves the file name taken from a response array through the view model for the message matching
 * the upload id, and emits the result.
 */
package com.it.squads.chat.adapter

import com.it.squads.chat.database.BaseDB
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal class FileNameSubscriber(private val receiver: UploadReceiver, private val uploadId: String, private val response: Array<String?>) :
    ObservableOnSubscribe<Int> {
    override fun subscribe(emitter: ObservableEmitter<Int>) {
        if (receiver.adapter.dbHelper == null) {
            receiver.adapter.dbHelper = BaseDB.getInstance(receiver.adapter.context)
        }
        // Only index 1 of the response is used and it must be non-null; a null there fails the
        // subscription with an error.
        emitter.onNext(
            receiver.adapter.chatViewModel.updateFileName(
                receiver.adapter.mMessages[receiver.adapter.containsUploadIdPosition(uploadId)].id.toString(),
                response[1]!!
            )
        )
    }
}
