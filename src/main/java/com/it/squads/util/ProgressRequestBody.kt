/*
 * Streams a file into an OkHttp request in 2048-byte chunks and reports the share written after
 * each chunk. It then calls onFinish on success, or calls onError and rethrows the failure.
 */
package com.it.squads.util

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.File
import java.io.FileInputStream

/**
 * A file upload body that reports how much of the file has been written to the request.
 */
class ProgressRequestBody(private val file: File, private val contentType: String, private val listener: UploadCallbacks) : RequestBody() {

    interface UploadCallbacks {
        fun onProgressUpdate(percentage: Int)
        fun onError()
        fun onFinish()
    }

    override fun contentType(): MediaType? {
        return MediaType.parse(contentType)
    }

    override fun contentLength(): Long {
        return file.length()
    }

    override fun writeTo(sink: BufferedSink) {
        val total = file.length()
        var uploaded = 0L
        val buffer = ByteArray(2048)
        try {
            FileInputStream(file).use { input ->
                var read = input.read(buffer)
                while (read != -1) {
                    sink.write(buffer, 0, read)
                    uploaded += read
                    // The product is taken in Long before toInt: 2048 of 10000 bytes gives 20. An
                    // empty file never enters the loop, so total is never used as a zero divisor.
                    listener.onProgressUpdate((100 * uploaded / total).toInt())
                    read = input.read(buffer)
                }
            }
        } catch (e: Exception) {
            listener.onError()
            throw e
        }
        listener.onFinish()
    }
}
