/*
 * Holds one database and one repository per app process, each built lazily on first access of
 * repositoryAppScope.
 */
package com.ellaren.translatorapp

import android.app.Application
import com.ellaren.translatorapp.databse.AppRoomDatabase
import com.ellaren.translatorapp.repository.AppRepository

class TranslatorApp : Application() {

    private val databaseAppScope by lazy { AppRoomDatabase.getDatabase(this) }
    val repositoryAppScope by lazy { AppRepository(databaseAppScope.databaseDao()) }
}
