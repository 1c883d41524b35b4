/*
 * Stores the uploaded status through the view model for the message whose upload id matches, and
 * emits that call's result. The list position is resolved when the subscription runs.
 */
package com.it.squads.chat.adapter

import com.it.squads.chat.utils.Constants
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal class CompletedStatusSubscriber(
    private val receiver: UploadReceiver,
    private val uploadId: String
) : ObservableOnSubscribe<Int> {
    override fun subscribe(emitter: ObservableEmitter<Int>) {
        emitter.onNext(receiver.adapter.chatViewModel.updateStatus(receiver.adapter.mMessages[receiver.adapter.containsUploadIdPosition(uploadId)].id.toString(), Constants.STATUS_UPLOADED))
    }
}
