/*
 * Handles the socket acknowledgement for a user-info request. It parses the first argument into a
 * ResultDTO and, when the status code is 1 and data is present, stores the UserDTO on the chat's
 * ChatDTO. If the shared name or image is empty, it fills name, image and status from that user
 * for user chats and refreshes the values. On the main thread it then shows the online badge or,
 * for user chats, a last-seen text, and refreshes the values again.
 */
package com.it.squads.chat

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.it.squads.R
import com.it.squads.chat.utils.NodeJSDAO
import com.it.squads.dto.ResultDTO
import com.it.squads.dto.UserDTO
import com.it.squads.roundview.RoundTextView
import com.it.squads.util.DateUtilsApp

import io.socket.client.Ack

import java.util.Date

class UserInfoAck (private val chat: SingleChat):
    Ack {
    override fun call(vararg args: Any?) {
        try {
            val responseDTO: ResultDTO? = NodeJSDAO().parseResponse(args[0].toString())
            // Only status code 1 is handled; any other code or a null parse leaves everything
            // unchanged.
            if (responseDTO != null && responseDTO.statusCode == 1)
                if (responseDTO.data == null)
                    return
                else {
                    chat.chatDTO!!.user = responseDTO.data as UserDTO
                    if (chat.chatDTO != null) {
                        if ((TextUtils.isEmpty(SingleChat.name) || TextUtils.isEmpty(SingleChat.image))) {
                            if (chat.type == "user") {
                                // Reads the first entry of imageList, so an empty list throws, and
                                // the catch below prints the error.
                                SingleChat.image = chat.chatDTO!!.user.imageList[0].image
                                SingleChat.name = chat.chatDTO!!.user.firstName
                                SingleChat.status = chat.chatDTO!!.user.onlineStatus
                            }
                            chat.squadType = "user"
                            chat.setValues()
                        }
                        // View changes are posted to the main looper, because views may only be
                        // touched on that thread.
                        Handler(Looper.getMainLooper()).post {
                            if (SingleChat.status == "1") {
                                chat.requireView().findViewById<TextView>(R.id.tvStatus)!!.text =
                                    chat.resources.getString(R.string.online)
                                chat.requireView().findViewById<RoundTextView>(R.id.ivStatus)!!.visibility =
                                    View.VISIBLE
                            } else {
                                chat.requireView().findViewById<RoundTextView>(R.id.ivStatus)?.let {
                                    it.visibility =
                                        View.GONE
                                    if (chat.type == "user")
                                        chat.requireView().findViewById<TextView>(R.id.tvStatus)!!.text =
                                            "last seen ${
                                                DateUtilsApp.getDateDifference(
                                                    Date(
                                                        chat.chatDTO!!.user.date
                                                    ).time
                                                )
                                            }"
                                }

                            }

                            chat.setValues()
                        }
                    }
                }
        }catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
