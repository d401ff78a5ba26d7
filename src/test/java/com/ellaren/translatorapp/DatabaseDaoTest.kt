/*
 * Checks the delete queries of DatabaseDao against an in-memory Room database. JUnit makes a new
 * instance for each test, so each test gets a fresh empty database, which close shuts afterwards.
 * fill puts "a" then "b" into every table. The tests expect two rows per table, so each insert
 * with id 0 must receive its own id.
 */
package com.ellaren.translatorapp

import androidx.room.Room
import com.ellaren.translatorapp.databse.AppRoomDatabase
import com.ellaren.translatorapp.datamodel.ChatModel
import com.ellaren.translatorapp.datamodel.FavoriteModel
import com.ellaren.translatorapp.datamodel.HistoryModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseDaoTest {

    /**
     * Main-thread queries are allowed because runBlocking runs the DAO calls on the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppRoomDatabase::class.java)
        .allowMainThreadQueries().build()
    private val dao = db.databaseDao()

    private fun fill() = runBlocking {
        for (t in listOf("a", "b")) {
            dao.insertFav(FavoriteModel(0, t, t.uppercase(), "EN", "ES"))
            dao.insertHistory(HistoryModel(0, t, t.uppercase(), "EN", "ES"))
            dao.insertChat(ChatModel(0, t, "en", "sender"))
        }
    }

    /**
     * first() takes the list current at the call and stops collecting, so each helper reads a
     * single snapshot.
     */
    private fun favs() = runBlocking { dao.getAllFav().first().map { it.sourceTxtFavModel } }
    private fun history() = runBlocking { dao.getAllHistory().first().map { it.sourceTxtHistoryModel } }
    private fun chat() = runBlocking { dao.getAllChat().first().map { it.textChatModel } }

    @After
    fun close() = db.close()

    @Test
    fun deleteByIdRemovesOnlyThatRow() = runBlocking {
        fill()
        // Lists come oldest first, so this removes favorite "a", and the next line removes history
        // "b", each by its own id.
        dao.deleteFav(dao.getAllFav().first()[0].idFavModel)
        dao.deleteHistory(dao.getAllHistory().first()[1].idHistoryModel)
        assertEquals(listOf("b"), favs())
        assertEquals(listOf("a"), history())
    }

    @Test
    fun deleteAllEmptiesOnlyItsTable() = runBlocking {
        fill()
        dao.deleteAllFav()
        assertEquals(listOf<String>(), favs())
        assertEquals(listOf("a", "b"), history())
        dao.deleteAllHistory()
        assertEquals(listOf<String>(), history())
        assertEquals(listOf("a", "b"), chat())
        dao.deleteAllChat()
        assertEquals(listOf<String>(), chat())
    }
}
