/*
 * Room row in history_table pairing a source text with its result and both languages; inserting
 * with id 0 lets Room assign the key.
 */
package com.ellaren.translatorapp.datamodel

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "history_table")
data class HistoryModel(
    @PrimaryKey(autoGenerate = true)
    val idHistoryModel: Int,
    val sourceTxtHistoryModel:String,
    val resultTxtHistoryModel: String,
    val fromLangHistoryModel: String,
    val toLangHistoryModel: String
)
