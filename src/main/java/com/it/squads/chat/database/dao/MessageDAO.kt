package com.it.squads.chat.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.it.squads.chat.database.entity.MessageDB
import io.reactivex.Flowable
import io.reactivex.Maybe

@Dao
interface MessageDAO {

    /**
     * With IGNORE, a conflicting row is left unchanged and the returned row id is -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun addEntrySingle(message: MessageDB): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun addAllMessage(message: List<MessageDB>): List<Long>

    /**
     * SQLite reads "LIMIT a, b" as offset a, count b; offset 20, limit 10 returns rows 21 to 30,
     * newest first.
     */
    @Query("SELECT * FROM chat WHERE (fromId=:friendId OR toId=:friendId) ORDER BY timeStamp DESC LIMIT :offset, :limit")
    fun getSingleUserChat(friendId: String, offset: Int, limit: Int): List<MessageDB>

    @Query("SELECT * FROM chat WHERE toId=:groupId ORDER BY timeStamp DESC LIMIT :offset, :limit")
    fun getGroupChat(groupId: String, offset: Int, limit: Int): List<MessageDB>

    /**
     * DESC with LIMIT 1 picks the newest row in either direction; an empty chat completes the
     * Maybe with no value.
     */
    @Query("SELECT * FROM chat where (fromId=:friendId OR toId=:friendId) ORDER BY timeStamp DESC LIMIT 1")
    fun getUserLastMessage(friendId: String): Maybe<MessageDB>

    @Query("SELECT * FROM chat where toId=:groupId ORDER BY timeStamp DESC LIMIT 1")
    fun getGroupLastMessage(groupId: String): Maybe<MessageDB>

    @Query("SELECT COUNT(messageId) FROM chat WHERE fromId=:friendId AND status=:status")
    fun getUserUnreadCount(friendId: String, status: String): Maybe<Int>

    @Query("SELECT COUNT(messageId) FROM chat WHERE toId=:groupId AND status=:status")
    fun getGroupUnreadCount(groupId: String, status: String): Maybe<Int>

    @Query("UPDATE chat set status=:newStatus WHERE fromId=:friendId AND status=:status")
    fun updateReadStatusUser(friendId: String, status: String, newStatus: String)

    @Query("UPDATE chat set status=:newStatus WHERE toId=:friendId AND status=:status")
    fun updateReadStatusGroup(friendId: String, status: String, newStatus: String)

    /**
     * Matches on the id column, while the per-message updates below match on messageId.
     */
    @Query("DELETE FROM chat where id IN (:ids)")
    fun deleteChatMessage(ids: Array<Long?>): Int

    @Query("DELETE FROM chat where (fromId=:userId OR toId=:userId)")
    fun deleteChat(userId: String): Int

    @Query("DELETE FROM chat where uuId=:uuId")
    fun deleteMessage(uuId: String): Int

    @Query("UPDATE chat set status=:status where messageId=:id")
    fun updateStatus(id: String, status: String): Int

    /**
     * The declared return type is nullable, so callers have to check for null before subscribing.
     */
    @Query("SELECT * FROM chat WHERE fromId=:userId ORDER BY timeStamp DESC LIMIT 1")
    fun getLastAddedMessageByUserId(userId: String): Maybe<MessageDB>?

    @Query("SELECT * FROM chat WHERE fromId=:friendId")
    fun getChatTrigger(friendId: String): Flowable<MessageDB>

    @Query("UPDATE chat set progress=:progress, status=:status where messageId=:id")
    fun updateDownloadStatus(id: String, progress: String, status: String): Int

    @Query("UPDATE chat set filePath=:filePath where messageId=:id")
    fun updateFilePath(id: String, filePath: String)

    @Query("UPDATE chat set filename=:fileName where messageId=:id")
    fun updateFileName(id: String, fileName: String): Int

    /**
     * Newest message across all chats, ordered by timeStamp rather than by insertion order.
     */
    @Query("SELECT * FROM chat ORDER BY timeStamp DESC LIMIT 1")
    fun getLastAddedMessage(): Maybe<MessageDB>
}
