/*
 * Holds one process-wide Socket.IO socket, null until some caller assigns it.
 */
package com.it.squads.chat.utils

import io.socket.client.Socket

object SocketHelper {

    var mSocket: Socket? = null
}
