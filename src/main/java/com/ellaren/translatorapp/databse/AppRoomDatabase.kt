/*
 * Declares the Room database holding the favorite, history and chat tables at schema version 1,
 * and hands out one shared instance whose DAO reaches all three.
 */
package com.ellaren.translatorapp.databse

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.ellaren.translatorapp.datamodel.ChatModel
import com.ellaren.translatorapp.datamodel.FavoriteModel
import com.ellaren.translatorapp.datamodel.HistoryModel
import com.ellaren.translatorapp.interfaces.DatabaseDao

@Database(entities = [FavoriteModel::class, HistoryModel::class, ChatModel::class], version = 1, exportSchema = false)
abstract class AppRoomDatabase : RoomDatabase() {
    abstract fun databaseDao(): DatabaseDao

    companion object {

        @Volatile
        private var INSTANCE: AppRoomDatabase? = null

        fun getDatabase(context: Context): AppRoomDatabase {
            if (INSTANCE == null) {
                synchronized(this) {
                    // The re-check inside the lock stops a second thread that also saw null
                    // outside from building another database on the same file.
                    INSTANCE = INSTANCE ?: Room.databaseBuilder(
                        context, AppRoomDatabase::class.java,
                        "quote_database"
                    ).build()
                }
            }
            return INSTANCE!!
        }
    }
}
