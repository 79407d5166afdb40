/* Stand-in for Google Mobile Ads (not served here): an ad service is not rebuilt. No ad is ever
 * served: banners stay empty and every rewarded load fails with "no fill". */
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
