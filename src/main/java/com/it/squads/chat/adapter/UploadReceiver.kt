/*
 * Bridges upload-service broadcasts into the chat list adapter, keeping the adapter's in-memory
 * messages, its database rows and the visible upload rows in step. Progress goes straight to the
 * view holder registered for an upload id in adapter.uploadProgressHolders. Error, completion and
 * cancellation first write a status to the message table on an IO thread, then copy the same value
 * into adapter.mMessages on the main thread. The matching holder is then updated and dropped from
 * the map. The database helper is created lazily on first use and shared through adapter.dbHelper.
 */
package com.it.squads.chat.adapter

import android.text.TextUtils
import androidx.recyclerview.widget.RecyclerView
import com.it.squads.chat.database.BaseDB
import com.it.squads.chat.upload.UploadServiceBroadcastReceiver
import com.it.squads.chat.utils.Constants
import com.it.squads.chat.utils.NodeJSDAO
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlin.text.Charsets

/**
 * Holds no state of its own; every callback reads and writes the adapter's fields directly.
 */
class UploadReceiver(val adapter: ChatMessageAdapter) : UploadServiceBroadcastReceiver() {

    override fun onProgress(uploadId: String, progress: Int) {
        // Progress is forwarded only when a holder is registered for the id and still bound to a
        // row (adapterPosition is not NO_POSITION); otherwise the update is silently dropped.
        if(adapter.uploadProgressHolders[uploadId] != null && adapter.uploadProgressHolders[uploadId]!!.adapterPosition !=
                                    RecyclerView.NO_POSITION
                                ) {
            adapter.uploadProgressHolders[uploadId]!!.setProgress(progress)
        }
    }

    /**
     * Marks the message of a failed upload as STATUS_SENDING_FAILED in both the database and the
     * in-memory list.
     */
    override fun onError(uploadId: String, exception: Exception) {
        // Update the upload status for error
        if (adapter.containsUploadIdPosition(uploadId) != -1) {
            // The message index is looked up afresh through containsUploadIdPosition inside the IO
            // block and again in onNext rather than being captured once here.
            Observable.create<Int> {
                if (adapter.dbHelper == null) {
                    // Lazily creates the shared database helper so later callbacks reuse it.
                    adapter.dbHelper = BaseDB.getInstance(adapter.context)
                }
                it.onNext(
                    adapter.dbHelper!!.messageDAO().updateStatus(
                        adapter.mMessages[adapter.containsUploadIdPosition(uploadId)].id.toString(),
                        Constants.STATUS_SENDING_FAILED
                    )
                )
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = { it: Throwable ->
                        it.printStackTrace()
                    },
                    onNext = {
                        adapter.mMessages[adapter.containsUploadIdPosition(uploadId)].status =
                            Constants.STATUS_SENDING_FAILED
                    }
                )
        }
        // Removing the holder means later callbacks for this id find no holder; a holder whose row
        // is no longer bound is neither updated nor removed.
        if(adapter.uploadProgressHolders[uploadId] != null && adapter.uploadProgressHolders[uploadId]!!.adapterPosition !=
            RecyclerView.NO_POSITION) {
            adapter.uploadProgressHolders[uploadId]!!.setStatus(Constants.STATUS_SENDING_FAILED)
            adapter.uploadProgressHolders.remove(uploadId)
        }
    }

