/*
 * Ignores the emitted value and marks the in-memory message matching the upload id as uploaded.
 */
package com.it.squads.chat.adapter

import com.it.squads.chat.utils.Constants

internal class CompletedStatusAction(private val receiver: UploadReceiver, private val uploadId: String) :
    (Int) -> Unit {
    override fun invoke(value: Int) {
        receiver.adapter.mMessages[receiver.adapter.containsUploadIdPosition(uploadId)].status = Constants.STATUS_UPLOADED
    }
}
