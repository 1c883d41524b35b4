/*
 * Sets the in-memory status of the task's message to download-failed. It finds the row through
 * containsRowPosition with rowId and ignores the Int it receives.
 */
package com.it.squads.chat.adapter

import com.it.squads.chat.utils.Constants

class TaskOnPostExecuteSetFailed(private val task: ChatMessageAdapter.TaskForDownloadImage) :
    (Int) -> Unit {
    override fun invoke(value: Int) {
        task.adapter.mMessages[task.adapter.containsRowPosition(task.rowId)].status =
            Constants.STATUS_DOWNLOAD_FAILED
    }
}
