/*
 * Does the same in-memory file path update as TaskOnPostExecuteSetPath, but as a no-argument
 * action.
 */
package com.it.squads.chat.adapter

class TaskOnPostExecuteSetPathAction(private val task: ChatMessageAdapter.TaskForDownloadImage, private val result:String) :
    () -> Unit {
    override fun invoke() {
        task.adapter.mMessages[task.adapter.containsRowPosition(task.rowId)].filePath =
            result
    }
}
