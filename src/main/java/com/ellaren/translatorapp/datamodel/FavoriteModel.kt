package com.ellaren.translatorapp.datamodel

/**
 * Pairs source and result text with their from and to languages.
 */
data class FavoriteModel(
    val idFavModel: Int,
    val sourceTxtFavModel:String,
    val resultTxtFavModel: String,
    val fromLangFavModel: String,
    val toLangFavModel: String
)
