/*
 * Shows a banner ad loaded into a given container, and manages one interstitial slot shared by
 * both init methods and both show methods. A load fills the slot asynchronously. A show empties
 * the slot and runs the given action once the ad is closed, or at once if nothing is loaded, so
 * each shown ad needs a fresh load.
 */
package com.ellaren.translatorapp.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.navigation.Navigation
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * The context must be an Activity, since an interstitial is shown on it. Uses Google's test ad
 * unit ids.
 */
class GlobalAds(private val context: Context) {

    /**
     * Null until a load completes, and null again once the ad has been taken for showing.
     */
    private var interstitialAd: InterstitialAd? = null

    fun initInterstitialIntent() = loadInterstitial()

    /**
     * Same as initInterstitialIntent; both fill the one shared slot.
     */
    fun initInterstitialNav() = loadInterstitial()

    fun showInterstitialIntent(intent: Intent) = showInterstitial { context.startActivity(intent) }

    fun showInterstitialNav(view: View, actionId: Int, bundle: Bundle? = null) =
        showInterstitial { Navigation.findNavController(view).navigate(actionId, bundle) }

    /**
     * The view joins the container before its ad request, so it is in the layout even if loading
     * fails.
     */
    fun loadBannerAds(container: ViewGroup) {
        val adView = AdView(context)
        adView.setAdSize(AdSize.BANNER)
        adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111")
        container.addView(adView)
        adView.loadAd(AdRequest.Builder().build())
    }

    private fun loadInterstitial() {
        InterstitialAd.load(
            context, "ca-app-pub-3940256099942544/1033173712", AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                // Only success is handled. A failed load leaves the slot empty, and the next show
                // goes on at once.
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                }
            })
    }

    /**
     * Goes on at once without a loaded ad, else after the ad is closed. An ad is shown only once.
     */
    private fun showInterstitial(goOn: () -> Unit) {
        val ad = interstitialAd ?: return goOn()
        // Cleared before showing, so a second call during the ad goes on at once instead of
        // showing the same ad again.
        interstitialAd = null
        ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() = goOn()
        })
        ad.show(context as Activity)
    }
}
