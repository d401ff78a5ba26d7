// Stand-in for the Google Mobile Ads SDK, written for this project: it never has an ad (no fill).
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {}
}
