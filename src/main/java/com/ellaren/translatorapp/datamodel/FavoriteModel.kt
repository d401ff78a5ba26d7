/*
 * Room row in favorite_table pairing a source text with its result and both languages; inserting
 * with id 0 lets Room assign the key.
 */
package com.ellaren.translatorapp.datamodel

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorite_table")
data class FavoriteModel(
    @PrimaryKey(autoGenerate = true)
    val idFavModel: Int,
    val sourceTxtFavModel:String,
    val resultTxtFavModel: String,
    val fromLangFavModel: String,
    val toLangFavModel: String
)
