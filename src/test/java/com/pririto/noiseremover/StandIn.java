package com.pririto.noiseremover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.pririto.noiseremover.auth.AuthManager;
import com.pririto.noiseremover.net.ServerClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Talks to the server stand-in (stubs/server) that .ci/run starts, at ServerClient.BASE. */
public final class StandIn {

    private StandIn() {
    }

    /** Signs in as a fresh account the way the app does: the server's redirect, handed to onDeepLink. */
    public static String signIn(String name) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(ServerClient.BASE + "/api/auth/humanoid/start?name="
                + URLEncoder.encode(name + "-" + System.nanoTime(), "UTF-8")).openConnection();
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
