/*
 * Marks the task's in-memory message as downloading. It then shows that status on the task's view
 * holder, but only while that holder is bound to a position. The Int it receives is ignored.
 */
package com.it.squads.chat.adapter

import androidx.recyclerview.widget.RecyclerView
import com.it.squads.chat.utils.Constants

class TaskOnPreExecuteSetDownloading(private val task: ChatMessageAdapter.TaskForDownloadImage) :
    (Int) -> Unit {
    override fun invoke(value: Int) {
        task.adapter.mMessages[task.adapter.containsRowPosition(task.rowId)].status =
            Constants.STATUS_DOWNLOADING

        // -1 means the holder is not bound to a position
        if (task.viewHolder.adapterPosition != RecyclerView.NO_POSITION) task.viewHolder.setStatus(
            Constants.STATUS_DOWNLOADING
        )
    }
}
