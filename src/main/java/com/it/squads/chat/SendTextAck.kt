/*
 * Handles the socket server's acknowledgement of a sent text by parsing its first argument as a
 * message response, printing any exception.
 */
package com.it.squads.chat

import com.it.squads.chat.utils.NodeJSDAO

import io.socket.client.Ack

class SendTextAck : Ack {
    override fun call(vararg args: Any?) {
        try {
            NodeJSDAO().parseMessageResponse(args[0].toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
