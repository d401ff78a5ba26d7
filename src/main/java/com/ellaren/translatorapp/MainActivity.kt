/*
 * Provides the app's navigation shell: a toolbar, a bottom navigation bar and a locked side
 * drawer, all driven by one NavController. A destination listener restyles the toolbar and status
 * bar for each screen. The toolbar's reverse and clear buttons are passed on to the fragment
 * currently shown in the nav host, which is found by its position in the fragment managers. A
 * connectivity receiver works with the isPaused and toConfirm flags, which onPause and onResume
 * maintain, to decide when the no-internet dialog is shown, replaced or dismissed. On first run, a
 * stored flag opens a blocking dialog where two languages are picked from the ML Kit list and
 * saved as English display names. Back on the home screen opens an exit confirmation instead of
 * leaving.
 */
package com.ellaren.translatorapp

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.databinding.DataBindingUtil
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.ellaren.translatorapp.databinding.ActivityMainBinding
import com.ellaren.translatorapp.databinding.DialogExitBinding
import com.ellaren.translatorapp.databinding.DialogInternetBinding
import com.ellaren.translatorapp.databinding.DialogPrivacyPolicyBinding
import com.ellaren.translatorapp.databinding.DialogSelectLanguageBinding
import com.ellaren.translatorapp.fragmentScreens.FavoriteFragment
import com.ellaren.translatorapp.fragmentScreens.HistoryFragment
import com.ellaren.translatorapp.fragmentScreens.TranslateChatFragment
import com.ellaren.translatorapp.fragmentScreens.TranslateTextFragment
import com.ellaren.translatorapp.fragmentScreens.TranslateVoiceFragment
import com.ellaren.translatorapp.utils.FireBaseAnalyticsController
import com.ellaren.translatorapp.utils.GlobalAds
import com.ellaren.translatorapp.utils.SharedPreferences
import com.google.android.gms.ads.MobileAds
import com.google.android.material.button.MaterialButton
import com.google.android.material.navigation.NavigationView
import com.google.mlkit.nl.translate.TranslateLanguage
import java.util.Locale

class MainActivity : AppCompatActivity() {
    /**
     * The activity refers to itself here, and this field serves both as a Context and as the
     * Activity that dialogs are built on.
     */
    private var mContext: MainActivity = this
    private lateinit var bindingMainActivity: ActivityMainBinding
    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var navController: NavController

    /**
     * Holds the most recently created no-internet dialog, so the receiver and onResume can dismiss
     * it before building a new one. It is null until the first loss of connection.
     */
    private var internetDialog: AlertDialog? = null
    private var internetBuilder: AlertDialog.Builder? = null
    /**
     * After any no-network broadcast this ends up false, and onResume then shows the dialog again.
     * A network-available broadcast sets it back to true.
     */
    private var toConfirm = true
    /**
     * Set to true in onPause and false in onResume. While it is true, the receiver does not show
     * the dialog and only records the loss through toConfirm.
     */
    private var isPaused = false
    /**
     * Opens Wi-Fi settings. Its result callback is empty, so returning from settings is handled
     * only by onResume and by later broadcasts.
     */
    private lateinit var resultInternetLauncher: ActivityResultLauncher<Intent>
    private lateinit var brReceiver: BroadcastReceiver
    private var filter: IntentFilter? = null

    // Select Language
    private var languagesList = ArrayList<String>()
    /**
     * The language dialog and the privacy dialog share this dialog and the builder below. Each
     * call that shows one of them overwrites both references.
     */
    private lateinit var selectDialog: AlertDialog
    private lateinit var selectBuilder: AlertDialog.Builder

    private lateinit var preferences: SharedPreferences
    private lateinit var firebaseAnalyticsController: FireBaseAnalyticsController

    /**
     * Replaced on every getAvailableLanguages call. Its order matches the names appended to
     * languagesList in the same pass.
     */
    private var languageIds: List<String> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindingMainActivity = ActivityMainBinding.inflate(layoutInflater)
        setContentView(bindingMainActivity.root)
        // The toolbar must become the support action bar before setupActionBarWithNavController
        // runs below, because that call drives the action bar's title and navigation icon.
        setSupportActionBar(bindingMainActivity.appBarMain.contentMain.toolbarMain)

