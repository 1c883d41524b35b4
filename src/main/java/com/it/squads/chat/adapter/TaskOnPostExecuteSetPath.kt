/*
 * Stores the result path on the task's in-memory message. Its Unit parameter matches the Unit
 * emitted by TaskOnPostExecuteUpdatePath.
 */
package com.it.squads.chat.adapter

class TaskOnPostExecuteSetPath(private val task: ChatMessageAdapter.TaskForDownloadImage, private val result:String) :
    (Unit) -> Unit {
    override fun invoke(value: Unit) {
        task.adapter.mMessages[task.adapter.containsRowPosition(task.rowId)].filePath =
            result
    }
}
