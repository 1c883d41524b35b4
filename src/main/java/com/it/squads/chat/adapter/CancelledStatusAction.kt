/*
 * Ignores the emitted value and sets the in-memory status of the message whose upload id matches
 * to upload-cancelled.
 */
package com.it.squads.chat.adapter

import com.it.squads.chat.utils.Constants

internal class CancelledStatusAction(private val receiver: UploadReceiver, private val uploadId: String) :
    (Int) -> Unit {
    override fun invoke(value: Int) {
        receiver.adapter.mMessages[receiver.adapter.containsUploadIdPosition(uploadId)].status = Constants.STATUS_UPLOADING_CANCELED
    }
}