        whiteStatusBarColor()

        firebaseAnalyticsController = FireBaseAnalyticsController(mContext)
        //internet
        brReceiver = MyBroadCastReceiver()
        filter = IntentFilter()

        // This is the only action in the filter, so the receiver runs only on connectivity-change
        // broadcasts.
        filter!!.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        // Registered on the activity in onCreate and unregistered in onDestroy, so broadcasts keep
        // arriving while the activity is paused.
        mContext.registerReceiver(brReceiver, filter)

        // Locked closed blocks swipe gestures. The drawer can still be opened from code, which
        // NavigationUI does in onSupportNavigateUp on a top-level destination.
        bindingMainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        navController = findNavController(R.id.navHostFragment)
        // Built from the graph, so only the graph's start destination counts as top-level. Passing
        // the drawer as the openable layout makes the navigation icon open the drawer there
        // instead of going up.
        appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(bindingMainActivity.drawerLayout).build()


        //navigation
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration)
        NavigationUI.setupWithNavController(
            bindingMainActivity.appBarMain.contentMain.bottomNavView, navController
        )

        // These three views stay hidden until the destination listener sets them for the first
        // screen.
        bindingMainActivity.appBarMain.contentMain.titleToolbar.visibility = View.GONE
        bindingMainActivity.appBarMain.contentMain.layout2Toolbar.visibility = View.GONE
        bindingMainActivity.appBarMain.contentMain.clearToolbar.visibility = View.GONE

        preferences = SharedPreferences(mContext)
        // The flag is cleared only when the language dialog is completed with valid choices. If
        // the app closes before that, the dialog appears again on the next launch.
        if (preferences.getDialogFlag()) {
            showDialogSelect(mContext)
        }


        // The init callback is empty, and the banner load below starts immediately without waiting
        // for initialization to finish.
        MobileAds.initialize(this) {

        }
        val globalAds = GlobalAds(mContext)
        globalAds.loadBannerAds(bindingMainActivity.appBarMain.contentMain.adViewContainer)


        // Every branch sets the status bar, navigation icon, toolbar background, and the
        // visibility of titleToolbar, layout2Toolbar and clearToolbar, so nothing carries over
        // from the previous screen. Destinations not listed keep whatever the last one set.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            when (destination.id) {
                // The white scheme with a visible clear button is used for favorites, history and
                // chat, the three screens clearAll handles.
                R.id.favoriteFragment -> {
                    whiteStatusBarColor()
                    bindingMainActivity.appBarMain.contentMain.toolbarMain.setNavigationIcon(
                        R.drawable.ic_circle_blue
                    )
                    bindingMainActivity.appBarMain.contentMain.toolbarMain.setBackgroundColor(
                        ContextCompat.getColor(
                            this.mContext, R.color.white
                        )
                    )
                    bindingMainActivity.appBarMain.contentMain.titleToolbar.text =
                        resources.getString(R.string.fav)
                    bindingMainActivity.appBarMain.contentMain.titleToolbar.setTextColor(
                        ContextCompat.getColor(
                            this.mContext, R.color.blue
                        )
                    )
                    bindingMainActivity.appBarMain.contentMain.titleToolbar.visibility = View.VISIBLE
                    bindingMainActivity.appBarMain.contentMain.layout2Toolbar.visibility =
                        View.GONE
                    bindingMainActivity.appBarMain.contentMain.clearToolbar.visibility =
                        View.VISIBLE

                }

                R.id.historyFragment -> {
                    whiteStatusBarColor()
                    bindingMainActivity.appBarMain.contentMain.toolbarMain.setNavigationIcon(
                        R.drawable.ic_circle_blue
                    )
                    bindingMainActivity.appBarMain.contentMain.toolbarMain.setBackgroundColor(
                        ContextCompat.getColor(
                            this.mContext, R.color.white
                        )
                    )
                    bindingMainActivity.appBarMain.contentMain.titleToolbar.text =
                        resources.getString(R.string.his)
                    bindingMainActivity.appBarMain.contentMain.titleToolbar.setTextColor(
                        ContextCompat.getColor(
                            this.mContext, R.color.blue
                        )
                    )
                    bindingMainActivity.appBarMain.contentMain.titleToolbar.visibility = View.VISIBLE
                    bindingMainActivity.appBarMain.contentMain.layout2Toolbar.visibility =
                        View.GONE
                    bindingMainActivity.appBarMain.contentMain.clearToolbar.visibility =
                        View.VISIBLE

                }

                // Home is the only screen with the menu icon. As the top-level destination,
                // tapping it opens the drawer through onSupportNavigateUp.
                R.id.homeFragment -> {
                    whiteStatusBarColor()
                    bindingMainActivity.appBarMain.contentMain.toolbarMain.setNavigationIcon(
                        R.drawable.ic_menu
                    )
                    bindingMainActivity.appBarMain.contentMain.toolbarMain.setBackgroundColor(
                        ContextCompat.getColor(
                            this.mContext, R.color.white
                        )
                    )
                    // Empties the action bar title so only the custom views show. The custom title
                    // view is hidden rather than cleared.
                    bindingMainActivity.appBarMain.contentMain.toolbarMain.title = ""
                    bindingMainActivity.appBarMain.contentMain.titleToolbar.visibility = View.GONE
                    bindingMainActivity.appBarMain.contentMain.layout2Toolbar.visibility = View.GONE
                    bindingMainActivity.appBarMain.contentMain.clearToolbar.visibility = View.GONE

                }

                R.id.languageFragment -> {
                    whiteStatusBarColor()
                    bindingMainActivity.appBarMain.contentMain.toolbarMain.setNavigationIcon(
                        R.drawable.ic_circle_blue
                    )
                    bindingMainActivity.appBarMain.contentMain.toolbarMain.setBackgroundColor(
                        ContextCompat.getColor(
                            this.mContext, R.color.white
                        )
                    )
                    bindingMainActivity.appBarMain.contentMain.titleToolbar.text =
                        resources.getString(R.string.lang)
                    bindingMainActivity.appBarMain.contentMain.titleToolbar.setTextColor(
                        ContextCompat.getColor(
                            this.mContext, R.color.blue
                        )
                    )
                    bindingMainActivity.appBarMain.contentMain.titleToolbar.visibility = View.VISIBLE
                    bindingMainActivity.appBarMain.contentMain.layout2Toolbar.visibility =
                        View.GONE
                    bindingMainActivity.appBarMain.contentMain.clearToolbar.visibility = View.GONE

                }

                R.id.liveCameraFragment -> {
                    whiteStatusBarColor()
                    bindingMainActivity.appBarMain.contentMain.toolbarMain.setNavigationIcon(
                        R.drawable.ic_circle_blue
                    )
                    bindingMainActivity.appBarMain.contentMain.toolbarMain.setBackgroundColor(
                        ContextCompat.getColor(
                            this.mContext, R.color.white
                        )
                    )
                    bindingMainActivity.appBarMain.contentMain.titleToolbar.text =
                        resources.getString(R.string.live)
                    bindingMainActivity.appBarMain.contentMain.titleToolbar.setTextColor(
                        ContextCompat.getColor(
                            this.mContext, R.color.blue
                        )
                    )
                    bindingMainActivity.appBarMain.contentMain.titleToolbar.visibility = View.VISIBLE
                    bindingMainActivity.appBarMain.contentMain.layout2Toolbar.visibility =
                        View.GONE
                    bindingMainActivity.appBarMain.contentMain.clearToolbar.visibility = View.GONE

                }

                R.id.translateChatFragment -> {
                    whiteStatusBarColor()
                    bindingMainActivity.appBarMain.contentMain.toolbarMain.setNavigationIcon(
                        R.drawable.ic_circle_blue
                    )
                    bindingMainActivity.appBarMain.contentMain.toolbarMain.setBackgroundColor(
                        ContextCompat.getColor(
                            this.mContext, R.color.white
                        )
                    )
                    bindingMainActivity.appBarMain.contentMain.titleToolbar.text =
                        resources.getString(R.string.chat)
                    bindingMainActivity.appBarMain.contentMain.titleToolbar.setTextColor(
                        ContextCompat.getColor(
                            this.mContext, R.color.blue
                        )
                    )
                    bindingMainActivity.appBarMain.contentMain.titleToolbar.visibility = View.VISIBLE
                    bindingMainActivity.appBarMain.contentMain.layout2Toolbar.visibility =
                        View.GONE
                    bindingMainActivity.appBarMain.contentMain.clearToolbar.visibility =
                        View.VISIBLE

                }

                // OCR, text and voice use the blue scheme: a blue status bar with light icons, a
                // blue toolbar and a white title.
                R.id.translateOcrFragment -> {
                    blueStatusBarColor()
                    bindingMainActivity.appBarMain.contentMain.toolbarMain.setNavigationIcon(
                        R.drawable.ic_back_whitebg
                    )
                    bindingMainActivity.appBarMain.contentMain.toolbarMain.setBackgroundColor(
                        ContextCompat.getColor(
                            this.mContext, R.color.blue
                        )
                    )
                    bindingMainActivity.appBarMain.contentMain.titleToolbar.text =
                        resources.getString(R.string.ocr)
                    bindingMainActivity.appBarMain.contentMain.titleToolbar.setTextColor(
                        ContextCompat.getColor(
                            this.mContext, R.color.white
                        )
                    )
                    bindingMainActivity.appBarMain.contentMain.titleToolbar.visibility = View.VISIBLE
                    bindingMainActivity.appBarMain.contentMain.layout2Toolbar.visibility =
                        View.GONE
                    bindingMainActivity.appBarMain.contentMain.clearToolbar.visibility = View.GONE

                }

                // layout2Toolbar is visible only here and on the voice screen, the two
                // destinations that reverse() acts on.
                R.id.translateTextFragment -> {
                    blueStatusBarColor()
                    bindingMainActivity.appBarMain.contentMain.toolbarMain.setNavigationIcon(
                        R.drawable.ic_back_whitebg
                    )
                    bindingMainActivity.appBarMain.contentMain.toolbarMain.setBackgroundColor(
                        ContextCompat.getColor(
                            this.mContext, R.color.blue
                        )
                    )
                    bindingMainActivity.appBarMain.contentMain.titleToolbar.text =
                        resources.getString(R.string.text)
                    bindingMainActivity.appBarMain.contentMain.titleToolbar.setTextColor(
                        ContextCompat.getColor(
                            this.mContext, R.color.white
                        )
                    )
                    bindingMainActivity.appBarMain.contentMain.titleToolbar.visibility = View.VISIBLE
                    bindingMainActivity.appBarMain.contentMain.layout2Toolbar.visibility =
                        View.VISIBLE
                    bindingMainActivity.appBarMain.contentMain.clearToolbar.visibility = View.GONE

                }


                R.id.translateVoiceFragment -> {
                    blueStatusBarColor()
                    bindingMainActivity.appBarMain.contentMain.toolbarMain.setNavigationIcon(
                        R.drawable.ic_back_whitebg
                    )
                    bindingMainActivity.appBarMain.contentMain.toolbarMain.setBackgroundColor(
                        ContextCompat.getColor(
                            this.mContext, R.color.blue
                        )
                    )
                    bindingMainActivity.appBarMain.contentMain.titleToolbar.text =
                        resources.getString(R.string.voice)
                    bindingMainActivity.appBarMain.contentMain.titleToolbar.setTextColor(
                        ContextCompat.getColor(
                            this.mContext, R.color.white
                        )
                    )
                    bindingMainActivity.appBarMain.contentMain.titleToolbar.visibility = View.VISIBLE
                    bindingMainActivity.appBarMain.contentMain.layout2Toolbar.visibility =
                        View.VISIBLE
                    bindingMainActivity.appBarMain.contentMain.clearToolbar.visibility = View.GONE

                }


            }
        }

        // The click plays the shared button animation, then lets reverse() decide which fragment
        // to call.
        bindingMainActivity.appBarMain.contentMain.reverseToolbar.setOnClickListener {
            bindingMainActivity.appBarMain.contentMain.reverseToolbar.startAnimation(
                AnimationUtils.loadAnimation(
                    mContext, R.anim.btn_effect
                )
            )
            reverse()
        }
        // On screens without a clear handler in clearAll, the tap does nothing. The listener hides
        // this button on those screens anyway.
        bindingMainActivity.appBarMain.contentMain.clearToolbar.setOnClickListener {
            clearAll()
        }

        //setup nav drawer
        val navigationView = bindingMainActivity.drawerLayout.findViewById<NavigationView>(
            R.id.navViewDrawer
        )
        // These views are looked up inside the NavigationView's inflated layout, not through the
        // activity binding.
        val backDrawer = navigationView.findViewById<ImageView>(R.id.backDrawer)
        val homeDrawer = navigationView.findViewById<MaterialButton>(R.id.homeDrawer)
        val feedbackDrawer = navigationView.findViewById<MaterialButton>(R.id.feedbackDrawer)
        val rateUsDrawer = navigationView.findViewById<MaterialButton>(R.id.rateUsDrawer)
        val shareDrawer = navigationView.findViewById<MaterialButton>(R.id.shareDrawer)
        val privacyDrawer = navigationView.findViewById<MaterialButton>(R.id.privacyDrawer)

        backDrawer.setOnClickListener {
            backDrawer.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.btn_effect))
            bindingMainActivity.drawerLayout.close()
        }
        // Only closes the drawer. No navigation happens here.
        homeDrawer.setOnClickListener {
            homeDrawer.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.btn_effect))
            bindingMainActivity.drawerLayout.close()
        }
        feedbackDrawer.setOnClickListener {
            feedbackDrawer.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.btn_effect))
            // ACTION_SENDTO with a mailto URI limits handlers to email apps. If resolveActivity
            // finds none, the tap does nothing and no error is shown.
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.data = Uri.parse("mailto:")
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@translator.example"))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Translator Feedback")
            emailIntent.resolveActivity(packageManager)?.let {
                startActivity(emailIntent)
            }
        }
        rateUsDrawer.setOnClickListener {
            rateUsDrawer.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.btn_effect))
            firebaseAnalyticsController.setFireBaseAnalytics(
                "home", "home", "home_to_rateUs"
            )
            // Tries the store app's market URI first. An ActivityNotFoundException, meaning no app
            // handles it, falls back to the store's https page.
            val uri: Uri = Uri.parse("market://details?id=" + mContext.packageName)
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            try {
                startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + mContext.packageName)
                    )
                )
            }
            // The drawer closes after whichever store intent was started.
            bindingMainActivity.drawerLayout.close()
        }
        shareDrawer.setOnClickListener {
            shareDrawer.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.btn_effect))
            firebaseAnalyticsController.setFireBaseAnalytics(
                "home", "home", "home_to_share"
            )
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(
                Intent.EXTRA_TEXT, "This is my app to send."
            )
            sendIntent.type = "text/plain"
            sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                "Hey buddy, this is the best translator that I have used, Give it a try. Download now : https://play.google.com/store/apps/details?id=" + mContext.packageName
            )
            // Wrapping the intent in a chooser shows the app picker on every share instead of
            // reusing a remembered default.
            startActivity(Intent.createChooser(sendIntent, "Share via"))
            bindingMainActivity.drawerLayout.close()
        }
        privacyDrawer.setOnClickListener {
            privacyDrawer.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.btn_effect))
            firebaseAnalyticsController.setFireBaseAnalytics(
                "home", "home", "home_to_privacy"
            )
            // Shows the privacy dialog on top of the open drawer without closing it.
            showPrivacyDialog(mContext)
        }

        // Activity result launchers must be registered before the activity reaches STARTED, so the
        // registration happens here in onCreate rather than when settings are opened.
        resultInternetLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {

            }
    }


    /**
     * This and resultTextToolbar are public setters for the two text views in the toolbar's
     * language area. Nothing in this class calls them.
     */
    fun sourceTextToolbar(text: String) {
        bindingMainActivity.appBarMain.contentMain.txt1Toolbar.text = text
    }

    fun resultTextToolbar(text: String) {
        bindingMainActivity.appBarMain.contentMain.txt2Toolbar.text = text
    }

    /**
     * Assumes the nav host is the first fragment in the activity's manager and the shown
     * destination is the first child fragment. The cast is chosen to match the current destination
     * id. On any other destination the tap does nothing.
     */
    private fun reverse() {
        //text fragment
        if (navController.currentDestination?.id == R.id.translateTextFragment) {
            val navHostFragment = supportFragmentManager.fragments[0]
            (navHostFragment.childFragmentManager.fragments[0] as TranslateTextFragment).reverseLang()

        } else if (navController.currentDestination?.id == R.id.translateVoiceFragment) {
            val navHostFragment = supportFragmentManager.fragments[0]
            (navHostFragment.childFragmentManager.fragments[0] as TranslateVoiceFragment).reverseLangVoice()
        }

    }

    /**
     * Uses the same index-0 lookup as reverse(). Only the three destinations listed here react,
     * and they are exactly the ones where the listener shows clearToolbar.
     */
    private fun clearAll() {
        when (navController.currentDestination?.id) {
            R.id.favoriteFragment -> {
                val navHostFragment = supportFragmentManager.fragments[0]
                (navHostFragment.childFragmentManager.fragments[0] as FavoriteFragment).dialogClearAll()
            }
            R.id.historyFragment -> {
                val navHostFragment = supportFragmentManager.fragments[0]
                (navHostFragment.childFragmentManager.fragments[0] as HistoryFragment).dialogClearAll()
            }
            R.id.translateChatFragment -> {
                val navHostFragment = supportFragmentManager.fragments[0]
                (navHostFragment.childFragmentManager.fragments[0] as TranslateChatFragment).dialogClearAll()
            }

        }
    }

    /**
     * On API 23 and above it reads the active network's capabilities and reports true only for
     * Wi-Fi, cellular or ethernet transport. A network with only another transport, such as
     * Bluetooth, gives false. It checks the transport, not whether the internet is actually
     * reachable.
     */
    private fun isNetworkStatusAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNetwork =
                connectivityManager.activeNetwork ?: return false
            val networkCapabilities =
                connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
            return when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        } else {
            // Below API 23 the older NetworkInfo type is checked against the same three kinds. No
            // active network returns false.
            val activeNetworkInfo = connectivityManager.activeNetworkInfo ?: return false
            return when (activeNetworkInfo.type) {
                ConnectivityManager.TYPE_WIFI -> true
                ConnectivityManager.TYPE_MOBILE -> true
                ConnectivityManager.TYPE_ETHERNET -> true
                else -> false
            }
        }
    }

    /**
     * An inner class, so it reads and writes the activity's dialog and flag fields directly.
     */
    inner class MyBroadCastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Connectivity is checked through the activity rather than the context passed to
            // onReceive.
            if (!isNetworkStatusAvailable(mContext)) {
                // Example: the connection drops while Wi-Fi settings are open and the activity is
                // paused. No dialog is shown, toConfirm stays false, and onResume shows the dialog
                // on return.
                if (!isPaused) {
                    toConfirm = true
                    internetDialog?.dismiss()
                    showDialogInternet(mContext)
                }
                // Runs even after the dialog is shown, which is what makes onResume re-show it
                // after any pause that follows a loss of connection.
                toConfirm = false
            } else {
                // Restores toConfirm so onResume stops re-showing the dialog, and closes any
                // dialog that is still visible.
                toConfirm = true
                if (internetDialog != null) {
                    if (internetDialog?.isShowing == true) {
                        internetDialog?.dismiss()
                    }
                }
            }
        }
    }

    /**
     * Builds a new builder and dialog on every call. Callers dismiss the old internetDialog first,
     * so only the latest one stays referenced.
     */
    private fun showDialogInternet(activity: Activity) {
        internetBuilder = AlertDialog.Builder(activity)
        val inflater = LayoutInflater.from(mContext)
        val bindingInternet = DataBindingUtil.inflate<DialogInternetBinding>(
            inflater,
            R.layout.dialog_internet,
            null,
            false
        )
        internetBuilder?.setView(bindingInternet.root)
        internetDialog = internetBuilder?.create()
        // Not cancelable, so back or outside taps do nothing. It closes only through the OK
        // button, a network-available broadcast or a later replacement.
        internetDialog?.setCancelable(false)
        // A transparent window background lets the dialog layout's own shape and corners show.
        internetDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        bindingInternet.btnOkInternetDialog.setOnClickListener {
            // After settings open, this dialog is dismissed. On return, onResume shows a new one
            // if toConfirm is still false, meaning no network-available broadcast arrived in
            // between.
            resultInternetLauncher.launch(Intent(Settings.ACTION_WIFI_SETTINGS))
            internetDialog?.dismiss()
        }
        internetDialog?.show()
    }


    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    override fun onDestroy() {
        // Undoes the registration made in onCreate, before the activity is torn down.
        unregisterReceiver(brReceiver)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
        // Re-shows the dialog when the last broadcast reported no network, whether it arrived
        // while paused or before.
        if (!toConfirm) {
            internetDialog?.dismiss()
            showDialogInternet(mContext)
        }
    }


    /**
     * The dialog is built on the passed Activity. The inflater and adapter use mContext, which is
     * the same activity.
     */
    private fun showDialogSelect(context: Activity) {
        selectBuilder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(mContext)
        val bindingSelect = DataBindingUtil.inflate<DialogSelectLanguageBinding>(
            inflater,
            R.layout.dialog_select_language,
            null,
            false
        )
        selectBuilder.setView(bindingSelect.root)
        selectDialog = selectBuilder.create()
        // Not cancelable, so the only way out is passing every check in the done handler.
        selectDialog.setCancelable(false)
        selectDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Appends to languagesList without clearing it. It is called once per showDialogSelect,
        // and showDialogSelect runs once from onCreate.
        getAvailableLanguages()

        // Both fields share one adapter over the English names, but they accept typed text, so the
        // handler below validates what was entered.
        val adapter = ArrayAdapter(
            mContext, R.layout.my_spinner_dropdown_item, languagesList
        )
        bindingSelect.firstSelect.setAdapter(adapter)
        bindingSelect.secondSelect.setAdapter(adapter)

        bindingSelect.doneSelect.setOnClickListener {
            bindingSelect.doneSelect.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.btn_effect))
            // Checks run in order and stop at the first failure, which shows a toast and leaves
            // the dialog open. Example: typing "Englsh" as the first language passes the empty
            // check but fails list membership, showing "Select First Language From List".
            when {
                bindingSelect.firstSelect.text.toString().isEmpty() -> {
                    Toast.makeText(mContext, "Select Translate From", Toast.LENGTH_SHORT).show()
                }
                bindingSelect.secondSelect.text.toString().isEmpty() -> {
                    Toast.makeText(mContext, "Select Translate To", Toast.LENGTH_SHORT).show()
                }
                !languagesList.contains(bindingSelect.firstSelect.text.toString()) -> {
                    Toast.makeText(
                        mContext, "Select First Language From List", Toast.LENGTH_SHORT
                    ).show()
                }
                !languagesList.contains(bindingSelect.secondSelect.text.toString()) -> {
                    Toast.makeText(
                        mContext, "Select Second Language From List", Toast.LENGTH_SHORT
                    ).show()
                }
                else -> {
                    // Saves display names such as "French" under these two keys, not ML Kit codes.
                    // Clearing the flag keeps the dialog from opening on later launches.
                    preferences.setValueString("firstLanguage", bindingSelect.firstSelect.text.toString())
                    preferences.setValueString("secondLanguage", bindingSelect.secondSelect.text.toString())
                    preferences.setDialogFlag(false)
                    selectDialog.dismiss()
                }
            }
        }
        selectDialog.show()
    }

    /**
     * Each ML Kit code becomes its English language name through Locale, for example "de" becomes
     * "German". The names are appended in the order getAllLanguages returns.
     */
    private fun getAvailableLanguages() {
        languageIds = TranslateLanguage.getAllLanguages()
        //to add list of languages in ArrayList
        for (languageId in languageIds) {
            val locale = Locale(languageId)
            val languageName = locale.getDisplayLanguage(Locale.US)
            languagesList.add(languageName)
        }
    }

    /**
     * Reuses and overwrites the language dialog's builder and dialog fields. This one is
     * cancelable, so back or an outside tap closes it.
     */
    private fun showPrivacyDialog(context: Activity) {
        selectBuilder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(mContext)
        val bindingSelect = DataBindingUtil.inflate<DialogPrivacyPolicyBinding>(
            inflater,
            R.layout.dialog_privacy_policy,
            null,
            false
        )
        selectBuilder.setView(bindingSelect.root)
        selectDialog = selectBuilder.create()
        selectDialog.setCancelable(true)
        selectDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The page loads in the WebView inside the dialog layout, not in an external browser.
        bindingSelect.webViewPrivacy.loadUrl("https://privacy.example/")

        selectDialog.show()
    }

    /**
     * With the AppBarConfiguration, navigateUp opens the drawer on the start destination and pops
     * the back stack elsewhere. The default handler runs only if that reports nothing done.
     */
    override fun onSupportNavigateUp(): Boolean {
        return NavigationUI.navigateUp(
            Navigation.findNavController(
                mContext, R.id.navHostFragment
            ), appBarConfiguration
        ) || super.onSupportNavigateUp()
    }

    private fun whiteStatusBarColor() {
        val window: Window = this.window
        val windowInsetsController =
            WindowInsetsControllerCompat(window, window.decorView)
        // Light status bar appearance makes the system icons dark, so they stay visible on the
        // white bar.
        windowInsetsController.isAppearanceLightStatusBars = true

        window.statusBarColor = Color.WHITE
    }

    private fun blueStatusBarColor() {
        val window: Window = this.window
        val windowInsetsController =
            WindowInsetsControllerCompat(window, window.decorView)
        // Turning light appearance off makes the icons light against the blue bar.
        windowInsetsController.isAppearanceLightStatusBars = false

        window.statusBarColor =
            ContextCompat.getColor(this.mContext, R.color.blue)
    }


    override fun onBackPressed() {
        // Off the home screen, default back handling pops the nav stack. On home, the exit dialog
        // appears instead of the activity closing directly.
        if (navController.currentDestination?.id != R.id.homeFragment) {
            super.onBackPressed()
        } else {
            showDialogExit()
        }
    }

    private fun showDialogExit() {
        val builder = AlertDialog.Builder(mContext)
        val inflater = LayoutInflater.from(mContext)
        val bindingExit = DataBindingUtil.inflate<DialogExitBinding>(
            inflater,
            R.layout.dialog_exit,
            null,
            false
        )
        builder.setView(bindingExit.root)
        val exitDialog = builder.create()
        // Not cancelable, so only the two buttons close it.
        exitDialog.setCancelable(false)
        exitDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        bindingExit.btnNoExitDialog.setOnClickListener {
            bindingExit.btnNoExitDialog.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.btn_effect))
            // The isShowing check keeps a double tap from dismissing an already closed dialog.
            if (exitDialog.isShowing) {
                exitDialog.dismiss()
            }
        }
        bindingExit.btnYesExitDialog.setOnClickListener {
            bindingExit.btnYesExitDialog.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.btn_effect))
            if (exitDialog.isShowing) {
                // The dialog is dismissed before finishing so its window is not left attached
                // while the activity is destroyed. finishAffinity then finishes this activity and
                // those beneath it in the task.
                exitDialog.dismiss()
            }
            finishAffinity()
        }
        exitDialog.show()
    }

}
