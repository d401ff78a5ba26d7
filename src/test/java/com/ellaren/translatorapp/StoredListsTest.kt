/*
 * Tests the favourites, history and chat lists that MainActivity shows from the app's database.
 * Rows are inserted through a TranslatorAppViewModel on the app's repository. MainActivity is then
 * opened with English and Spanish saved. Each list is polled with waitFor(), because database
 * results arrive only after real time passes. checkList() runs the same share, copy, delete and
 * clear steps on favourites and on history, while the chat test also checks which side each row
 * sits on.
 */
package com.ellaren.translatorapp

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.ellaren.translatorapp.datamodel.ChatModel
import com.ellaren.translatorapp.datamodel.FavoriteModel
import com.ellaren.translatorapp.datamodel.HistoryModel
import com.ellaren.translatorapp.utils.SharedPreferences
import com.ellaren.translatorapp.viewmodels.TranslatorAppViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StoredListsTest {

    private val app = RuntimeEnvironment.getApplication() as TranslatorApp
    /**
     * Built on the same repository the activity uses, so rows it inserts appear in the activity's
     * lists.
     */
    private val vm = TranslatorAppViewModel(app.repositoryAppScope)
    private lateinit var activity: MainActivity

    /** The database singleton outlives each test's application here, so rows other tests stored are removed first. */
    @Before
    fun emptyTables() = runBlocking {
        app.repositoryAppScope.run { deleteAllFavRepo(); deleteAllHistoryRepo(); deleteAllChatRepo() }
    }

    /**
     * Runs only the tasks already due on the main looper, without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Loops for up to 20 s of real time, draining the looper on each pass, and fails naming what
     * was awaited.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            idle()
            if (cond()) return
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    private fun start() {
        SharedPreferences(app).apply {
            setDialogFlag(false); setValueString("firstLanguage", "English"); setValueString("secondLanguage", "Spanish")
        }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    private fun list(id: Int) = activity.findViewById<RecyclerView>(id)
    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
    private fun click(v: View) { v.performClick(); idle() }
    private fun nav() = Navigation.findNavController(activity, R.id.navHostFragment)

    /** Another screen is opened over this one and closed, so this one's kept view is shown again. */
    private fun awayAndBack() = nav().run { navigate(R.id.languageFragment); idle(); popBackStack(); idle() }

    /** Taps the toolbar's clear, then the dialog's No or Yes button. */
    private fun clear(yes: Boolean) {
        val clearButton = activity.findViewById<View>(R.id.clearToolbar)
        assertEquals(View.VISIBLE, clearButton.visibility)
        click(clearButton)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        click(dialog.findViewById(if (yes) R.id.btnYesDownDialog else R.id.btnNoDownDialog))
        assertTrue(!dialog.isShowing)
    }

    /** Favourites and history: two stored rows listed; share, copy, delete on the first; clear No keeps, Yes empties. */
    private fun checkList(dest: Int, listId: Int, resultId: Int, shareId: Int, copyId: Int, deleteId: Int) {
        start()
        // The destination id doubles as the bottom bar's item id.
        click(activity.findViewById<View>(R.id.bottomNavView).findViewById(dest))
        val rv = list(listId)
        waitFor("two rows") { rv.childCount == 2 }
        // Rows are expected in insertion order, hola then adios.
        assertEquals(listOf("hola", "adios"), (0..1).map { text(rv.getChildAt(it), resultId) })
        val first = rv.getChildAt(0)

        click(first.findViewById(shareId))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals("hola", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        click(first.findViewById(copyId))
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("hola", clipboard.primaryClip!!.getItemAt(0).text)

        click(first.findViewById(deleteId))
        waitFor("row deleted") { rv.childCount == 1 }
        assertEquals("adios", text(rv.getChildAt(0), resultId))

        clear(yes = false)
        // No has nothing to wait for, so a short real pause and an idle give any wrong delete time
        // to show before the count is checked.
        Thread.sleep(300); idle()
        assertEquals(1, rv.childCount)
        // Clear is used again after leaving and returning, so the button must still act on the
        // list shown once the screen is back.
        awayAndBack()
        clear(yes = true)
        waitFor("list cleared") { rv.childCount == 0 }
    }

    @Test
    fun favouritesListShareCopyDeleteAndClear() {
        // Two rows with results hola and adios, which checkList expects in that order.
        vm.insertFavVM(FavoriteModel(0, "hello", "hola", "EN", "ES"))
        vm.insertFavVM(FavoriteModel(0, "goodbye", "adios", "EN", "ES"))
        checkList(R.id.favoriteFragment, R.id.recyclerFavorite, R.id.resultTextFav, R.id.shareFav, R.id.copyFav, R.id.deleteFav)
    }

    @Test
    fun historyListShareCopyDeleteAndClear() {
        vm.insertHistoryVM(HistoryModel(0, "hello", "hola", "EN", "ES"))
        vm.insertHistoryVM(HistoryModel(0, "goodbye", "adios", "EN", "ES"))
        checkList(R.id.historyFragment, R.id.recyclerHistory, R.id.resultTxtHistory, R.id.shareHistory, R.id.copyHistory, R.id.deleteHistory)
    }

    @Test
    fun chatRowsListedInOrderBySideAndCleared() {
        // The sender row is expected at the end side and the receiver row at the start.
        vm.insertChatVM(ChatModel(0, "hello", "en", "sender"))
        vm.insertChatVM(ChatModel(0, "hola", "es", "receiver"))
        start()
        nav().navigate(R.id.translateChatFragment); idle()
        val rv = list(R.id.recyclerChat)
        waitFor("two chat rows") { rv.childCount == 2 }
        val rows = (0..1).map { rv.getChildAt(it) as LinearLayout }
        assertEquals(listOf("hello", "hola"), rows.map { text(it, R.id.txtChatRecycler) })
        // Masks to relative horizontal gravity, so START and END compare without other gravity
        // bits.
        assertEquals(listOf(Gravity.END, Gravity.START), rows.map { it.gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK })
        awayAndBack()
        clear(yes = true)
        waitFor("chat cleared") { rv.childCount == 0 }
        // Once the chat screen is gone, back on another screen is not caught by the chat's handler.
        click(activity.findViewById<View>(R.id.bottomNavView).findViewById(R.id.favoriteFragment))
        // Back from favourites lands on home.
        activity.onBackPressed(); idle()
        assertEquals(R.id.homeFragment, nav().currentDestination!!.id)
    }
}
