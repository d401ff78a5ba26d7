package com.ellaren.translatorapp.datamodel

/**
 * Data class, so equality and copy cover all four fields.
 */
data class ChatModel(
    val idChatModel: Int,
    val textChatModel: String,
    val langChatModel:String,
    val sourceChatModel: String
)
