// Stand-in for the Google Mobile Ads SDK, written for this project: it never has an ad (no fill).
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** An empty view: no banner is ever loaded into it. */
public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {}

    public void setAdUnitId(String adUnitId) {}

    /**
     * Unlike the SDK, never requests a banner.
     */
    public void loadAd(AdRequest request) {}
}
