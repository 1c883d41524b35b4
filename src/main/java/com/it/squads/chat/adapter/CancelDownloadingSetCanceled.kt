/*
 * Cancels a download in memory. It sets the message at a fixed position to the download-canceled
 * status, removes that position's progress holder entry and shows the new status on the holder.
 * The Int it receives is ignored.
 */
package com.it.squads.chat.adapter

import com.it.squads.chat.utils.Constants

class CancelDownloadingSetCanceled(private val holder: ChatMessageAdapter.ViewHolder, private val position:Int) :
    (Int) -> Unit {
    override fun invoke(value: Int) {
        holder.adapter.mMessages[position].status =
            Constants.STATUS_DOWNLOADING_CANCELED
        // Progress holders are keyed by the position converted to a string, so the same conversion
        // is used to look them up and remove them.
        if (holder.adapter.downloadProgressHolders.containsKey(
                position.toString())
        ) holder.adapter.downloadProgressHolders.remove(
            position.toString()
        )
        holder.setStatus(Constants.STATUS_DOWNLOADING_CANCELED)
    }
}
