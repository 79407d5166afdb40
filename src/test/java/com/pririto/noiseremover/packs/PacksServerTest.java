/*
 * Checks pack syncing, buying with credits and downloading against the StandIn server.
 * freshAccount clears the local PackStore and signs in before each test, so each test starts with
 * a new account's 60 credits and no local pack state. PackStore.sync brings the server catalogue
 * into a SyncMerge.State that says which packs are usable. ServerClient.buyPack spends credits,
 * and AssetStore fetches files into local storage but refuses items of packs that were not bought.
 */
package com.pririto.noiseremover.packs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pririto.noiseremover.StandIn;
import com.pririto.noiseremover.net.AssetStore;
import com.pririto.noiseremover.net.ServerClient;
import com.pririto.noiseremover.util.CancelFlag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PacksServerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private String token;

    @Before public void freshAccount() throws Exception {
        PackStore.clear(ctx);
        token = StandIn.signIn("packs");
    }

    @Test public void syncsPacksAndBuysOneWithCredits() throws Exception {
        // Five packs listed, none usable before one is bought.
        SyncMerge.State s = PackStore.sync(ctx, true);
        assertEquals(5, s.catalogue.size());
        assertFalse(s.usable("neon-stickers"));

        // 120 credits is more than the 60 free ones of a new account.
        ServerClient.QuotaException short_ = assertThrows(ServerClient.QuotaException.class,
                () -> ServerClient.buyPack(token, "city-broll"));
        // The refusal carries both numbers: the 120 the pack costs and the 60 on hand.
        assertEquals(120, short_.needed);
        assertEquals(60, short_.balance);

        ServerClient.buyPack(token, "neon-stickers");
        // A fresh sync must pick up the purchase.
        assertTrue(PackStore.sync(ctx, false).usable("neon-stickers"));
        // 60 credits less the pack's price leaves 20, so neon-stickers cost 40.
        assertEquals(20, ServerClient.credits(token).spendable());
    }

    @Test public void downloadsAnOwnedPackItemAndALibraryFileButNoUnpaidItem() throws Exception {
        ServerClient.buyPack(token, "neon-stickers");
        PackStore.sync(ctx, true);
        // The first four bytes of the PNG signature, enough to tell the download is a PNG and not
        // an error body.
        byte[] pngMagic = {(byte) 0x89, 'P', 'N', 'G'};

        // An item of the bought pack.
        File sticker = AssetStore.fetch(ctx, "neon-heart", "png", (d, t) -> { }, new CancelFlag());
        assertArrayEquals(pngMagic, Arrays.copyOf(Files.readAllBytes(sticker.toPath()), 4));
        // A library file, outside any pack.
        File photo = AssetStore.fetch(ctx, "img-0001", "png", (d, t) -> { }, new CancelFlag());
        assertArrayEquals(pngMagic, Arrays.copyOf(Files.readAllBytes(photo.toPath()), 4));

        ServerClient.ApiException e = assertThrows(ServerClient.ApiException.class, () ->
                AssetStore.fetchPackItem(ctx, "lofi-beats", "lofi-night", "wav", (d, t) -> { }, new CancelFlag()));
        assertEquals("Get this pack to download that item", e.getMessage());
        // The refused item must leave nothing in local storage.
        assertFalse(AssetStore.has(ctx, "lofi-night"));
    }
}
