/*
 * Observable source that writes the downloading status to the database when a download task
 * starts, then emits the DAO's Int result. It first creates the adapter's shared database handle
 * if none exists yet.
 */
package com.it.squads.chat.adapter

import com.it.squads.chat.database.BaseDB
import com.it.squads.chat.utils.Constants
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class TaskOnPreExecuteSubscribe(private val task: ChatMessageAdapter.TaskForDownloadImage) :
    ObservableOnSubscribe<Int> {
    override fun subscribe(emitter: ObservableEmitter<Int>) {

        if (task.adapter.dbHelper == null) {
            task.adapter.dbHelper = BaseDB.getInstance(task.adapter.context)
        }
        val db = task.adapter.dbHelper
        emitter.onNext(
            db!!.messageDAO().updateStatus(
                task.rowId,
                Constants.STATUS_DOWNLOADING
            )
        )
    }
}
