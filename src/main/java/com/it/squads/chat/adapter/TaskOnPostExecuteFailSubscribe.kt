/*
 * Observable source for a download task that finished unsuccessfully. It writes the
 * download-failed status to the database for the task's message and emits the DAO's Int result. It
 * first creates the adapter's shared database handle if none exists yet.
 */
package com.it.squads.chat.adapter

import com.it.squads.chat.database.BaseDB
import com.it.squads.chat.utils.Constants
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class TaskOnPostExecuteFailSubscribe(private val task: ChatMessageAdapter.TaskForDownloadImage) :
    ObservableOnSubscribe<Int> {
    override fun subscribe(emitter: ObservableEmitter<Int>) {

        if (task.adapter.dbHelper == null) {
            task.adapter.dbHelper = BaseDB.getInstance(task.adapter.context)
        }
        val db = task.adapter.dbHelper

        // The row is found through containsRowPosition with rowId, and its stored id is what the
        // DAO updates.
        emitter.onNext(
            db!!.messageDAO().updateStatus(
                task.adapter.mMessages[task.adapter.containsRowPosition(
                    task.rowId
                )].id.toString(), Constants.STATUS_DOWNLOAD_FAILED
            )
        )
    }
}
