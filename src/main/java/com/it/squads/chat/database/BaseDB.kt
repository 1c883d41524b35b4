package com.it.squads.chat.database

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.it.squads.chat.database.dao.MessageDAO
import com.it.squads.chat.database.entity.MessageDB

/**
 * Version 2 matches the single 1-to-2 migration below; raising it without adding a migration falls
 * through to the destructive fallback and wipes local chat history.
 */
@Database(entities = [MessageDB::class], version = 2, exportSchema = false)
abstract class BaseDB : RoomDatabase() {

    abstract fun messageDAO(): MessageDAO

    companion object {
        private var instance: BaseDB? = null

        /**
         * Existing rows get 'VKS' in the new column because of the DEFAULT clause.
         */
        private val migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.i(javaClass.name, "@@@@@@@@@@@@@@@ migrate @@@@@@@@@@@@@@@@@@@")
                database.execSQL("ALTER TABLE chat ADD COLUMN vks TEXT DEFAULT 'VKS'")
                Log.i(javaClass.name, "@@@@@@@@@@@@@@@ VKS @@@@@@@@@@@@@@@@@@@")
            }
        }

        /**
         * Keeps messageId, which the per-message updates of MessageDAO match on, equal to the
         * generated id.
         */
        private val callback = object : RoomDatabase.Callback() {
            override fun onCreate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TRIGGER IF NOT EXISTS chat_message_id AFTER INSERT ON chat BEGIN UPDATE chat SET messageId = NEW.id WHERE id = NEW.id; END")
            }
        }

        /**
         * The null check is not synchronized, so two threads entering together can each build a
         * database.
         */
        fun getInstance(context: Context): BaseDB? {
            if (instance == null) {
                // Using the application context keeps the singleton from holding on to an
                // Activity.
                instance = Room.databaseBuilder(
                    context.applicationContext, BaseDB::class.java, "squads.db"
                ).addMigrations(migration).addCallback(callback).fallbackToDestructiveMigration().build()
            }
            return instance
        }
    }
}
