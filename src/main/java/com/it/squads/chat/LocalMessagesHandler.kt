/*
 * Merges a page of locally stored messages into the shared SingleChat.mMessages list, placing the
 * loaded page ahead of the rows already shown. Existing rows are copied aside and the list is
 * cleared. The loaded rows are then appended through the chat's add methods, and the saved rows
 * are put back after them. A repeated day header is dropped, and the chat's typing handler later
 * clears the loading flag and scrolls to the bottom.
 */
package com.it.squads.chat

import com.it.squads.R
import com.it.squads.chat.database.entity.MessageDB
import com.it.squads.chat.utils.Constants
import com.it.squads.util.DateUtilsApp

import kotlin.collections.asReversed

class LocalMessagesHandler(private val chat: SingleChat) :
    Function1<List<MessageDB>, Unit> {
    override fun invoke(loadedMessages: List<MessageDB>) {
        // An empty page shows the note, while a non-empty page raises limit by one page, e.g. 20
        // becomes 40 when pageSize is 20.
        if (loadedMessages.isEmpty())
            chat.addNote()
        else
            chat.limit += chat.pageSize
        if (SingleChat.mMessages!!.size > 0) {
            // drop the leading load-earlier item
            if (SingleChat.mMessages!![0].type == MessageDB.TYPE_LOAD_EARLIER) {
                SingleChat.mMessages!!.removeAt(0)

                chat.mAdapter!!.notifyItemRemoved(0)
            }
        }
        if (loadedMessages.isNotEmpty()) {
            val messages = ArrayList<MessageDB>()
            messages.addAll(SingleChat.mMessages!!)
            SingleChat.mMessages!!.clear()


            // A page holding exactly pageSize rows means more may exist, so a load-earlier row is
            // added before the loaded rows and ends up at the top.
            if (loadedMessages.size == chat.pageSize) {
                chat.addLoadEarlier(chat.resources.getString(R.string.load_earlier_messages))

            }
            // Iterates from the last loaded row to the first, and rows whose type is neither text
            // nor an image type are skipped.
            loadedMessages.asReversed().forEach { message ->
                if (message.userType == Constants.USER_TYPE_ME) {
                    if (message.messageType == Constants.MESSAGE_TYPE_TEXT) {
                        chat.addMessageRight(message)
                    } else if (Constants.MESSAGE_TYPE_IMAGE_TYPES.contains(message.messageType)) {
                        chat.addImageRight(message)
                    }
                } else {
                    if (message.messageType == Constants.MESSAGE_TYPE_TEXT) {
                        chat.addMessageLeft(message)
                    } else if (Constants.MESSAGE_TYPE_IMAGE_TYPES.contains(message.messageType)) {
                        chat.addImageLeft(message)
                    }
                }
            }
            // lastLoadedIndex is the last loaded item and firstShownIndex the first re-added one; for
            // example, 5 loaded items give 4 and 5.
            var lastLoadedIndex =SingleChat. mMessages!!.size-1
            var firstShownIndex = SingleChat.mMessages!!.size

            SingleChat.mMessages!!.addAll(messages)
            // The header check runs only when rows existed before this load, since otherwise
            // nothing follows the loaded rows.
            if (messages.size > 0) {
                if (lastLoadedIndex >= 0) {
                    // drop a date header that repeats the day of the last loaded message
                    for (j in firstShownIndex until SingleChat.mMessages!!.size) {

                        // Compares the day of the last loaded row with each earlier row; the first
                        // time-log row on the same day is removed, and break stops the walk before
                        // removeAt shifts the indices.
                        if (DateUtilsApp.getTimeLog(SingleChat.mMessages!![lastLoadedIndex].dateTime) == DateUtilsApp.getTimeLog(
                                SingleChat.mMessages!![j].dateTime
                            )
                        ) {
                            if (SingleChat.mMessages!![j].type == MessageDB.TYPE_TIME_LOG) {
                                SingleChat.mMessages!!.removeAt(j)

                                chat.mAdapter!!.notifyItemRemoved(j)
                                break
                            }

                        }

                    }

                }
            }

        } else
            chat.addNote()
        // The scroll and the clearing of isChatLoading run 200 ms later on chat.mTypingHandler,
        // not at once.
        chat.mTypingHandler.postDelayed({
            if (SingleChat.page == 1) {
                SingleChat.isChatLoading = false

            }
            chat.scrollToBottom()
            SingleChat.isChatLoading = false
        }, 200)

    }
}
