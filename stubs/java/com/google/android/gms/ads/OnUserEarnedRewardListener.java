/* Stand-in for Google Mobile Ads (not served here): an ad service is not rebuilt. No ad is ever
 * served: banners stay empty and every rewarded load fails with "no fill". */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem item);
}
