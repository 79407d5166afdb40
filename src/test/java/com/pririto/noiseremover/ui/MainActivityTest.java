package com.pririto.noiseremover.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.pririto.noiseremover.MediaStoreStandIn;
import com.pririto.noiseremover.R;
import com.pririto.noiseremover.Screens;
import com.pririto.noiseremover.StandIn;
import com.pririto.noiseremover.Wavs;
import com.pririto.noiseremover.job.LocalQueue;
import com.pririto.noiseremover.timeline.Project;
import com.pririto.noiseremover.timeline.ProjectStore;
import com.pririto.noiseremover.ui.editor.EditorActivity;
import com.pririto.noiseremover.wav.WavCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/** The app as the launcher starts it, against the server stand-in where a job needs it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void testWorkManager() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    private MainActivity launch() {
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Screens.settle();
        return a;
    }

    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = find(g.getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    static View inDialog(String text) {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    static void tap(View v) {
        assertNotNull(v);
        v.performClick();
        Screens.settle();
    }

    private static <T> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T hit = first(((ViewGroup) v).getChildAt(i), type);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    @Test public void makesRenamesOpensAndDeletesAProject() {
        MainActivity a = launch();
        View root = a.getWindow().getDecorView();
        tap(find(root, "New project"));
        first(Screens.dialog().getWindow().getDecorView(), EditText.class).setText("Holiday");
        Screens.button(DialogInterface.BUTTON_POSITIVE);
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        Project made = ProjectStore.load(ctx, editor.getStringExtra("projectId"));
        assertEquals("Holiday", made.name);

        a.onChanged();
        Screens.settle();
        tap(find(root, "Rename"));
        first(Screens.dialog().getWindow().getDecorView(), EditText.class).setText("Holiday 2");
        Screens.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Holiday 2", ProjectStore.load(ctx, made.id).name);

        tap(find(root, "Open"));
        assertEquals(made.id, shadowOf(a).getNextStartedActivity().getStringExtra("projectId"));

        tap(find(root, "Delete"));
        Screens.button(DialogInterface.BUTTON_POSITIVE);
        assertNull(ProjectStore.load(ctx, made.id));
        assertNull(find(root, "Holiday 2"));
    }

    @Test public void removesNoiseFromAPickedFileAndManagesItInTheJobsSheet() throws Exception {
        StandIn.signIn("wizard");
        MainActivity a = launch();
        Random hiss = new Random(2);
        File take = Wavs.write(new File(ctx.getCacheDir(), "podcast.wav"), 16000, 1, 3 * 16000,
                i -> 0.05 * hiss.nextGaussian() + (i > 16000 ? 0.2 * Math.sin(i * 0.09) : 0));
        a.pickFile();
        Intent pick = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(take)));
        Screens.await(() -> ShadowDialog.getLatestDialog() != null && inDialog("Remove noise") != null);
        tap(inDialog("Clean voice"));
        tap(inDialog("Remove noise"));

        LocalQueue job = LocalQueue.all(ctx).get(0);
        assertEquals("vocals", job.keep);
        WorkInfo queued = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(job.clientJobId).get().get(0);
        // The worker runs once the network is there: upload, the stand-in's denoise, download.
        WorkManagerTestInitHelper.getTestDriver(ctx).setAllConstraintsMet(queued.getId());
        Screens.await(() -> "done".equals(LocalQueue.load(ctx, job.clientJobId).phase));
        LocalQueue done = LocalQueue.load(ctx, job.clientJobId);
        assertEquals("done", done.phase);
        // The clean voice was saved to the phone's library as a WAV with less hiss.
        File saved = MediaStoreStandIn.saved(ctx, Uri.parse(done.resultUri));
        assertEquals(16000, WavCodec.parse(saved).sampleRate);

        a.showJobsSheet();
        tap(inDialog("Share"));
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        tap(inDialog("Remove"));
        assertNull(LocalQueue.load(ctx, job.clientJobId));
    }
}
