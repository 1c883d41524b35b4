/*
 * Listens on the app-local broadcast bus for intents with UploadService.ACTION_BROADCAST and maps
 * each one to an open callback chosen by its status extra. A caller registers with a Context
 * before uploads report and unregisters when done. The callbacks are empty, so a subclass
 * overrides only those it needs.
 */
package com.it.squads.chat.upload

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Receives the broadcasts of UploadService on the main thread and turns them into one callback
 * per upload event; subclasses override the callbacks they need.
 */
open class UploadServiceBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without an upload id is dropped before any callback runs.
        val uploadId = intent.getStringExtra(UploadService.PARAM_ID) ?: return
        // A missing or unknown status matches no branch, so nothing is called.
        when (intent.getStringExtra(UploadService.PARAM_STATUS)) {
            UploadService.STATUS_IN_PROGRESS -> onProgress(uploadId, intent.getIntExtra(UploadService.PARAM_PROGRESS, 0))
            UploadService.STATUS_ERROR -> onError(uploadId, intent.getSerializableExtra(UploadService.PARAM_ERROR) as Exception)
            // A missing response code arrives as 0 and a missing body as an empty array, so
            // onCompleted gets non-null values.
            UploadService.STATUS_COMPLETED -> onCompleted(
                uploadId,
                intent.getIntExtra(UploadService.PARAM_RESPONSE_CODE, 0),
                intent.getByteArrayExtra(UploadService.PARAM_RESPONSE_BODY) ?: ByteArray(0)
            )
            UploadService.STATUS_CANCELLED -> onCancelled(uploadId)
        }
    }

    /**
     * Registering again replaces the earlier registration, so each broadcast arrives once.
     */
    fun register(context: Context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
        LocalBroadcastManager.getInstance(context).registerReceiver(this, IntentFilter(UploadService.ACTION_BROADCAST))
    }

    fun unregister(context: Context?) {
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(this)
    }

    open fun onProgress(uploadId: String, progress: Int) {
    }

    open fun onError(uploadId: String, exception: Exception) {
    }

    open fun onCompleted(uploadId: String, serverResponseCode: Int, serverResponseBody: ByteArray) {
    }

    open fun onCancelled(uploadId: String) {
    }
}
