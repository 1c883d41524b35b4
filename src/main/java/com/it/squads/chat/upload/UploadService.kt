/*
 * Runs uploads handed over through the shared uploads map. startUpload stores a request under its
 * id and starts the service with that id. onStartCommand looks the request up and starts a thread,
 * where upload calls send until it gets an HTTP answer, runs out of retries or sees a
 * cancellation; the thread then removes the entry and stops this start. Progress and outcome go
 * out both as a per-upload notification and as local broadcasts keyed by id. Cancellation is the
 * request's volatile flag, which both the write loop and the retry loop check.
 */
package com.it.squads.chat.upload

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.ConcurrentHashMap

/**
 * Sends each started MultipartUploadRequest on its own worker thread and broadcasts its progress
 * and result, which UploadServiceBroadcastReceiver turns into callbacks.
 */
class UploadService : Service() {

    companion object {
        /**
         * Every broadcast carries PARAM_ID and PARAM_STATUS. Depending on the status it also
         * carries PARAM_PROGRESS, PARAM_ERROR or the response code and body.
         */
        const val ACTION_BROADCAST = "com.it.squads.chat.upload.broadcast.status"
        const val PARAM_ID = "id"
        const val PARAM_STATUS = "status"
        const val PARAM_PROGRESS = "progress"
        const val PARAM_ERROR = "error"
        const val PARAM_RESPONSE_CODE = "responseCode"
        const val PARAM_RESPONSE_BODY = "responseBody"
        const val STATUS_IN_PROGRESS = "inProgress"
        const val STATUS_ERROR = "error"
        const val STATUS_COMPLETED = "completed"
        const val STATUS_CANCELLED = "cancelled"
        private const val CHANNEL_ID = "Uploads"
        /**
         * Pause in milliseconds between a failed attempt and the next one.
         */
        private const val RETRY_DELAY = 1000L

        /** Requests that were started and have not ended yet, by upload id. */
        internal val uploads = ConcurrentHashMap<String, MultipartUploadRequest>()

        /** The upload ends at its next written block and reports onCancelled. */
        fun stopUpload(uploadId: String) {
            // An id that is not in the map, such as a finished upload, is ignored. A request
            // cancelled before its thread runs skips every attempt and reports cancelled.
            uploads[uploadId]?.isCancelled = true
        }

        fun stopAllUploads() {
            for (request in uploads.values) request.isCancelled = true
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Requests exist only in this map, so an intent whose id is missing has nothing to send
        // and this start is stopped at once.
        val request = uploads[intent?.getStringExtra(PARAM_ID) ?: ""]
        if (request == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Each start gets its own thread, so uploads run in parallel. stopSelf(startId) stops the
        // service only if this is the latest start, so an upload that finishes early does not stop
        // a later one.
        Thread {
            upload(request)
            // Removed after the final broadcast, so stopUpload on this id afterwards does nothing.
            uploads.remove(request.uploadId)
            stopSelf(startId)
        }.start()
        return START_NOT_STICKY
    }

    /**
     * Any HTTP answer completes the upload, whatever its code; only a failed connection is tried
     * again, up to the request's maxRetries.
     */
    private fun upload(request: MultipartUploadRequest) {
        // With maxRetries 0 there is one attempt; with 2 there are up to three, separated by
        // RETRY_DELAY.
        for (attempt in 0..request.maxRetries) {
            if (request.isCancelled) break
            try {
                // Null from send means the upload was cancelled mid-write, which leads to the
                // cancelled report below the loop.
                val connection = send(request) ?: break
                val code = connection.responseCode
                // Codes of 400 and above are read from the error stream; a null stream gives an
                // empty body.
                val body = (if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
                connection.disconnect()
                // Files are deleted only for a 2xx code, even though any code is reported as
                // completed.
                if (code / 100 == 2 && request.deleteFilesAfterSuccess) request.files.forEach { it.first.delete() }
                showNotification(request, STATUS_COMPLETED, 100)
                broadcast(request.uploadId, STATUS_COMPLETED) { putExtra(PARAM_RESPONSE_CODE, code).putExtra(PARAM_RESPONSE_BODY, body) }
                return
            } catch (e: Exception) {
                // A failure after the flag is set is reported as a cancellation, not as an error.
                if (request.isCancelled) break
                if (attempt == request.maxRetries) {
                    showNotification(request, STATUS_ERROR, 0)
                    broadcast(request.uploadId, STATUS_ERROR) { putExtra(PARAM_ERROR, e) }
                    return
                }
                Thread.sleep(RETRY_DELAY)
            }
        }
        showNotification(request, STATUS_CANCELLED, 0)
        broadcast(request.uploadId, STATUS_CANCELLED) {}
    }

    /**
     * Writes the multipart body and returns the connection ready to read the answer, or null once
     * the upload is cancelled.
     */
    private fun send(request: MultipartUploadRequest): HttpURLConnection? {
        // A new boundary is made for each attempt; nanoTime makes it unlikely to appear inside the
        // file bytes.
        val boundary = "-------UploadService" + System.nanoTime()
        val partHeaders = request.files.map { (file, parameterName) ->
            val contentType = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
            ("--$boundary\r\nContent-Disposition: form-data; name=\"$parameterName\"; filename=\"${file.name}\"\r\n" +
                    "Content-Type: $contentType\r\n\r\n").toByteArray(request.charset)
        }
        val closing = "--$boundary--\r\n".toByteArray(request.charset)
        // For each file: header bytes, file length and the part's closing CRLF (the +2); then the
        // closing boundary. For example, one 1000-byte file with a 150-byte header and a 60-byte
        // closing gives 1212.
        val total = partHeaders.sumOf { it.size.toLong() + 2 } + request.files.sumOf { it.first.length() } + closing.size
        val url = URL(request.serverUrl)
        val connection = url.openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        request.userAgent?.let { connection.setRequestProperty("User-Agent", it) }
        // Fixed-length mode needs exactly total bytes written, so total must match the writes
        // below. A chunk length of 0 selects the default chunk size.
        if (request.fixedLengthStreaming) connection.setFixedLengthStreamingMode(total) else connection.setChunkedStreamingMode(0)
        var sent = 0L
        // Starting at -1 makes the first written block always report, even at 0%.
        var percent = -1
        connection.outputStream.use { output ->
            request.files.forEachIndexed { index, (file, _) ->
                output.write(partHeaders[index])
                sent += partHeaders[index].size
                FileInputStream(file).use { input ->
                    val buffer = ByteArray(8192)
                    var read = input.read(buffer)
                    while (read >= 0) {
                        if (request.isCancelled) {
                            // The return leaves both use blocks, which close their streams.
                            connection.disconnect()
                            return null
                        }
                        output.write(buffer, 0, read)
                        sent += read
                        // A report goes out only when the whole percent changes, so there are at
                        // most about 101 progress updates per attempt.
                        if ((sent * 100 / total).toInt() != percent) {
                            percent = (sent * 100 / total).toInt()
                            showNotification(request, STATUS_IN_PROGRESS, percent)
                            broadcast(request.uploadId, STATUS_IN_PROGRESS) { putExtra(PARAM_PROGRESS, percent) }
                        }
                        read = input.read(buffer)
                    }
                }
                // Ends each file part; this is the +2 per file counted in total.
                output.write("\r\n".toByteArray(request.charset))
                sent += 2
            }
            output.write(closing)
        }
        return connection
    }

    private fun broadcast(uploadId: String, status: String, extras: Intent.() -> Unit) {
        val intent = Intent(ACTION_BROADCAST).putExtra(PARAM_ID, uploadId).putExtra(PARAM_STATUS, status)
        // The caller's lambda adds the extras for this status before sending.
        intent.extras()
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * One notification per upload, shown only when the request has a notification config.
     */
    private fun showNotification(request: MultipartUploadRequest, status: String, progress: Int) {
        val config = request.notificationConfig ?: return
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Every state of one upload uses the same id, so each call replaces the previous
        // notification.
        val notificationId = request.uploadId.hashCode()
        // A cancelled upload always removes its notification; a completed one does so only when
        // clearOnSuccess is set.
        if (status == STATUS_CANCELLED || (status == STATUS_COMPLETED && config.clearOnSuccess)) {
            manager.cancel(notificationId)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating the channel again with the same id keeps the existing channel, so calling
            // this on every update is harmless.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW))
        }
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(config.iconResource)
            .setContentTitle(config.titleText)
            .setOnlyAlertOnce(status == STATUS_IN_PROGRESS)
        if (config.clickIntent != null) {
            // Uploads whose click intents match by filter share one PendingIntent, and the latest
            // extras replace the earlier ones.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, config.clickIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        when (status) {
            // Ongoing keeps the progress notification from being swiped away until a final state
            // replaces it.
            STATUS_IN_PROGRESS -> builder.setContentText(config.inProgressText).setProgress(100, progress, false).setOngoing(true)
            else -> {
                builder.setContentText(if (status == STATUS_COMPLETED) config.completedText else config.errorText).setAutoCancel(config.clearOnClick)
                if (config.ringTone) builder.setDefaults(NotificationCompat.DEFAULT_SOUND)
            }
        }
        manager.notify(notificationId, builder.build())
    }
}
