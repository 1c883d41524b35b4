/*
 * Sets the in-memory status of the task's message to downloaded. It finds the row by passing rowId
 * to containsRowPosition and ignores the Int it receives.
 */
package com.it.squads.chat.adapter

import com.it.squads.chat.utils.Constants

class TaskOnPostExecuteSetDownloaded(private val task: ChatMessageAdapter.TaskForDownloadImage) :
    (Int) -> Unit {
    override fun invoke(value: Int) {
        task.adapter.mMessages[task.adapter.containsRowPosition(task.rowId)].status =

                Constants.STATUS_DOWNLOADED
    }
}
