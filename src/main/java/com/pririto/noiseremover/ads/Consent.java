package com.pririto.noiseremover.ads;

import android.app.Activity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * UMP consent. Gathers consent (showing the form when required), then starts the Mobile Ads SDK
 * whatever the outcome; everything downstream waits for {@link #ready()}. A failure anywhere
 * never blocks the app, so the SDK is started regardless.
 */
public final class Consent {
    private Consent() {}

    private static volatile boolean ready;
    private static final AtomicBoolean initialised = new AtomicBoolean(false);
    private static final Queue<Runnable> waiting = new ConcurrentLinkedQueue<>();

    public static boolean ready() { return ready; }

    /** Gather consent, show the form when needed, then initialise Mobile Ads exactly once. */
    public static void ensure(Activity activity, Runnable onReady) {
        // Once ready, the callback runs at once on the caller's thread.
        if (ready) {
            if (onReady != null) onReady.run();
            return;
        }
        // Only the first caller starts the flow. Later callers arriving before ready wait in line,
        // and their onReady runs once the SDK has started.
        if (!initialised.compareAndSet(false, true)) {
            if (onReady != null) waiting.add(onReady);
            return;
        }

        try {
            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();
            // The success path and both failure paths all end in start(), so the SDK is started
            // whatever consent returns.
            UserMessagingPlatform.getConsentInformation(activity).requestConsentInfoUpdate(activity, params,
                    () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                            e -> start(activity, onReady)),
                    e -> start(activity, onReady));
        } catch (Throwable t) {
            start(activity, onReady);
        }
    }

    private static void start(Activity activity, Runnable onReady) {
        try {
            MobileAds.initialize(activity, status -> {
                ready = true;
                // Posted to the UI thread because callers such as Banner.show touch views.
                if (onReady != null) activity.runOnUiThread(onReady);
                for (Runnable r; (r = waiting.poll()) != null; ) activity.runOnUiThread(r);
            });
        } catch (Throwable ignored) {
            // Initialisation failed, so no ads get requested.
            ready = false;
        }
    }

    /** Whether the user must be offered a way to change their privacy choice in-app. */
    public static boolean canShowPrivacyOptions(Activity activity) {
        try {
            return UserMessagingPlatform.getConsentInformation(activity).getPrivacyOptionsRequirementStatus()
                    == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void showPrivacyOptions(Activity activity) {
        try {
            // Any error from the form is ignored; the user's choice is read by the SDK itself.
            UserMessagingPlatform.showPrivacyOptionsForm(activity, e -> { });
        } catch (Throwable ignored) {
            // The setting simply won't be reachable.
        }
    }
}
