/*
 * Observable source for a finished download. It records the downloaded status through the
 * adapter's chatViewModel rather than directly through the DAO, then emits the Int it returns. The
 * message id comes from the list row that containsRowPosition finds for rowId.
 */
package com.it.squads.chat.adapter

import com.it.squads.chat.database.BaseDB
import com.it.squads.chat.utils.Constants
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class TaskOnPostExecuteSubscribe(private val task: ChatMessageAdapter.TaskForDownloadImage) :
    ObservableOnSubscribe<Int> {
    override fun subscribe(emitter: ObservableEmitter<Int>) {

        if (task.adapter.dbHelper == null) {

            task.adapter.dbHelper = BaseDB.getInstance(task.adapter.context)
        }
        emitter.onNext(
            task.adapter.chatViewModel.updateStatus(
                task.adapter.mMessages[task.adapter.containsRowPosition(
                    task.rowId
                )].id.toString(), Constants.STATUS_DOWNLOADED
            )
        )
    }
}
