/*
 * Room row in chat_table storing a text with its language and source string; id 0 lets Room assign
 * the key.
 */
package com.ellaren.translatorapp.datamodel

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chat_table")
data class ChatModel(
    @PrimaryKey(autoGenerate = true)
    val idChatModel: Int,
    val textChatModel: String,
    val langChatModel:String,
    val sourceChatModel: String
)
