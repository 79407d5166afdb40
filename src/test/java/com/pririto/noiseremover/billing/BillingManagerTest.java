/*
 * Asks BillingManager to buy a credit pack on a host with no Play Store. It checks that billing
 * reports itself unavailable, shows an empty price, raises an explanatory toast and never fires
 * the account-changed callback.
 */
package com.pririto.noiseremover.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

/** The real Play Billing library: with no Play Store on this host, buying ends unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    @Test public void buyingCreditsEndsUnpaidAndGrantsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingManager billing = BillingManager.get(activity);
        AtomicInteger credited = new AtomicInteger();
        // The counter records every time the account-changed callback fires, so a grant would make
        // it non-zero.
        billing.setOnAccountChanged(credited::incrementAndGet);
        // Idling the main looper lets callbacks posted to it run before availability is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(billing.available());
        assertEquals("", billing.priceOf(BillingManager.P_CREDITS_SMALL));
        billing.buy(activity, BillingManager.P_CREDITS_SMALL);
        // Idled again so that anything buy posted has run before the latest toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Purchases need the Google Play version of this app", ShadowToast.getTextOfLatestToast());
        assertEquals(0, credited.get());
    }
}
