package com.pririto.noiseremover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import com.pririto.noiseremover.auth.AuthManager;
import com.pririto.noiseremover.net.ServerClient;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Talks to the server stand-in (stubs/server) that .ci/run starts, at ServerClient.BASE. */
public final class StandIn {

    private StandIn() {
    }

    /** Signs in as a fresh account the way the app does: the page the app opens, its redirect handed to onDeepLink. */
    public static String signIn(String name) throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AuthManager.get().humanoidSignIn(activity, null);
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(activity).getNextStartedActivity().getData().buildUpon()
                .appendQueryParameter("name", name + "-" + System.nanoTime()).toString()).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        AuthManager.get().onDeepLink(Uri.parse(c.getHeaderField("Location")));
        c.disconnect();
        String token = AuthManager.get().bearer();
        assertTrue(token != null);
        return token;
    }

    /** Polls a job until it is done or failed. */
    public static ServerClient.JobState await(String jobId) throws Exception {
        for (int i = 0; i < 300; i++) {
            ServerClient.JobState s = ServerClient.poll(jobId);
            if ("done".equals(s.status) || "error".equals(s.status)) return s;
            Thread.sleep(100);
        }
        throw new AssertionError("job " + jobId + " did not finish");
    }
}
