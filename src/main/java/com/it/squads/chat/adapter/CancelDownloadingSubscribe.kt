/*
 * Observable source that writes the download-canceled status to the database for the message at a
 * fixed position, then emits the Int the DAO returns. The adapter's shared database handle is
 * created on first use and reused after that. The id passed to the DAO comes from the in-memory
 * list at that position.
 */
package com.it.squads.chat.adapter

import com.it.squads.chat.database.BaseDB
import com.it.squads.chat.utils.Constants
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class CancelDownloadingSubscribe(private val holder: ChatMessageAdapter.ViewHolder, private val position:Int) :
    ObservableOnSubscribe<Int> {
    override fun subscribe(emitter: ObservableEmitter<Int>) {

        if (holder.adapter.dbHelper == null) {
            holder.adapter.dbHelper = BaseDB.getInstance(holder.adapter.context)
        }
        val db = holder.adapter.dbHelper
        // A single value is emitted per subscription.
        emitter.onNext(
            db!!.messageDAO().updateStatus(
                holder.adapter.mMessages[position].id.toString(),
                Constants.STATUS_DOWNLOADING_CANCELED
            )
        )

    }
}
