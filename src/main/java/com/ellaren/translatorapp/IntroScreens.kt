/*
 * Runs the first-launch walkthrough: a ViewPager of four slides, each pairing an image with a
 * title and a description, with a page indicator beneath. onCreate builds the helpers, then
 * onClick wires Next and Skip and calls init, which fills the adapter lists and sets numPages.
 * currentPage is shared by the Next handler, which advances it, and the page listener, which
 * resets it on every swipe. Both exits clear the splash flag, log an analytics event and hand a
 * MainActivity intent to GlobalAds before finishing.
 */
package com.ellaren.translatorapp

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.viewpager.widget.ViewPager
import com.ellaren.translatorapp.adapters.SlidingImageAdapter
import com.ellaren.translatorapp.databinding.ActivityIntroScreensBinding
import com.ellaren.translatorapp.utils.FireBaseAnalyticsController
import com.ellaren.translatorapp.utils.GlobalAds
import com.ellaren.translatorapp.utils.SharedPreferences
import java.util.ArrayList

class IntroScreens : AppCompatActivity() {

    private val mContext = this@IntroScreens
    private lateinit var binding: ActivityIntroScreensBinding
    private lateinit var firebaseAnalyticsController: FireBaseAnalyticsController
    private lateinit var preferences: SharedPreferences
    private lateinit var ads: GlobalAds

    /**
     * init reads the three arrays at the same index, so each text array needs at least as many
     * entries as images has.
     */
    private val images = arrayOf(
        R.drawable.ic_screen_1,
        R.drawable.ic_screen_2,
        R.drawable.ic_screen_3,
        R.drawable.ic_screen_4,
    )

    private val txtEnglishTitle = arrayOf(
        "Text Translation",
        "Voice Translation",
        "OCR Translation",
        "All Language Translator"
    )

    private val txtEnglish = arrayOf(
        "Translate your text or messages to all languages and learn languages",
        "Easily translate your voice input to all languages",
        "Now it's very easy to translate from images to other languages",
        "Translation in any language are now easy using all language translator"
    )

    /**
     * These lists go to SlidingImageAdapter and are filled once by init from the arrays above.
     */
    private val imagesArray: ArrayList<Int> = ArrayList()
    private val txtEngTitleArray: ArrayList<String> = ArrayList()
    private val txtEngArray: ArrayList<String> = ArrayList()
    private var currentPage = 0
    /**
     * init sets this to images.size; it stays 0 until then.
     */
    private var numPages = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityIntroScreensBinding.inflate(layoutInflater)
        setContentView(binding.root)
        statusBarColor()
        preferences = SharedPreferences(mContext)

        ads = GlobalAds(mContext)
        ads.initInterstitialIntent()

        firebaseAnalyticsController = FireBaseAnalyticsController(mContext)
        onClick()
    }

    private fun onClick() {
        binding.idNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                binding.idNext.startAnimation(
                    AnimationUtils.loadAnimation(mContext, R.anim.btn_effect)
                )

                // Example: on the last slide currentPage is 3, and this makes it 4, which equals
                // numPages and ends the intro.
                currentPage += 1
                // numPages is one past the last page index, so a tap on the last page leaves the
                // intro instead of scrolling.
                if (currentPage == numPages) {
                    firebaseAnalyticsController.setFireBaseAnalytics(
                        "introScreens",
                        "introScreens",
                        "introScreens_to_next"
                    )
                    // Clearing the flag makes Splash go straight to MainActivity on later
                    // launches. Splash shows the intro only while splashFlag is true.
                    preferences.setSplashFlag(false)
                    val intent = Intent(mContext, MainActivity::class.java)
                    // MainActivity is not started directly here; the intent goes to GlobalAds, and
                    // the intro finishes either way.
                    ads.showInterstitialIntent(intent)
                    finish()
                } else {
                    // This is an animated scroll; onPageSelected then sets currentPage to the same
                    // value.
                    binding.pager.setCurrentItem(currentPage, true)
                }
            }
        })

        binding.idSkip.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                firebaseAnalyticsController.setFireBaseAnalytics(
                    "introScreens",
                    "introScreens",
                    "introScreens_to_skip"
                )
                binding.idSkip.startAnimation(
                    AnimationUtils.loadAnimation(mContext, R.anim.btn_effect)
                )

                // Skip leaves from any page by the same exit as the last Next tap, but logs a
                // different event.
                preferences.setSplashFlag(false)
                val intent = Intent(mContext, MainActivity::class.java)
                ads.showInterstitialIntent(intent)
                finish()
            }
        })
        // This runs after both listeners are set; taps can only arrive after onCreate returns, by
        // which time numPages is set.
        init()
    }

    private fun init() {
        for (i in images.indices) {
            imagesArray.add(images[i])
            txtEngTitleArray.add(txtEnglishTitle[i])
            txtEngArray.add(txtEnglish[i])
        }
        binding.pager.adapter = SlidingImageAdapter(mContext, imagesArray, txtEngTitleArray, txtEngArray)

        val density = resources.displayMetrics.density
        // The radius is in pixels scaled by density, so a density of 2.0 gives 10 px dots.
        binding.indicator.setRadius(5 * density)
        numPages = images.size
        binding.indicator.setViewPager(binding.pager)
        binding.indicator.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(pos: Int, arg1: Float, arg2: Int) {

                // Sets the fill color while scrolling from positions 0 to 3; any other position
                // leaves the color as it was.
                when (pos) {
                    0 -> binding.indicator.setFillColor(ContextCompat.getColor(mContext,R.color.blue))
                    1 -> binding.indicator.setFillColor(ContextCompat.getColor(mContext,R.color.blue))
                    2 -> binding.indicator.setFillColor(ContextCompat.getColor(mContext,R.color.blue))
                    3 -> binding.indicator.setFillColor(ContextCompat.getColor(mContext,R.color.blue))
                }
            }

            override fun onPageSelected(pos: Int) {
                // Keeps currentPage in step with swipes, so Next continues from the slide the user
                // swiped to rather than from its own count.
                currentPage = pos
            }

            override fun onPageScrollStateChanged(pos: Int) {}
        })
    }

    private fun statusBarColor() {
        // On M and later the bar turns white with dark icons; below that only the bar color is
        // set, from the white resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
