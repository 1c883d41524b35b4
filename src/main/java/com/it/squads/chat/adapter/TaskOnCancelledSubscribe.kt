/*
 * Observable source for a canceled download task. It writes the download-failed status to the
 * database and emits the DAO's Int result. It first creates the adapter's shared database handle
 * if none exists yet.
 */
package com.it.squads.chat.adapter

import com.it.squads.chat.database.BaseDB
import com.it.squads.chat.utils.Constants
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class TaskOnCancelledSubscribe(private val task: ChatMessageAdapter.TaskForDownloadImage) :
    ObservableOnSubscribe<Int> {
    override fun subscribe(emitter: ObservableEmitter<Int>) {

        if (task.adapter.dbHelper == null) {
            task.adapter.dbHelper = BaseDB.getInstance(task.adapter.context)
        }
        val db = task.adapter.dbHelper

        // The message id sent to the DAO is read from the list entry at the position that
        // containsRowPosition returns for rowId.
        emitter.onNext(
            db!!.messageDAO().updateStatus(
                task.adapter.mMessages[task.adapter.containsRowPosition(
                    task.rowId
                )].id.toString(), Constants.STATUS_DOWNLOAD_FAILED
            )
        )
    }
}
