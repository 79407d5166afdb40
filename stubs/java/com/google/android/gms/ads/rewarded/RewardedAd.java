/* Stand-in for Google Mobile Ads (not served here): an ad service is not rebuilt. No ad is ever
 * served: banners stay empty and every rewarded load fails with "no fill". */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/** No rewarded ad is ever loaded, so no instance exists to show. */
public abstract class RewardedAd {

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        callback.onAdFailedToLoad(new LoadAdError("No fill"));
    }

    public abstract void setServerSideVerificationOptions(ServerSideVerificationOptions options);

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity, OnUserEarnedRewardListener listener);
}
