/*
 * Lets ViewModelProvider build TranslatorAppViewModel with a constructor argument by handing it
 * the stored AppRepository.
 */
package com.ellaren.translatorapp.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ellaren.translatorapp.repository.AppRepository

class TranslatorAppViewModelFactory(private val appRepository: AppRepository): ViewModelProvider.Factory {
    override fun <T: ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(TranslatorAppViewModel::class.java)){
            // The cast holds because the check above accepts only TranslatorAppViewModel or its
            // supertypes, and any other class throws.
            @Suppress("UNCHECKED_CAST")
            return TranslatorAppViewModel(appRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
