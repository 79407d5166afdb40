/* Stand-in for Google Mobile Ads (not served here): an ad service is not rebuilt. No ad is ever
 * served: banners stay empty and every rewarded load fails with "no fill". */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A banner slot that never receives an ad: it takes no room. */
public final class AdView extends View {
    private AdSize size;
    private String unitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
        this.size = size;
    }

    public void setAdUnitId(String unitId) {
        this.unitId = unitId;
    }

    /** Nothing is served, so the view stays empty and gone. */
    public void loadAd(AdRequest request) {
        setVisibility(GONE);
    }

    /** Nothing was loaded, so there is nothing to free. */
    public void destroy() {
    }
}
