/*
 * Drives MainActivity under Robolectric through its first-run language dialog, connectivity
 * dialog, drawer actions, exit dialog and bottom-bar and home navigation, checking what each one
 * shows or starts. Every test builds the activity with start() and then advances the main looper
 * through idle(). Helpers such as network() and handles() change the simulated system before a
 * click. Dialogs are read back as the latest one shown and started activities through the
 * activity's shadow, so each check has to follow the action that produced it.
 */
package com.ellaren.translatorapp

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.core.view.children
import androidx.core.view.drawToBitmap
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.Navigation
import com.ellaren.translatorapp.utils.SharedPreferences
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Robolectric's application for the test; preferences, connectivity and the package manager
     * are all changed through it, so an activity built afterwards sees that state.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Runs main-looper work due within the next 500 ms of simulated time, so posted tasks and
     * short delays after a click or broadcast finish before asserting.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    /**
     * Null when no dialog has been shown yet; the cast expects the latest dialog to be an
     * AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun start(chosen: Boolean = true): ActivityController<MainActivity> {
        // With chosen true the dialog flag is cleared before the activity is built, so no language
        // dialog is expected. start(chosen = false) leaves preferences untouched, which the first
        // test needs in order to see the dialog.
        if (chosen) SharedPreferences(app).setDialogFlag(false)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    /**
     * Lets a test click any view of the activity by id and then lets the looper settle.
     */
    private fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Replaces the active network's capabilities with only the given transports and announces the
     * change with the legacy connectivity broadcast. With no arguments the network has no
     * transport at all, and the tests expect the internet dialog to appear.
     */
    private fun network(vararg transports: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(caps).addTransportType(it) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        idle()
    }

    /**
     * Registers a placeholder activity in another package that accepts this action with this data
     * scheme. An intent the app checks or starts then finds a handler.
     */
    private fun handles(action: String, scheme: String) {
        val pm = shadowOf(app.packageManager)
        val cn = ComponentName("other.app", "other.app.A")
        pm.addActivityIfNotPresent(cn)
        pm.addIntentFilterForActivity(cn, IntentFilter(action).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme)
        })
    }

    @Test
    fun languageDialogRefusesBadEntriesThenSavesAndDoesNotReturn() {
        start(chosen = false)
        val d = dialog()!!
        val first = d.findViewById<AutoCompleteTextView>(R.id.firstSelect)!!
        val second = d.findViewById<AutoCompleteTextView>(R.id.secondSelect)!!
        val done = d.findViewById<View>(R.id.doneSelect)!!
        // Collects every adapter entry, so the check holds whatever order the list uses.
        assertTrue((0 until first.adapter.count).map { first.adapter.getItem(it) }.containsAll(listOf("English", "Spanish")))
        // Done with both fields empty is refused with a toast naming the first field.
        done.performClick()
        assertEquals("Select Translate From", ShadowToast.getTextOfLatestToast())
        // A misspelt name that is not in the list is rejected even though the second field is
        // valid, and the dialog stays up.
        first.setText("Englsh")
        second.setText("Spanish")
        done.performClick()
        assertEquals("Select First Language From List", ShadowToast.getTextOfLatestToast())
        assertTrue(d.isShowing)
        first.setText("English")
        done.performClick()
        idle()
        assertFalse(d.isShowing)
        val prefs = SharedPreferences(app)
        assertEquals("English", prefs.getValueString("firstLanguage"))
        assertEquals("Spanish", prefs.getValueString("secondLanguage"))
        // A second activity built after saving must not show the dialog again, so the latest
        // dialog is still the one dismissed above.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        assertTrue(dialog() === d)
    }

    @Test
    fun internetDialogFollowsConnectivityAndOkOpensWifiSettings() {
        val main = start().get()
        // No transport: the internet dialog appears.
        network()
        val d = dialog()!!
        assertTrue(d.isShowing)
        // Wi-Fi counts as connected, and the dialog closes by itself.
        network(NetworkCapabilities.TRANSPORT_WIFI)
        assertFalse(d.isShowing)
        // A Bluetooth-only network shows the dialog again, and its OK button dismisses it and
        // opens the Wi-Fi settings screen.
        network(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        dialog()!!.findViewById<View>(R.id.btnOkInternetDialog)!!.performClick()
        idle()
        assertFalse(dialog()!!.isShowing)
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun offlineWhilePausedShowsDialogOnResume() {
        val controller = start()
        // While the activity is paused a connectivity change shows nothing; the dialog only
        // appears once it resumes.
        controller.pause()
        network()
        assertNull(dialog())
        controller.resume()
        idle()
        assertTrue(dialog()!!.isShowing)
    }

    @Test
    fun drawerButtons() {
        val main = start().get()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        val toolbar = main.findViewById<Toolbar>(R.id.toolbarMain)
        // the drawer slides while the screen draws frames
        fun frames() = repeat(20) { main.window.decorView.drawToBitmap(); idle() }
        // Each pass opens the drawer with the toolbar's navigation icon, its first ImageButton
        // child, and closes it with one of the two drawer items.
        for (close in listOf(R.id.backDrawer, R.id.homeDrawer)) {
            toolbar.children.first { it is ImageButton }.performClick()
            frames()
            assertTrue(drawer.isDrawerOpen(GravityCompat.START))
            main.click(close)
            frames()
            assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        }
        val started = shadowOf(main)
        main.click(R.id.feedbackDrawer)
        // Feedback starts nothing while no app takes a mailto send. Once handles() registers one,
        // the started intent carries an empty mailto address.
        assertNull(started.nextStartedActivity)
        handles(Intent.ACTION_SENDTO, "mailto")
        main.click(R.id.feedbackDrawer)
        assertEquals("mailto:", started.nextStartedActivity.dataString)
        main.click(R.id.rateUsDrawer)
        // Rate us first targets the store app's market scheme for this package.
        assertEquals("market://details?id=${app.packageName}", started.nextStartedActivity.dataString)
        main.click(R.id.shareDrawer)
        val chooser = started.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Share arrives wrapped in a chooser; the text being shared is inside its EXTRA_INTENT.
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Download now"))
        main.click(R.id.privacyDrawer)
        // Privacy opens a dialog whose WebView is expected to have loaded the policy page.
        val web = dialog()!!.findViewById<WebView>(R.id.webViewPrivacy)!!
        assertEquals("https://privacy.example/", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun rateUsFallsBackToWebWhenNoAppTakesMarket() {
        val main = start().get()
        // With checkActivities(true), starting an intent that nothing resolves throws. The market
        // intent therefore fails, and the app falls back to the web store address, which handles()
        // makes resolvable for https.
        shadowOf(app).checkActivities(true)
        handles(Intent.ACTION_VIEW, "https")
        main.click(R.id.rateUsDrawer)
        assertEquals("https://play.google.com/store/apps/details?id=${app.packageName}",
            shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun backOnHomeAsksToExit() {
        val main = start().get()
        main.onBackPressed()
        idle()
        // No dismisses the exit dialog and leaves the activity running; Yes then finishes it.
        dialog()!!.findViewById<View>(R.id.btnNoExitDialog)!!.performClick()
        assertFalse(dialog()!!.isShowing)
        assertFalse(main.isFinishing)
        main.onBackPressed()
        idle()
        dialog()!!.findViewById<View>(R.id.btnYesExitDialog)!!.performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun bottomBarAndHomeButtonsReachScreensWithTheirToolbar() {
        // Both languages are stored so the translation screens reached below open with a pair.
        SharedPreferences(app).apply { setValueString("firstLanguage", "English"); setValueString("secondLanguage", "Spanish") }
        val main = start().get()
        val nav = Navigation.findNavController(main, R.id.navHostFragment)
        val title = main.findViewById<TextView>(R.id.titleToolbar)
        val clear = main.findViewById<View>(R.id.clearToolbar)
        val pair = main.findViewById<View>(R.id.layout2Toolbar)
        val toolbar = main.findViewById<Toolbar>(R.id.toolbarMain)
        // Startup is expected to put an AdView into the ad container.
        assertTrue(main.findViewById<android.view.ViewGroup>(R.id.adViewContainer).getChildAt(0) is AdView)
        // Checks the destination and the toolbar state that goes with it. Title text is compared
        // only when the title is visible, and null stands for a hidden title.
        fun shows(dest: Int, text: String?, clearShown: Boolean, pairShown: Boolean, bg: Int) {
            assertEquals(dest, nav.currentDestination!!.id)
            assertEquals(text, if (title.visibility == View.VISIBLE) title.text.toString() else null)
            assertEquals(clearShown, clear.visibility == View.VISIBLE)
            assertEquals(pairShown, pair.visibility == View.VISIBLE)
            assertEquals(main.getColor(bg), (toolbar.background as ColorDrawable).color)
        }
        main.click(R.id.favoriteFragment)
        shows(R.id.favoriteFragment, "Favorites", true, false, R.color.white)
        main.click(R.id.historyFragment)
        shows(R.id.historyFragment, "History", true, false, R.color.white)
        main.click(R.id.languageFragment)
        shows(R.id.languageFragment, "Languages", false, false, R.color.white)
        main.click(R.id.homeFragment)
        shows(R.id.homeFragment, null, false, false, R.color.white)
        // The text and voice screens show the language pair on a blue toolbar. Back returns home
        // before the next button is tried.
        for ((button, dest, text) in listOf(
            Triple(R.id.btnTranslateText, R.id.translateTextFragment, "Text"),
            Triple(R.id.btnTranslateVoice, R.id.translateVoiceFragment, "Voice"),
        )) {
            main.click(button)
            shows(dest, text, false, true, R.color.blue)
            main.onBackPressed()
            idle()
        }
        main.click(R.id.btnChat)
        shows(R.id.translateChatFragment, "Chat", true, false, R.color.white)
    }
}