    /**
     * On a successful server reply, stores the returned file name and hands the message on to
     * adapter.attemptSendImage; any other reply is treated like an upload error.
     */
    override fun onCompleted(
        uploadId: String,
        serverResponseCode: Int,
        serverResponseBody: ByteArray
    ) {
        // Completion for an id with no registered holder changes nothing, neither the database nor
        // the list, unlike onError and onCancelled.
        if (adapter.uploadProgressHolders[uploadId] == null) {
            return
        }
        // The body is decoded as UTF-8 before parsing; index 0 of the result is read as a success
        // flag and index 1 as the stored file name.
        val serverResponse: Array<String?>? =
            NodeJSDAO().parseUploadResponse(String(serverResponseBody, Charsets.UTF_8))
        // Only a first element exactly equal to "1" counts as success; for example a parse result
        // of ["1", "a.jpg"] sets the status to uploaded and the file name to "a.jpg".
        if (serverResponse != null && !TextUtils.isEmpty(serverResponse[0]) && serverResponse[0] == "1") {
            if (adapter.containsUploadIdPosition(uploadId) != -1) {
                // The status write and the file-name write are two independent subscriptions; only
                // the second continues the send flow.
                Observable.create<Int> {
                    if (adapter.dbHelper == null) {
                        adapter.dbHelper = BaseDB.getInstance(adapter.context)
                    }
                    it.onNext(
                        adapter.dbHelper!!.messageDAO().updateStatus(
                            adapter.mMessages[adapter.containsUploadIdPosition(uploadId)].id.toString(),
                            Constants.STATUS_UPLOADED
                        )
                    )
                }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = { it: Throwable ->
                            it.printStackTrace()
                        },
                        onNext = {
                            adapter.mMessages[adapter.containsUploadIdPosition(uploadId)].status =
                                Constants.STATUS_UPLOADED
                        }
                    )
                // Persists the server-side file name so the message row refers to the uploaded
                // file.
                Observable.create<Int> {
                    if (adapter.dbHelper == null) {
                        adapter.dbHelper = BaseDB.getInstance(adapter.context)
                    }
                    it.onNext(
                        adapter.dbHelper!!.messageDAO().updateFileName(
                            adapter.mMessages[adapter.containsUploadIdPosition(uploadId)].id.toString(),
                            serverResponse[1]!!
                        )
                    )
                }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = { it.printStackTrace() },
                        onNext = {
                            adapter.mMessages[adapter.containsUploadIdPosition(uploadId)].fileName =
                                serverResponse[1]!!
                            adapter.attemptSendImage(
                                adapter.uploadProgressHolders[uploadId]!!,
                                adapter.containsUploadIdPosition(
                                    uploadId
                                )
                            )

                            if(adapter.uploadProgressHolders[uploadId] != null && adapter.uploadProgressHolders[uploadId]!!.adapterPosition !=
                                RecyclerView.NO_POSITION) {
                                // Runs only after the file name is set and attemptSendImage has
                                // been called, so the row shows uploaded after the send attempt
                                // starts.
                                adapter.uploadProgressHolders[uploadId]!!.setStatus(Constants.STATUS_UPLOADED)
                                adapter.uploadProgressHolders.remove(uploadId)
                            }
                        }
                    )
            }
        } else {
            // A null parse result, an empty flag or any flag other than "1" takes the same path as
            // onError.
            if (adapter.containsUploadIdPosition(uploadId) != -1) {
                Observable.create<Int> {
                    if (adapter.dbHelper == null) {
                        adapter.dbHelper = BaseDB.getInstance(adapter.context)
                    }
                    it.onNext(
                        adapter.dbHelper!!.messageDAO().updateStatus(
                            adapter.mMessages[adapter.containsUploadIdPosition(uploadId)].id.toString(),
                            Constants.STATUS_SENDING_FAILED
                        )
                    )
                }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = { it: Throwable ->
                            it.printStackTrace()
                        },
                        onNext = {
                            adapter.mMessages[adapter.containsUploadIdPosition(uploadId)].status =
                                Constants.STATUS_SENDING_FAILED
                        }
                    )
            }
            if(adapter.uploadProgressHolders[uploadId] != null && adapter.uploadProgressHolders[uploadId]!!.adapterPosition !=
                RecyclerView.NO_POSITION) {
                adapter.uploadProgressHolders[uploadId]!!.setStatus(Constants.STATUS_SENDING_FAILED)
                adapter.uploadProgressHolders.remove(uploadId)
            }
        }
    }

    /**
     * Follows the same path as onError, but records STATUS_UPLOADING_CANCELED instead.
     */
    override fun onCancelled(uploadId: String) {
        if (adapter.containsUploadIdPosition(uploadId) != -1) {
            Observable.create<Int> {
                if (adapter.dbHelper == null) {
                    adapter.dbHelper = BaseDB.getInstance(adapter.context)
                }
                it.onNext(
                    adapter.dbHelper!!.messageDAO().updateStatus(
                        adapter.mMessages[adapter.containsUploadIdPosition(uploadId)].id.toString(),
                        Constants.STATUS_UPLOADING_CANCELED
                    )
                )
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = { it: Throwable ->
                        it.printStackTrace()
                    },
                    onNext = {
                        adapter.mMessages[adapter.containsUploadIdPosition(uploadId)].status =
                            Constants.STATUS_UPLOADING_CANCELED
                    }
                )
        }
        if(adapter.uploadProgressHolders[uploadId] != null && adapter.uploadProgressHolders[uploadId]!!.adapterPosition !=
            RecyclerView.NO_POSITION) {
            // Shows the cancelled state on the bound row and unregisters the holder for this id.
            adapter.uploadProgressHolders[uploadId]!!.setStatus(Constants.STATUS_UPLOADING_CANCELED)
            adapter.uploadProgressHolders.remove(uploadId)
        }
    }
}
