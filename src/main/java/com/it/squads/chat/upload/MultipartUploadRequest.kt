package com.it.squads.chat.upload

import android.content.Context
import android.content.Intent

import java.io.File
import java.io.FileNotFoundException
import java.nio.charset.Charset
import java.util.UUID

/**
 * A multipart/form-data POST of one or more files to serverUrl, sent by UploadService; each
 * setter returns this request so calls can be chained.
 */
class MultipartUploadRequest(private val context: Context, internal val serverUrl: String) {

    /**
     * Random for each request. It is the key in UploadService.uploads and the id in every
     * broadcast.
     */
    internal val uploadId = UUID.randomUUID().toString()
    /** Each file with the name of the form part it is sent in. */
    internal val files = ArrayList<Pair<File, String>>()
    internal var notificationConfig: UploadNotificationConfig? = null
    internal var userAgent: String? = null
    internal var deleteFilesAfterSuccess = false
    internal var fixedLengthStreaming = true
    /**
     * Zero means a single attempt with no repeat.
     */
    internal var maxRetries = 0
    /**
     * With US-ASCII, characters it cannot encode in file or part names become replacement bytes
     * unless setUtf8Charset is called.
     */
    internal var charset: Charset = Charsets.US_ASCII
    /**
     * stopUpload sets this from another thread, and the worker thread reads it between written
     * blocks.
     */
    @Volatile
    internal var isCancelled = false

    @Throws(FileNotFoundException::class)
    fun addFileToUpload(path: String, parameterName: String): MultipartUploadRequest {
        val file = File(path)
        // The file is only checked here; if it is gone by send time, that attempt throws and is
        // retried.
        if (!file.isFile) throw FileNotFoundException("Could not find file at path: $path")
        files.add(Pair(file, parameterName))
        return this
    }

    fun setNotificationConfig(config: UploadNotificationConfig?): MultipartUploadRequest = apply { notificationConfig = config }

    fun setCustomUserAgent(customUserAgent: String): MultipartUploadRequest = apply { userAgent = customUserAgent }

    fun setAutoDeleteFilesAfterSuccessfulUpload(autoDelete: Boolean): MultipartUploadRequest = apply { deleteFilesAfterSuccess = autoDelete }

    fun setUsesFixedLengthStreamingMode(fixedLength: Boolean): MultipartUploadRequest = apply { fixedLengthStreaming = fixedLength }

    /** How many times a failed attempt is repeated before the upload reports an error. */
    fun setMaxRetries(retries: Int): MultipartUploadRequest = apply { maxRetries = retries }

    /** Part headers, such as the file names, are written in UTF-8 instead of US-ASCII. */
    fun setUtf8Charset(): MultipartUploadRequest = apply { charset = Charsets.UTF_8 }

    /**
     * Hands the request to UploadService and returns the id that every broadcast about it carries.
     */
    fun startUpload(): String {
        // It must be in the map before the service starts, because onStartCommand looks it up by
        // id and stops at once if it is absent.
        UploadService.uploads[uploadId] = this
        context.startService(Intent(context, UploadService::class.java).putExtra(UploadService.PARAM_ID, uploadId))
        return uploadId
    }
}
