package com.pririto.noiseremover.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.pririto.noiseremover.StandIn;
import com.pririto.noiseremover.Wavs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Executors;

/** The noise-job worker against the server stand-in: the paths it decides between. */
@RunWith(RobolectricTestRunner.class)
public class NoiseJobWorkerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private LocalQueue job(File audio) {
        LocalQueue q = LocalQueue.create(ctx, Uri.fromFile(audio).toString(), audio.getName(), false);
        q.keep = "vocals";
        q.quality = "fast";
        q.format = "WAV";
        q.save(ctx);
        return q;
    }

    private ListenableWorker.Result run(LocalQueue q) {
        NoiseJobWorker w = TestWorkerBuilder.from(ctx, NoiseJobWorker.class, Executors.newSingleThreadExecutor())
                .setInputData(new Data.Builder().putString("clientJobId", q.clientJobId).build()).build();
        return w.doWork();
    }

    @Test public void anUploadRefusedForFreeMinutesFailsForGood() throws Exception {
        StandIn.signIn("worker-quota");
        // 11 minutes: more than a new account's free allowance.
        LocalQueue q = job(Wavs.write(new File(ctx.getCacheDir(), "long.wav"), 8000, 1, 8000 * 660, i -> 0));
        assertEquals(ListenableWorker.Result.failure(), run(q));
        LocalQueue after = LocalQueue.load(ctx, q.clientJobId);
        assertEquals("failed", after.phase);
        assertTrue(after.error, after.error.contains("free minutes"));
    }

    @Test public void aJobStoppedByTheSystemGoesOnWhenItRunsAgain() throws Exception {
        StandIn.signIn("worker-stop");
        org.robolectric.Robolectric.setupContentProvider(com.pririto.noiseremover.MediaStoreStandIn.class, "media");
        LocalQueue q = job(Wavs.write(new File(ctx.getCacheDir(), "short.wav"), 8000, 1, 8000 * 2, i -> 0.1));
        q.format = "MP3";
        q.save(ctx);
        // What onStopped does when WorkManager stops the work (a REPLACE or a lost constraint).
        JobBus.get().cancelFlag(q.clientJobId).set();
        assertEquals(ListenableWorker.Result.retry(), run(q));
        // WorkManager's retry: this run is not cancelled, so it finishes the job.
        ListenableWorker.Result second = run(q);
        LocalQueue after = LocalQueue.load(ctx, q.clientJobId);
        assertEquals(ListenableWorker.Result.success(), second);
        assertEquals("done", after.phase);
        // Saved as the MP3 the server was asked for.
        assertEquals("short (clean).mp3", com.pririto.noiseremover.MediaStoreStandIn.NAMES.get(after.resultUri));
    }
}
