/*
 * Drives the text, voice, chat and languages screens of MainActivity through ML Kit translation,
 * speech recognition and text to speech under Robolectric. Before each test, downloaded models are
 * removed and English to Spanish is saved, so the first translation always asks to download a
 * model and the test answers that dialog. Speech recognition is played by answering the recogniser
 * intent with a result list. Text to speech is played by registering an engine and firing its init
 * listener by hand through ttsReady(). Stored history, favourites and chat are read back through
 * the repository with ids zeroed, so whole model objects can be compared.
 */
package com.ellaren.translatorapp

import android.app.Activity.RESULT_OK
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.Settings
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ellaren.translatorapp.adapters.ChatAdapter
import com.ellaren.translatorapp.datamodel.ChatModel
import com.ellaren.translatorapp.datamodel.FavoriteModel
import com.ellaren.translatorapp.datamodel.HistoryModel
import com.ellaren.translatorapp.utils.SharedPreferences
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Locale

/** Text, voice, chat and downloaded-languages screens, each reached from home with English -> Spanish saved. */
@RunWith(RobolectricTestRunner::class)
class TranslationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val models = RemoteModelManager.getInstance()
    private lateinit var main: ActivityController<MainActivity>
    private val repo get() = (app as TranslatorApp).repositoryAppScope

    @Before
    fun start() {
        // A phone reports a spinner's new selection after layout; Robolectric's shadow does at once unless told.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        // The model records live in the process: every test starts with none on the device.
        models.getDownloadedModels(TranslateRemoteModel::class.java).result.forEach { models.deleteDownloadedModel(it) }
        SharedPreferences(app).run {
            setDialogFlag(false); setValueString("firstLanguage", "English"); setValueString("secondLanguage", "Spanish")
        }
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    /**
     * Clears the property so later tests in the same process are not affected.
     */
    @After
    fun end() { System.clearProperty("robolectric.useRealSpinnerSelection") }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
    /**
     * Polls for about 20 s of real time, advancing the looper 50 ms a round, since translation and
     * database work complete off the main thread.
     */
    private fun waitFor(what: () -> Boolean) {
        repeat(400) { if (what()) return; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
        assertTrue("timed out", what())
    }
    /**
     * Generic on the view type, so callers name the type they need.
     */
    private fun <T : View> v(id: Int): T = main.get().findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun click(id: Int, root: View = main.get().window.decorView) { root.findViewById<View>(id).performClick(); idle() }
    private fun dialog(button: Int) = click(button, ShadowDialog.getLatestDialog().window!!.decorView)
    private fun type(id: Int, s: String) = v<EditText>(id).setText(s)
    /**
     * Selects the adapter position of the name, then idles so the deferred selection callback
     * runs.
     */
    private fun select(id: Int, name: String) = v<Spinner>(id).run {
        @Suppress("UNCHECKED_CAST") setSelection((adapter as android.widget.ArrayAdapter<String>).getPosition(name)); idle()
    }
    private fun selected(vararg ids: Int) = ids.map { v<Spinner>(it).selectedItem.toString() }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun shared() = shadowOf(main.get()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
    private fun copied() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
    /**
     * Ids are set to 0 so rows compare equal to expected models whatever id they were stored with.
     */
    private fun history() = runBlocking { repo.getAllHistoryRepo.first() }.map { it.copy(idHistoryModel = 0) }
    private fun favs() = runBlocking { repo.getAllFavRepo.first() }.map { it.copy(idFavModel = 0) }
    private fun chat() = runBlocking { repo.getAllChatRepo.first() }.map { it.copy(idChatModel = 0) }
    private fun recognise(said: String, language: String) {
        val asked = shadowOf(main.get()).nextStartedActivityForResult.intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.action)
        assertEquals(language, asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // The recogniser returns a ranked list; the asserts below expect only the first candidate
        // to be used.
        shadowOf(main.get()).receiveResult(asked, RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(said, "x")))
        idle()
    }
    /** The phone's TTS: Google's engine is the default one and speaks Spanish only. */
    private fun googleTts() {
        // The service needs the TTS intent filter to be found as an engine, and tts_default_synth
        // names the default engine's package.
        val engine = ComponentName("com.google.android.tts", "com.google.android.tts.Service")
        shadowOf(app.packageManager).addServiceIfNotPresent(engine)
        shadowOf(app.packageManager).addIntentFilterForService(engine, IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        Settings.Secure.putString(app.contentResolver, "tts_default_synth", engine.packageName)
        ShadowTextToSpeech.addLanguageAvailability(Locale("es"))
    }
    /** Robolectric's engine never starts by itself: report it started. */
    private fun ttsReady() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).apply {
        // Calls the latest engine's init listener with SUCCESS, so the app speaks what it queued.
        onInitListener.onInit(TextToSpeech.SUCCESS); idle()
    }

    @Test
    fun textScreenAsksForModelsTranslatesAndActsOnResult() {
        click(R.id.btnTranslateText)
        // Opening the screen copies the saved pair into both spinners.
        assertEquals(listOf("English", "Spanish"), selected(R.id.sourceSpinner, R.id.resultSpinner))
        click(R.id.btnTranslateText)
        // Translate with an empty source only toasts.
        assertEquals("No Text To Translate", toast())
        type(R.id.sourceText, "the house is big")
        click(R.id.btnTranslateText)
        // Declining the download leaves no result and the loading view hidden.
        dialog(R.id.btnNoDownDialog)
        assertEquals(View.GONE, v<View>(R.id.loadingText).visibility)
        assertEquals("", text(R.id.resultText))
        click(R.id.btnTranslateText)
        dialog(R.id.btnYesDownDialog)
        waitFor { text(R.id.resultText) == "La casa es grande" }
        // Each translation is stored in history with upper-case language codes.
        waitFor { HistoryModel(0, "the house is big", "La casa es grande", "EN", "ES") in history() }
        click(R.id.shareText)
        assertEquals("La casa es grande", shared())
        click(R.id.copyText)
        assertEquals("La casa es grande", copied())
        click(R.id.favText)
        waitFor { FavoriteModel(0, "the house is big", "La casa es grande", "EN", "ES") in favs() }
        click(R.id.reverseToolbar)
        // Reverse in the toolbar swaps both spinners.
        assertEquals(listOf("Spanish", "English"), selected(R.id.sourceSpinner, R.id.resultSpinner))
    }

    @Test
    fun detectSelectsTheIdentifiedLanguageOrSaysItCannot() {
        click(R.id.btnTranslateText)
        select(R.id.sourceSpinner, "Detect Language")
        // With detection chosen, the button reads Detect.
        assertEquals("Detect", text(R.id.btnTranslateText))
        type(R.id.sourceText, "1234 5678")
        click(R.id.btnTranslateText)
        waitFor { text(R.id.resultText) == "Language not detectable" }
        assertEquals("Can't identify language", toast())
        click(R.id.favText)
        // Digits cannot be identified, and the favourite is stored with DT as its source code.
        waitFor { FavoriteModel(0, "1234 5678", "Language not detectable", "DT", "ES") in favs() }
        type(R.id.sourceText, "Mañana por la mañana quiero comprar un billete de tren para ir a Madrid con mi hermana.")
        click(R.id.btnTranslateText)
        // A long Spanish sentence is identified and selected, after which the button reads
        // Translate again.
        waitFor { selected(R.id.sourceSpinner) == listOf("Spanish") }
        assertEquals("Translate", text(R.id.btnTranslateText))
    }

    @Test
    fun unsupportedPairAndClosedTranslatorAreReported() {
        click(R.id.btnTranslateText)
        select(R.id.resultSpinner, "French")
        type(R.id.sourceText, "hello")
        click(R.id.btnTranslateText)
        dialog(R.id.btnYesDownDialog)
        // English to French is reported as unavailable, and the loading view is hidden again.
        waitFor { toast() == "Translation from en to fr is not available" }
        assertEquals(View.GONE, v<View>(R.id.loadingText).visibility)
        // Spanish is not downloaded yet; the screen goes away while the download is under way.
        select(R.id.resultSpinner, "Spanish")
        click(R.id.btnTranslateText)
        // Clicked without idling, so the activity is destroyed while the download is still
        // running.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnYesDownDialog).performClick()
        main.pause().stop().destroy()
        idle()
        assertEquals("Translator is closed. Restart App", toast())
        // No history row is stored for the abandoned translation.
        assertFalse(history().any { it.sourceTxtHistoryModel == "hello" })
    }

    @Test
    fun voiceScreenRecognisesTranslatesSpeaksAndActsOnResult() {
        googleTts()
        click(R.id.btnTranslateVoice)
        // With checkActivities true, the recogniser intent cannot resolve and the app toasts; with
        // it false, the intent is recorded instead.
        shadowOf(app).checkActivities(true)
        click(R.id.btnMicVoice)
        assertEquals("Your device does not support Speech to Text", toast())
        shadowOf(app).checkActivities(false)
        click(R.id.btnMicVoice)
        // The recogniser is asked for English, the source language.
        recognise("good morning", "en")
        assertEquals("good morning", text(R.id.inputVoice))
        click(R.id.btnTranslateVoice)
        dialog(R.id.btnYesDownDialog)
        waitFor { text(R.id.resultVoice) == "buenos días" }
        click(R.id.btnSpeakerVoice)
        // Kept so the test can check that pressing the speaker again shuts it down.
        val firstEngine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        assertEquals("buenos días", ttsReady().lastSpokenText)
        click(R.id.shareVoice)
        assertEquals("buenos días", shared())
        click(R.id.copyVoice)
        assertEquals("buenos días", copied())
        click(R.id.favVoice)
        waitFor { FavoriteModel(0, "good morning", "buenos días", "EN", "ES") in favs() }
        click(R.id.reverseToolbar)
        assertEquals(listOf("Spanish", "English"), selected(R.id.sourceSpinnerVoice, R.id.resultSpinnerVoice))
        // English is not spoken by this phone's engine.
        click(R.id.btnSpeakerVoice)
        // Pressing the speaker again shuts the previous engine and creates a new one. Its init
        // then leads to the engine dialog, because only Spanish is available.
        assertTrue(shadowOf(firstEngine).isShutdown)
        ttsReady()
        val engineDialog = ShadowDialog.getLatestDialog()
        assertTrue(engineDialog.isShowing)
        assertTrue(engineDialog.findViewById<TextView>(R.id.txtMsgEngineDialog).text.contains("does not support the selected language"))
        main.pause().stop().destroy()
        // Destroying the activity shuts down the last engine.
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown)
    }

    @Test
    fun chatTranslatesTypedAndSpokenTextIntoBothRows() {
        googleTts()
        click(R.id.btnChat)
        type(R.id.inputTextChat, "good morning")
        // The keyboard's Done action sends the message.
        v<EditText>(R.id.inputTextChat).onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        dialog(R.id.btnYesDownDialog)
        // Typed text is stored as a sender row and its translation as a receiver row.
        waitFor { chat().containsAll(listOf(ChatModel(0, "good morning", "en", "sender"), ChatModel(0, "buenos días", "es", "receiver"))) }
        click(R.id.resultMicChat)
        // The receiver mic recognises Spanish, and its English translation goes in as a sender
        // row.
        recognise("la casa es grande", "es")
        waitFor { chat().containsAll(listOf(ChatModel(0, "la casa es grande", "es", "receiver"), ChatModel(0, "The house is big", "en", "sender"))) }
        val list = v<RecyclerView>(R.id.recyclerChat)
        lateinit var row: View
        // Scrolls until the translation's row is laid out, since RecyclerView only creates views
        // for visible positions.
        waitFor {
            val at = (list.adapter as ChatAdapter).currentList.indexOfFirst { it.textChatModel == "buenos días" }
            list.scrollToPosition(at); idle()
            list.layoutManager!!.findViewByPosition(at)?.also { row = it } != null
        }
        click(R.id.shareChatRecycler, row)
        assertEquals("buenos días", shared())
        click(R.id.copyChatRecycler, row)
        assertEquals("buenos días", copied())
        // Each row's holder owns an engine. Tapping voice shuts it and creates a new one, and a
        // second tap shuts that one too.
        val boundEngine = (list.getChildViewHolder(row) as ChatAdapter.AdapterViewHolder).tts
        click(R.id.voiceChatRecycler, row)
        assertTrue(shadowOf(boundEngine).isShutdown)
        val tappedEngine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        assertEquals("buenos días", ttsReady().lastSpokenText)
        click(R.id.voiceChatRecycler, row)
        assertTrue(shadowOf(tappedEngine).isShutdown)
        click(R.id.reverseChat)
        assertEquals(listOf("Spanish", "English"), selected(R.id.sourceSpinnerChat, R.id.resultSpinnerChat))
        // Setting the source to English makes both sides English, so sending is refused.
        select(R.id.sourceSpinnerChat, "English")
        type(R.id.inputTextChat, "hello")
        v<EditText>(R.id.inputTextChat).onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        assertEquals("Same Translation Language", toast())
        click(R.id.clearToolbar)
        dialog(R.id.btnYesDownDialog)
        waitFor { chat().isEmpty() && list.adapter!!.itemCount == 0 }
    }

    @Test
    fun languagesScreenListsDownloadedModelsAndDeletesOne() {
        // Downloads the en-es pair; the list is expected to show English and Spanish rows.
        Translation.getClient(TranslatorOptions.Builder().setSourceLanguage("en").setTargetLanguage("es").build())
            .downloadModelIfNeeded()
        click(R.id.languageFragment)
        val list = v<RecyclerView>(R.id.recyclerLanguage)
        waitFor { list.childCount == 2 }
        val rows = (0..1).map { list.getChildAt(it) }
        assertEquals(setOf("English", "Spanish"), rows.map { it.findViewById<TextView>(R.id.nameLang).text.toString() }.toSet())
        // Deleting English leaves only the es model on the device.
        click(R.id.deleteLang, rows.first { it.findViewById<TextView>(R.id.nameLang).text == "English" })
        waitFor { list.adapter!!.itemCount == 1 }
        assertEquals("Deleted", toast())
        assertEquals(setOf("es"), models.getDownloadedModels(TranslateRemoteModel::class.java).result.map { it.language }.toSet())
    }
}
