package com.ellaren.translatorapp.datamodel

/**
 * Same shape as FavoriteModel; equality compares id, both texts and languages.
 */
data class HistoryModel(
    val idHistoryModel: Int,
    val sourceTxtHistoryModel:String,
    val resultTxtHistoryModel: String,
    val fromLangHistoryModel: String,
    val toLangHistoryModel: String
)
