/* Stand-in for Google Mobile Ads (not served here): an ad service is not rebuilt. No ad is ever
 * served: banners stay empty and every rewarded load fails with "no fill". */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width, height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
