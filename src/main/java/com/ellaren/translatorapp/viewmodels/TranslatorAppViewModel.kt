/*
 * Gives the UI one access point to favorites, history and chat data held by a single
 * AppRepository. Each list is a repository stream wrapped as LiveData, which collects only while
 * observed. Each write is launched in viewModelScope, so the call returns at once and the work is
 * cancelled if the ViewModel is cleared first. The returned Job lets a caller join or cancel it.
 */
package com.ellaren.translatorapp.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.ellaren.translatorapp.datamodel.ChatModel
import com.ellaren.translatorapp.datamodel.FavoriteModel
import com.ellaren.translatorapp.datamodel.HistoryModel
import com.ellaren.translatorapp.repository.AppRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TranslatorAppViewModel(private val appRepository: AppRepository): ViewModel() {

    // Favorite
    val getAllFavVM = appRepository.getAllFavRepo.asLiveData()

    /**
     * Inserts are not awaited, so an observer of getAllFavVM sees the new row only once the
     * repository stream emits again.
     */
    fun insertFavVM(favoriteModel: FavoriteModel): Job = viewModelScope.launch {
        appRepository.insertFavRepo(favoriteModel)
    }

    /**
     * deleteId is passed through unchanged, and the repository decides which row it matches.
     */
    fun deleteFavVM(deleteId: Int): Job = viewModelScope.launch {
        appRepository.deleteFavRepo(deleteId)
    }

    fun deleteAllFavVM(): Job = viewModelScope.launch {
        appRepository.deleteAllFavRepo()
    }


    // History

    val getAllHistoryVM = appRepository.getAllHistoryRepo.asLiveData()

    fun insertHistoryVM(historyModel: HistoryModel): Job = viewModelScope.launch {
        appRepository.insertHistoryRepo(historyModel)
    }

    fun deleteHistoryVM(deleteId: Int): Job = viewModelScope.launch {
        appRepository.deleteHistoryRepo(deleteId)
    }

    fun deleteAllHistoryVM(): Job = viewModelScope.launch {
        appRepository.deleteAllHistoryRepo()
    }


    // Chat

    val getAllChatVM = appRepository.getAllChatRepo.asLiveData()

    fun insertChatVM(chatModel: ChatModel): Job = viewModelScope.launch {
        appRepository.insertChatRepo(chatModel)
    }

    /**
     * Chat offers no single-row delete, only insert and clear-all.
     */
    fun deleteAllChatVM(): Job = viewModelScope.launch {
        appRepository.deleteAllChatRepo()
    }
}
