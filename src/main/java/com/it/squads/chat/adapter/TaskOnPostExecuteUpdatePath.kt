/*
 * Observable source that saves the downloaded file's path for the task's message through
 * chatViewModel. Once that call returns it emits Unit, so the in-memory path update can follow.
 */
package com.it.squads.chat.adapter

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class TaskOnPostExecuteUpdatePath(private val task: ChatMessageAdapter.TaskForDownloadImage, private val result:String) :
    ObservableOnSubscribe<Unit> {
    override fun subscribe(emitter: ObservableEmitter<Unit>) {

        task.adapter.chatViewModel.updateFilePath(
            task.adapter.mMessages[task.adapter.containsRowPosition(
                task.rowId
            )].id.toString(), result
        )
        // Emitted only after updateFilePath has returned.
        emitter.onNext(Unit)
    }
}
