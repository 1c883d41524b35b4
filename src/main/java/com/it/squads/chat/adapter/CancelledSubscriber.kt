/*
 * Writes the upload-cancelled status to the database for the message found by its upload id and
 * emits the DAO's result.
 */
package com.it.squads.chat.adapter

import com.it.squads.chat.database.BaseDB
import com.it.squads.chat.utils.Constants
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal class CancelledSubscriber(private val receiver: UploadReceiver, private val uploadId: String) :
    ObservableOnSubscribe<Int> {
    override fun subscribe(emitter: ObservableEmitter<Int>) {
        if (receiver.adapter.dbHelper == null) {
            receiver.adapter.dbHelper = BaseDB.getInstance(receiver.adapter.context)
        }
        // The position is looked up when the subscription runs, so it reflects the list as it is
        // at that moment.
        emitter.onNext(receiver.adapter.dbHelper!!.messageDAO().updateStatus(receiver.adapter.mMessages[receiver.adapter.containsUploadIdPosition(uploadId)].id.toString(), Constants.STATUS_UPLOADING_CANCELED))
    }
}
