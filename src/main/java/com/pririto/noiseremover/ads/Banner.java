package com.pririto.noiseremover.ads;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/** Small standard banner shown in a given container. */
public final class Banner {
    private Banner() {}

    /** @return {@code true} once the banner has actually been created and loading started. */
    public static boolean show(Activity activity, FrameLayout container) {
        // Without a container there is nowhere to attach the banner, so nothing is created or
        // loaded.
        if (container == null) return false;
        if (!Consent.ready()) {
            // Surface it the moment consent lands instead of leaving the strip blank.
            Consent.ensure(activity, () -> show(activity, container));
            return false;
        }
        try {
            AdView adView = new AdView(activity);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            // Clearing first means a repeated call swaps the banner instead of stacking a second
            // one; the old banner is destroyed.
            hide(container);
            container.addView(adView);
            container.setVisibility(View.VISIBLE);
            // Loading starts only after the view is attached and the strip is visible.
            adView.loadAd(new AdRequest.Builder().build());
            return true;
        } catch (Exception ignored) {
            // The banner couldn't be created; the strip simply stays empty.
            return false;
        }
    }

    public static void hide(FrameLayout container) {
        if (container == null) return;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof AdView) ((AdView) container.getChildAt(i)).destroy();
        }
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }
}
