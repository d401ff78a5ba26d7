/*
 * Passes every call unchanged to DatabaseDao, adding no caching, threading or checks of its own.
 * The three Flow properties are taken once, when the repository is built. Because Room flows are
 * cold, each collector runs its own query and receives later changes.
 */
package com.ellaren.translatorapp.repository

import com.ellaren.translatorapp.datamodel.ChatModel
import com.ellaren.translatorapp.datamodel.FavoriteModel
import com.ellaren.translatorapp.datamodel.HistoryModel
import com.ellaren.translatorapp.interfaces.DatabaseDao
import kotlinx.coroutines.flow.Flow

class AppRepository(private val databaseDao: DatabaseDao) {

    // Favorite
    val getAllFavRepo: Flow<List<FavoriteModel>> = databaseDao.getAllFav()

    /**
     * Same replace-on-duplicate-key behaviour as insertFav.
     */
    suspend fun insertFavRepo(favoriteModel: FavoriteModel) = databaseDao.insertFav(favoriteModel)

    suspend fun deleteFavRepo(deleteId: Int) = databaseDao.deleteFav(deleteId)

    suspend fun deleteAllFavRepo() = databaseDao.deleteAllFav()


    // History
    val getAllHistoryRepo: Flow<List<HistoryModel>> = databaseDao.getAllHistory()

    /**
     * Same replace-on-duplicate-key behaviour as insertHistory.
     */
    suspend fun insertHistoryRepo(historyModel: HistoryModel) = databaseDao.insertHistory(historyModel)

    suspend fun deleteHistoryRepo(deleteId: Int) = databaseDao.deleteHistory(deleteId)

    suspend fun deleteAllHistoryRepo() = databaseDao.deleteAllHistory()


    // Chat
    val getAllChatRepo: Flow<List<ChatModel>> = databaseDao.getAllChat()

    suspend fun insertChatRepo(chatModel: ChatModel) = databaseDao.insertChat(chatModel)

    suspend fun deleteAllChatRepo() = databaseDao.deleteAllChat()
}
