/*
 * Cancels the image upload for the message at a fixed list position: marks it cancelled in memory
 * and on the row, then asks UploadService to stop that message's upload id.
 */
package com.it.squads.chat.adapter

import com.it.squads.chat.upload.UploadService
import com.it.squads.chat.utils.Constants

internal class CancelUploadAction(private val holder: ChatMessageAdapter.ViewHolder, private val position: Int) :
    (Int) -> Unit {
    override fun invoke(value: Int) {
        holder.adapter.mMessages[position].status = Constants.STATUS_UPLOADING_CANCELED
        holder.setStatus(Constants.STATUS_UPLOADING_CANCELED)
        UploadService.stopUpload(holder.adapter.mMessages[position].uploadId)
    }
}
