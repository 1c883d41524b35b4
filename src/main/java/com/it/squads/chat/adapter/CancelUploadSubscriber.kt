/*
 * Writes the upload-cancelled status for the message at a fixed list position to the database and
 * emits the DAO's result.
 */
package com.it.squads.chat.adapter

import com.it.squads.chat.database.BaseDB
import com.it.squads.chat.utils.Constants
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal class CancelUploadSubscriber(private val holder: ChatMessageAdapter.ViewHolder, private val position: Int) :
    ObservableOnSubscribe<Int> {
    override fun subscribe(emitter: ObservableEmitter<Int>) {
        // The database handle is created lazily and kept on the adapter, so later subscribers
        // reuse it.
        if (holder.adapter.dbHelper == null) {
            holder.adapter.dbHelper = BaseDB.getInstance(holder.adapter.context)
        }
        emitter.onNext(holder.adapter.dbHelper!!.messageDAO().updateStatus(holder.adapter.mMessages[position].id.toString(), Constants.STATUS_UPLOADING_CANCELED))
    }
}
