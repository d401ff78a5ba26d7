/*
 * Declares one callback, showDialogEngine, which receives a message string.
 */
package com.ellaren.translatorapp.interfaces

interface SpeakChatFragmentListener {
    fun showDialogEngine(msg: String)
}
