/*
 * Exercises AuthManager and ServerClient against the sign-in server reached at ServerClient.BASE.
 * It signs in through the server's deep link, then shows that a redirect the app did not start is
 * ignored. It also shows that tokens with a past expiry, or with a signature the server did not
 * make, are refused. The jwt helper builds three-part tokens whose middle segment carries the
 * claims the app reads.
 */
package com.pririto.noiseremover.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.pririto.noiseremover.StandIn;
import com.pririto.noiseremover.net.ServerClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Only the middle segment varies: the claims as URL-safe base64 without padding, placed
     * between fixed first and last segments, so the app can read exp while the server cannot
     * verify the signature.
     */
    private static String jwt(String claims) {
        return "e30." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    }

    @Test public void signsInThroughTheServersDeepLink() throws Exception {
        String token = StandIn.signIn("Ada");
        assertEquals(token, AuthManager.get().bearer());
        assertTrue(AuthManager.get().userLabel().startsWith("Ada-"));
        // The server accepts the token it issued.
        assertEquals(60, ServerClient.credits(token).freeLeft);

        // A redirect to the deep link that no sign-in of this app started is not taken.
        AuthManager.get().signOut(RuntimeEnvironment.getApplication());
        HttpURLConnection c = (HttpURLConnection) new URL(ServerClient.BASE + "/api/auth/humanoid/start?name=Eve").openConnection();
        // Redirects are not followed, so the Location header, the deep link the server would send
        // a browser to, can be passed straight to onDeepLink.
        c.setInstanceFollowRedirects(false);
        AuthManager.get().onDeepLink(Uri.parse(c.getHeaderField("Location")));
        // The link comes from a sign-in this app never began after signing out, so it must leave
        // the user signed out.
        assertFalse(AuthManager.get().signedIn());
    }

    @Test public void anExpiredOrForgedTokenIsNoBearer() throws Exception {
        // Ten seconds ago, in epoch seconds as the exp claim uses.
        long past = System.currentTimeMillis() / 1000 - 10;
        // Writes the token straight into the preferences AuthManager reads, bypassing sign-in;
        // commit is synchronous, so bearer sees it at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("cloud_auth", 0).edit()
                .putString("token", jwt("{\"sub\":\"u\",\"exp\":" + past + "}")).commit();
        assertNull(AuthManager.get().bearer());
        assertFalse(AuthManager.get().signedIn());

        // A token the server did not sign is refused, though its expiry looks fine to the app.
        String forged = jwt("{\"sub\":\"u\",\"exp\":" + (past + 7200) + "}");
        ServerClient.ApiException e = assertThrows(ServerClient.ApiException.class, () -> ServerClient.credits(forged));
        assertEquals("Please sign in again in the app", e.getMessage());
    }
}
