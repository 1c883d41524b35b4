package com.it.squads.chat

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File

/**
 * Opens a downloaded chat file, whose local path arrives as the intent data, in an app that can
 * view it, then closes.
 */
class ChatActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // Only the path of the data URI is used. Missing data or a missing path throws, and
            // the activity just finishes.
            val file = File(intent.data!!.path!!)
            // Other apps can only read the file through the app's FileProvider.
            val uri = FileProvider.getUriForFile(this, "$packageName.provider", file)
            // The extension decides the type. The intent's own type is used only when the
            // extension is unknown.
            val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: intent.type
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "No app for this type of file.", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Every path reaches this line, so the activity never stays on screen.
        finish()
    }
}
