/*
 * Shows the splash layout for two seconds, then routes by the stored splash flag: while it is true
 * the intro opens, otherwise a MainActivity intent is handed to GlobalAds. The interstitial is
 * prepared in onCreate before the delayed task is posted, and onDestroy cancels the pending task.
 */
package com.ellaren.translatorapp

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.ellaren.translatorapp.utils.FireBaseAnalyticsController
import com.ellaren.translatorapp.utils.GlobalAds
import com.ellaren.translatorapp.utils.SharedPreferences

class Splash : AppCompatActivity() {

    private val mContext = this@Splash
    private lateinit var firebaseAnalyticsController: FireBaseAnalyticsController
    private lateinit var preferences: SharedPreferences
    private lateinit var ads: GlobalAds
    /**
     * Bound to the main looper, so the delayed routing runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        ads = GlobalAds(mContext)
        ads.initInterstitialIntent()

        firebaseAnalyticsController = FireBaseAnalyticsController(mContext)
        preferences = SharedPreferences(mContext)
        whiteStatusBarColor()

        // The delay is 2000 ms; each branch logs its own analytics event and finishes Splash so
        // Back does not return to it.
        handler.postDelayed(object : Runnable {
            override fun run() {
                // IntroScreens sets this flag to false when the user leaves by Next or Skip.
                if (preferences.splashFlag) {
                    firebaseAnalyticsController.setFireBaseAnalytics(
                        "splash",
                        "splash",
                        "splash_to_intro"
                    )
                    // The intro path starts the activity directly and does not go through
                    // GlobalAds.
                    startActivity(Intent(mContext, IntroScreens::class.java))
                    finish()
                } else {
                    firebaseAnalyticsController.setFireBaseAnalytics(
                        "splash",
                        "splash",
                        "splash_to_home"
                    )
                    val intent = Intent(mContext, MainActivity::class.java)
                    ads.showInterstitialIntent(intent)
                    finish()
                }
            }
        }, 2000)
    }

    override fun onDestroy() {
        // A screen left before the wait ends opens nothing.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun whiteStatusBarColor() {
        // On LOLLIPOP and later the bar turns white and a light status bar appearance is
        // requested; otherwise only the color resource is applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            val decorView = window.decorView
            val wic = WindowInsetsControllerCompat(window, decorView)
            wic.isAppearanceLightStatusBars = true
            window.statusBarColor = Color.WHITE
        } else {
            val window = window
            window.statusBarColor = ContextCompat.getColor(mContext, R.color.white)
        }
    }
}
