/*
 * Span whose click shows a short toast saying the text is restricted; the id and access flag are
 * only passed to the ClickableSpanApp base class.
 */
package com.it.squads.chat.adapter

import android.view.View
import android.widget.Toast
import com.it.squads.util.ClickableSpanApp

class ClickableLinkSpan(private val holder: ChatMessageAdapter.ViewHolder, psId: Int, canAccess: Boolean) :
    ClickableSpanApp(psId, canAccess) {
    override fun onClick(widget: View) {
        Toast.makeText(holder.adapter.context, "This is a restricted text", Toast.LENGTH_SHORT).show()
    }
}
