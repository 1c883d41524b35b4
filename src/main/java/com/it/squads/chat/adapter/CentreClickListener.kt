/*
 * Routes a tap on a message's centre control by its current status: uploading cancels, unsent or
 * cancelled uploads retry, pending or failed downloads start again, downloading cancels, and an
 * uploaded message does nothing.
 */
package com.it.squads.chat.adapter

import android.view.View
import com.it.squads.chat.utils.Constants

internal class CentreClickListener(
    private val holder: ChatMessageAdapter.ViewHolder,
    private val position: Int,
    private val viewHolder: ChatMessageAdapter.ViewHolder
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Status is read at click time, not bind time, so the action follows the latest state.
        when (holder.adapter.mMessages[position].status) {
            Constants.STATUS_START_UPLOADING -> holder.onCancelUploadClick(position)
            Constants.STATUS_SENDING_FAILED, Constants.STATUS_UPLOADING_CANCELED -> holder.adapter.attemptUploadImage(
                viewHolder,
                position
            )
            Constants.STATUS_WAIT_FOR_UPLOADING -> holder.adapter.attemptUploadImage(viewHolder, position)
            Constants.STATUS_WAIT_FOR_DOWNLOAD -> holder.adapter.attemptDownloadImage(viewHolder, position)
            Constants.STATUS_DOWNLOAD_FAILED, Constants.STATUS_DOWNLOADING_CANCELED -> holder.adapter.attemptDownloadImage(
                viewHolder,
                position
            )
            Constants.STATUS_DOWNLOADING -> holder.onCancelDownloadingClick(position)
            // Uploaded messages ignore the tap, while any status not listed shows a toast with its
            // value.
            Constants.STATUS_UPLOADED -> {
            }
            else -> holder.adapter.showToast("Invalid status : " + holder.adapter.mMessages[position].status)
        }
    }
}
