package com.it.squads.chat.database

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.it.squads.chat.database.entity.MessageDB
import com.it.squads.chat.utils.Constants
import io.reactivex.Flowable
import io.reactivex.Maybe

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    var baseDB: BaseDB? = BaseDB.getInstance(application)

    fun addMessage(messageDB: MessageDB): Long {
        return baseDB!!.messageDAO().addEntrySingle(messageDB)
    }

    /**
     * The Flowable emits again whenever the chat table changes, so observers act as a change
     * trigger for this sender.
     */
    fun getChatTrigger(friendId: String): Flowable<MessageDB> {
        return baseDB!!.messageDAO().getChatTrigger(friendId)
    }

    /**
     * Any type other than exactly "user" is treated as a group and matched on toId instead of
     * fromId.
     */
    fun getAllChat(fromId: String, offset: Int, limit: Int, type: String): List<MessageDB> {
        return if (type == "user") {
            baseDB!!.messageDAO().getSingleUserChat(fromId, offset, limit)
        } else {
            baseDB!!.messageDAO().getGroupChat(fromId, offset, limit)
        }
    }

    /**
     * Like the paged query, the user branch here matches the friend as either sender or recipient.
     */
    fun getLastMessage(fromId: String, type: String): Maybe<MessageDB> {
        return if (type == "user") {
            baseDB!!.messageDAO().getUserLastMessage(fromId)
        } else {
            baseDB!!.messageDAO().getGroupLastMessage(fromId)
        }
    }

    val lastAddedMessage: Maybe<MessageDB> get() = baseDB!!.messageDAO().getLastAddedMessage()

    /**
     * The count covers only rows still marked Constants.STATUS_UNREAD; it is emitted as a Maybe,
     * so the caller must subscribe.
     */
    fun getUnreadMessageCount(fromId: String, type: String): Maybe<Int> {
        return if (type == "user") {
            baseDB!!.messageDAO().getUserUnreadCount(fromId, Constants.STATUS_UNREAD)
        } else {
            baseDB!!.messageDAO().getGroupUnreadCount(fromId, Constants.STATUS_UNREAD)
        }
    }

    /**
     * Marks every unread row for this chat as read in one UPDATE; runs on the calling thread.
     */
    fun updateReadStatus(fromId: String, type: String) {
        if (type == "user") {
            baseDB!!.messageDAO().updateReadStatusUser(
                fromId, Constants.STATUS_UNREAD, Constants.STATUS_READ
            )
        } else {
            baseDB!!.messageDAO().updateReadStatusGroup(
                fromId, Constants.STATUS_UNREAD, Constants.STATUS_READ
            )
        }
    }

    /**
     * The id argument is matched against messageId; returns the number of rows changed.
     */
    fun updateStatus(id: String, status: String): Int {
        return baseDB!!.messageDAO().updateStatus(id, status)
    }

    fun updateFilePath(id: String, filePath: String) {
        baseDB!!.messageDAO().updateFilePath(id, filePath)
    }

    fun updateFileName(id: String, fileName: String): Int {
        return baseDB!!.messageDAO().updateFileName(id, fileName)
    }

    /**
     * Returns how many rows were deleted; ids that match no row are skipped.
     */
    fun deleteChatMessages(ids: Array<Long?>): Int =  baseDB!!.messageDAO().deleteChatMessage(ids)
}
