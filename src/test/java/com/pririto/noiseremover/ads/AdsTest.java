/*
 * Robolectric test of the ad flow when nothing is ever served: consent runs its callback once and
 * reports ready without privacy options, a banner slot is filled but its view stays hidden, and a
 * signed-in user asking for a rewarded ad gets a toast and no reward.
 */
package com.pririto.noiseremover.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.pririto.noiseremover.auth.AuthManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test public void consentThenAdStartButNothingIsServed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger ready = new AtomicInteger();
        Consent.ensure(activity, ready::incrementAndGet);
        // Idling the main looper lets anything ensure posted run before the callback count is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ready.get());
        assertTrue(Consent.ready());
        assertFalse(Consent.canShowPrivacyOptions(activity));

        // The banner slot is filled, but the ad network serves nothing into it.
        FrameLayout slot = new FrameLayout(activity);
        assertTrue(Banner.show(activity, slot));
        assertEquals(View.GONE, slot.getChildAt(0).getVisibility());

        // A signed-in user is offered no rewarded ad, since none loads.
        String claims = "{\"sub\":\"u1\",\"name\":\"Ann\",\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        String jwt = "h." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".s";
        // commit writes synchronously, so the token is in the preferences before signedIn reads
        // them.
        activity.getApplicationContext().getSharedPreferences("cloud_auth", 0).edit().putString("token", jwt).commit();
        assertTrue(AuthManager.get().signedIn());
        Rewarded.preload(activity);
        assertFalse(Rewarded.available());
        AtomicInteger rewarded = new AtomicInteger();
        Rewarded.show(activity, rewarded::incrementAndGet);
        // The toast is the only sign of the failed show; the reward callback is never run, leaving
        // the count at 0.
        assertEquals("No ad ready just now — try again in a moment", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rewarded.get());
    }
}
