/*
 * Room access for three tables: favorites, history and chat. Each read returns a Flow that Room
 * reruns and emits again when its table changes. Writes are suspend functions.
 */
package com.ellaren.translatorapp.interfaces

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ellaren.translatorapp.datamodel.ChatModel
import com.ellaren.translatorapp.datamodel.FavoriteModel
import com.ellaren.translatorapp.datamodel.HistoryModel
import kotlinx.coroutines.flow.Flow

/**
 * Lists come oldest first.
 */
@Dao
interface DatabaseDao {

    // Favorite
    @Query("SELECT * FROM favorite_table ORDER BY idFavModel ASC")
    fun getAllFav(): Flow<List<FavoriteModel>>

    /**
     * A row whose primary key already exists is replaced rather than rejected.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFav(favoriteModel: FavoriteModel)

    /**
     * An id with no matching row deletes nothing and throws nothing.
     */
    @Query("DELETE FROM favorite_table WHERE idFavModel = :id")
    suspend fun deleteFav(id: Int)

    @Query("DELETE FROM favorite_table")
    suspend fun deleteAllFav()


    // History
    @Query("SELECT * FROM history_table ORDER BY idHistoryModel ASC")
    fun getAllHistory(): Flow<List<HistoryModel>>

    /**
     * As with favorites, an existing key is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(historyModel: HistoryModel)

    /**
     * A missing id deletes nothing.
     */
    @Query("DELETE FROM history_table WHERE idHistoryModel = :id")
    suspend fun deleteHistory(id: Int)

    @Query("DELETE FROM history_table")
    suspend fun deleteAllHistory()


    // Chat
    @Query("SELECT * FROM chat_table ORDER BY idChatModel ASC")
    fun getAllChat(): Flow<List<ChatModel>>

    /**
     * An existing key is replaced. Chat rows have no single-row delete; only the whole table can
     * be cleared.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChat(chatModel: ChatModel)

    @Query("DELETE FROM chat_table")
    suspend fun deleteAllChat()
}
