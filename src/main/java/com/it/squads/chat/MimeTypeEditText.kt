/*
 * Provides an EditText that tells the keyboard which content MIME types it accepts and hands
 * committed content to the chat. onCreateInputConnection sets those types on the EditorInfo, then
 * wraps the default connection. A commit from the keyboard is thereby passed to
 * SingleChat.onCommitContent with the same type list, and its result is returned to the keyboard.
 */
package com.it.squads.chat

import android.content.Context
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText

import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat

class MimeTypeEditText(private val chat: SingleChat, private val mimeTypes: Array<String>, context: Context)
    : EditText(context) {
    override fun onCreateInputConnection(editorInfo:EditorInfo):InputConnection{
        val connection = super.onCreateInputConnection(editorInfo);
        EditorInfoCompat.setContentMimeTypes(editorInfo,mimeTypes );
        val wrappedConnection=InputConnectionCompat.createWrapper(connection,editorInfo,object :
            InputConnectionCompat.OnCommitContentListener {
            override fun onCommitContent(inputContentInfo: InputContentInfoCompat?, flags: Int, opts: Bundle?): Boolean {
                // inputContentInfo is asserted non-null, so a null commit throws here instead of
                // reaching the chat.
                return chat.onCommitContent(inputContentInfo!!, flags, mimeTypes)
            }
        });
        return wrappedConnection;
    }
}
