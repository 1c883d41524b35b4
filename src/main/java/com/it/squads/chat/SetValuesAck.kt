/*
 * Acts as a socket acknowledgement callback that ignores every argument it receives.
 */
package com.it.squads.chat

import io.socket.client.Ack

class SetValuesAck : Ack {
    override fun call(vararg args: Any?) {

    }


}
