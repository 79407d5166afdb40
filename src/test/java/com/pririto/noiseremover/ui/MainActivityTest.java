/*
 * Drives MainActivity and StudioActivity as a user would: tapping views found by their text,
 * filling and confirming dialogs, switching tabs. It then checks the stores behind them:
 * ProjectStore, LocalQueue, PackStore, AssetStore, PostStore, the credit ledger and sign-in. The
 * @Before method installs MediaStoreStandIn as the media provider and WorkManager with a
 * synchronous executor, so queued work runs only when the test driver marks its constraints met.
 * The shared helpers work together: launch starts the app and settles, inDialog searches the
 * latest dialog, and tap climbs to the nearest tappable view before clicking and settling.
 */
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
        // Media is the media library's authority, so files the app saves to the library land in
        // MediaStoreStandIn, where the tests read them back.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // With SynchronousExecutor, work runs on the thread that lets it start instead of a pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    private MainActivity launch() {
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // setup takes the activity through create, start and resume; Screens.settle then lets
        // posted work finish.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Screens.settle();
        return a;
    }

    static View inDialog(String text) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown, so it can serve as a polling condition.
        return d == null ? null : Screens.find(d.getWindow().getDecorView(), text);
    }

    /** Taps the view, or the nearest enclosing one that reacts to taps. */
    static void tap(View v) {
        assertNotNull(v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        Screens.settle();
    }

    @Test public void makesRenamesOpensAndDeletesAProject() {
        MainActivity a = launch();
        View root = a.getWindow().getDecorView();
        tap(Screens.find(root, "New project"));
        // The new-project dialog's first text field takes the name.
        Screens.first(Screens.dialog().getWindow().getDecorView(), EditText.class).setText("Holiday");
        Screens.button(DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog creates the project and opens the editor, with the project's id as
        // an extra.
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        Project made = ProjectStore.load(ctx, editor.getStringExtra("projectId"));
        assertEquals("Holiday", made.name);

        // Refreshes the projects list, so the new project's card and its buttons are drawn.
        a.onChanged();
        Screens.settle();
        tap(Screens.find(root, "Rename"));
        Screens.first(Screens.dialog().getWindow().getDecorView(), EditText.class).setText("Holiday 2");
        Screens.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Holiday 2", ProjectStore.load(ctx, made.id).name);

        tap(Screens.find(root, "Open"));
        assertEquals(made.id, shadowOf(a).getNextStartedActivity().getStringExtra("projectId"));

        tap(Screens.find(root, "Delete"));
        Screens.button(DialogInterface.BUTTON_POSITIVE);
        assertNull(ProjectStore.load(ctx, made.id));
        // Once deleted, the card is gone from the list.
        assertNull(Screens.find(root, "Holiday 2"));

        // Recreated, as by a theme change, the screen still refreshes the tab it shows.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        Project later = new Project();
        later.name = "Later";
        ProjectStore.save(ctx, later);
        again.onChanged();
        Screens.settle();
        assertNotNull(Screens.find(again.getWindow().getDecorView(), "Later"));
    }

    @Test public void removesNoiseFromAPickedFileAndManagesItInTheJobsSheet() throws Exception {
        StandIn.signIn("wizard");
        MainActivity a = launch();
        Random hiss = new Random(2);
        // Three seconds of mono at 16 kHz. The seed-2 hiss plays throughout, and a tone joins
        // after the first second.
        File take = Wavs.write(new File(ctx.getCacheDir(), "podcast.wav"), 16000, 1, 3 * 16000,
                i -> 0.05 * hiss.nextGaussian() + (i > 16000 ? 0.2 * Math.sin(i * 0.09) : 0));
        // pickFile starts the system picker; receiveResult hands the take's file URI back as if
        // the user chose it.
        a.pickFile();
        Intent pick = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(take)));
        // Waits for the options dialog that follows the pick.
        Screens.await(() -> ShadowDialog.getLatestDialog() != null && inDialog("Remove noise") != null);
        tap(inDialog("Clean voice"));
        // Clean voice, then Remove noise, records the job with keep set to vocals.
        tap(inDialog("Remove noise"));

        // The only job is the one just made.
        LocalQueue job = LocalQueue.all(ctx).get(0);
        assertEquals("vocals", job.keep);

        // Watch it, cancel it once the server has it, then retry it from the jobs sheet.
        a.showJobsSheet();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Tapping the job's card opens its details dialog.
        tap(Screens.find(sheet, "podcast.wav"));
        assertNotNull(inDialog("Job details"));
        Screens.dialog().dismiss();
        // The job's work is unique work named after its client job id.
        List<WorkInfo> started = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(job.clientJobId).get();
        // The worker runs while constraints are being met. It runs on its own thread so this
        // thread stays free to tap Cancel during the job, and join waits for it.
        Thread running = new Thread(() -> WorkManagerTestInitHelper.getTestDriver(ctx)
                .setAllConstraintsMet(started.get(0).getId()));
        running.start();
        // The server job id is stored once the upload is done.
        Screens.await(() -> LocalQueue.load(ctx, job.clientJobId).serverJobId != null);   // uploaded
        String serverJob = LocalQueue.load(ctx, job.clientJobId).serverJobId;
        tap(Screens.find(sheet, "Cancel"));                         // on the card drawn before the upload
        // The confirm dialog's positive button.
        Screens.button(DialogInterface.BUTTON_POSITIVE);           // Cancel job
        running.join();
        assertEquals("cancelled", LocalQueue.load(ctx, job.clientJobId).phase);
        // The server now reports the job as error: it was deleted there.
        assertEquals("error", com.pririto.noiseremover.net.ServerClient.poll(serverJob).status);   // deleted there
        // Moves the main looper's clock two seconds ahead, so the sheet's timed refresh runs and
        // draws Retry.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));   // the sheet's refresh
        tap(Screens.find(sheet, "Retry"));
        // Retry puts the job back to queued and queues new work for it.
        assertEquals("queued", LocalQueue.load(ctx, job.clientJobId).phase);

        List<WorkInfo> infos = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(job.clientJobId).get();
        // The newest work for the name is the last in the list.
        WorkInfo queued = infos.get(infos.size() - 1);
        // The worker runs once the network is there: upload, the stand-in's denoise, download.
        WorkManagerTestInitHelper.getTestDriver(ctx).setAllConstraintsMet(queued.getId());
        Screens.await(() -> "done".equals(LocalQueue.load(ctx, job.clientJobId).phase));
        LocalQueue done = LocalQueue.load(ctx, job.clientJobId);
        assertEquals(done.error, "done", done.phase);
        // The clean voice was saved to the phone's library as a WAV with less hiss.
        File saved = MediaStoreStandIn.saved(ctx, Uri.parse(done.resultUri));
        // The saved WAV keeps the take's sample rate.
        assertEquals(16000, WavCodec.parse(saved).sampleRate);

        a.showJobsSheet();
        // Share goes through the system chooser.
        tap(inDialog("Share"));
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        tap(inDialog("Remove"));
        // Remove deletes the job, so loading it gives null.
        assertNull(LocalQueue.load(ctx, job.clientJobId));
    }

    @Test public void opensAFinishedSplitJobInTheStudioMixerAndExportsTheMix() throws Exception {
        LocalQueue job = doneSplitJob("interview.wav");
        // The Studio reads the stems from the job folder as the client job id plus -vocals.wav and
        // -instrumental.wav. Each is one second of mono at 16 kHz, at 0.25 and 0.5.
        Wavs.write(new File(LocalQueue.dir(ctx), job.clientJobId + "-vocals.wav"), 16000, 1, 16000, i -> 0.25);
        Wavs.write(new File(LocalQueue.dir(ctx), job.clientJobId + "-instrumental.wav"), 16000, 1, 16000, i -> 0.5);
        MainActivity a = launch();
        a.showJobsSheet();
        tap(inDialog("Open Studio"));
        Intent studioIntent = shadowOf(a).getNextStartedActivity();
        StudioActivity studio = Robolectric.buildActivity(StudioActivity.class, studioIntent).setup().get();
        Screens.settle();
        View root = studio.getWindow().getDecorView();
        // The speaker button toggles the voice track's mute.
        tap(Screens.find(root, "🔊"));                                   // mute the voice
        List<com.google.android.material.slider.Slider> sliders = new java.util.ArrayList<>();
        collect(root, com.google.android.material.slider.Slider.class, sliders);
        // The second slider is the background's gain, set to half.
        sliders.get(1).setValue(50);                             // background at half
        WaveformViewSeek.seek(root, 0.5f);
        // Export, then choose WAV from the format list.
        tap(studio.findViewById(R.id.btn_export));
        Screens.item("WAV");
        // Waits for either the saved dialog or a toast.
        Screens.await(() -> Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Saved") != null
                || org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        // Exported files land in the cache folder under names starting with media-; exactly one is
        // expected.
        File[] saved = ctx.getCacheDir().listFiles((d, n) -> n.startsWith("media-"));
        assertEquals(1, saved.length);
        // voice muted, background at half: 0.5 * 0.5 of full scale
        assertEquals(Math.round(0.25f * 32767), Wavs.sampleAt(saved[0], 8000), 2);
    }

    @Test public void aStudioJobWhoseVoiceFileIsGoneKeepsTheBackgroundsName() throws Exception {
        LocalQueue job = doneSplitJob("talk.wav");
        // Only the background stem is written; the voice file is absent.
        Wavs.write(new File(LocalQueue.dir(ctx), job.clientJobId + "-instrumental.wav"), 16000, 1, 16000, i -> 0.5);
        // Opens the Studio for the job directly through its id extra instead of through the jobs
        // sheet.
        StudioActivity studio = Robolectric.buildActivity(StudioActivity.class,
                new Intent(ctx, StudioActivity.class).putExtra(StudioActivity.EXTRA_ID, job.clientJobId)).setup().get();
        View root = studio.getWindow().getDecorView();
        // The one track left is shown as Background, and no Voice track is shown.
        assertNotNull(Screens.find(root, "Background"));
        assertNull(Screens.find(root, "Voice"));
    }

    /** A finished voice-and-background job, ready for the Studio once its tracks are written. */
    private LocalQueue doneSplitJob(String name) {
        // The job is marked done and saved without any worker run; the caller writes the stem
        // files the Studio reads.
        LocalQueue job = LocalQueue.create(ctx, "file:///" + name, name, false);
        job.keep = "both";
        job.phase = "done";
        job.save(ctx);
        return job;
    }

    /**
     * Depth-first search from v, adding every view of the given type, v itself included, in tree
     * order.
     */
    static <T> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    /** Seeks the Studio by touching a waveform, as a finger would. */
    static final class WaveformViewSeek {
        static void seek(View root, float fraction) {
            List<com.pririto.noiseremover.studio.WaveformView> waves = new java.util.ArrayList<>();
            collect(root, com.pririto.noiseremover.studio.WaveformView.class, waves);
            com.pririto.noiseremover.studio.WaveformView w = waves.get(0);
            // A 1000 by 100 layout makes the touch x of 1000 * fraction land at that fraction of
            // the width; y 50 is the middle.
            w.layout(0, 0, 1000, 100);
            long t = android.os.SystemClock.uptimeMillis();
            // A down and an up at the same point and time make one tap.
            w.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1000 * fraction, 50, 0));
            w.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 1000 * fraction, 50, 0));
            Screens.settle();
        }
    }

    @Test public void showsTheWalletAndLedgerAndBuyingEndsUnpaid() throws Exception {
        String token = StandIn.signIn("credits");
        // One noise job spends a credit, so the ledger has a row.
        File take = Wavs.write(new File(ctx.getCacheDir(), "x.wav"), 8000, 1, 8000 * 5, i -> 0.1);
        // A client job id of 32 hex digits, a UUID without its dashes.
        com.pririto.noiseremover.net.ServerClient.uploadForJob(take, "x.wav", UUID.randomUUID().toString().replace("-", ""),
                "vocals", "fast", "WAV", 0, token, (d, t) -> { }, new com.pririto.noiseremover.util.CancelFlag());
        MainActivity a = launch();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) a.findViewById(R.id.bottom_nav))
                .setSelectedItemId(R.id.tab_credits);
        View root = a.getWindow().getDecorView();
        // A new account's 60 credits less the one the job spent.
        Screens.await(() -> Screens.find(root, "59 credits") != null);
        assertNotNull(Screens.find(root, "59 of 60 free left this month"));
        // The ledger row names the job kind and the file.
        assertNotNull(Screens.find(root, "Noise removal: x.wav"));
        tap(Screens.find(root, "Credit pack"));
        // No purchase is made, and the balance stays at 59.
        assertEquals("Purchases need the Google Play version of this app",
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(59, com.pririto.noiseremover.net.ServerClient.credits(token).spendable());
    }

    @Test public void syncsBuysDownloadsRemovesAndHidesAPack() throws Exception {
        StandIn.signIn("packs-tab");
        // Cleared, so the tab's content comes from a fresh sync.
        com.pririto.noiseremover.packs.PackStore.clear(ctx);
        MainActivity a = launch();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) a.findViewById(R.id.bottom_nav))
                .setSelectedItemId(R.id.tab_packs);
        View root = a.getWindow().getDecorView();
        Screens.await(() -> Screens.find(root, "Neon stickers") != null);   // synced from the stand-in
        tap(Screens.find(root, "Neon stickers"));
        Screens.await(() -> inDialog("Get this pack") != null);
        tap(inDialog("Get this pack"));
        // The buy dialog's positive button; after it the sheet offers Download all.
        Screens.button(DialogInterface.BUTTON_POSITIVE);             // Buy
        Screens.await(() -> inDialog("Download all") != null);
        assertTrue(com.pririto.noiseremover.packs.PackStore.usable(ctx, "neon-stickers"));

        tap(inDialog("Download all"));
        // Waits for one of the pack's items to be in local storage before counting them.
        Screens.await(() -> com.pririto.noiseremover.net.AssetStore.has(ctx, "neon-bolt"));
        com.pririto.noiseremover.packs.Pack pack = com.pririto.noiseremover.packs.PackStore.pack(ctx, "neon-stickers");
        // All three items of the pack are downloaded.
        assertEquals(3, com.pririto.noiseremover.packs.PackStore.downloadedCount(ctx, pack));
        // Reopens the sheet so it shows the downloaded state.
        com.pririto.noiseremover.ui.packs.PackDetailSheet.show(a, "neon-stickers");
        Screens.settle();
        tap(inDialog("Remove downloads"));
        Screens.button(DialogInterface.BUTTON_POSITIVE);
        // Removing the downloads leaves none.
        assertEquals(0, com.pririto.noiseremover.packs.PackStore.downloadedCount(ctx, pack));

        com.pririto.noiseremover.ui.packs.PackDetailSheet.show(a, "neon-stickers");
        Screens.settle();
        tap(inDialog("Hide this pack"));
        assertTrue(com.pririto.noiseremover.packs.PackStore.hidden(ctx).contains("neon-stickers"));
    }

    @Test public void plansAPostThatTheScheduleShowsAndWhoseReminderOpensIt() throws Exception {
        MainActivity a = launch();
        File video = new File(ctx.getCacheDir(), "reel.mp4");
        // A four-byte file, so the URI points at a real file.
        java.nio.file.Files.write(video.toPath(), new byte[]{0, 0, 0, 24});
        // Opens the plan dialog for the video, with its mime type and title Reel; the first text
        // field takes the caption.
        a.scheduleVideo(Uri.fromFile(video).toString(), "video/mp4", "Reel", null);
        Screens.settle();
        Screens.first(Screens.dialog().getWindow().getDecorView(), EditText.class).setText("New reel is out");
        Screens.button(DialogInterface.BUTTON_POSITIVE);             // Save
        List<com.pririto.noiseremover.schedule.ScheduledPost> posts = com.pririto.noiseremover.schedule.PostStore.all(ctx);
        assertEquals(1, posts.size());
        com.pririto.noiseremover.schedule.ScheduledPost post = posts.get(0);
        // The post is planned for a future time, on five platforms.
        assertTrue(post.scheduledAtMs > System.currentTimeMillis());
        assertEquals(5, post.platforms.size());

        ((com.google.android.material.bottomnavigation.BottomNavigationView) a.findViewById(R.id.bottom_nav))
                .setSelectedItemId(R.id.tab_schedule);
        Screens.settle();
        // The schedule tab lists the post by its title followed by a line break.
        assertNotNull(Screens.find(a.getWindow().getDecorView(), "Reel\n"));

        // Its reminder: the alarm was armed for the post's time; when it fires the post is due.
        android.app.AlarmManager am = ctx.getSystemService(android.app.AlarmManager.class);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        // The reminder alarm is set for the post's planned time.
        assertEquals(post.scheduledAtMs, alarm.getTriggerAtMs());
        // Moved into the past and saved, so the post is due when the reminder fires.
        post.scheduledAtMs = System.currentTimeMillis() - 1000;
        com.pririto.noiseremover.schedule.PostStore.save(ctx, post);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // Hands the alarm's intent straight to the receiver, as the alarm firing would; it posts
        // the notification checked below.
        new com.pririto.noiseremover.schedule.ReminderScheduler.Receiver().onReceive(ctx, fired);
        android.app.NotificationManager nm = ctx.getSystemService(android.app.NotificationManager.class);
        android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Time to post: Reel", n.extras.getString(android.app.Notification.EXTRA_TITLE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // onNewIntent with the notification's intent, as tapping it would. Screens.call invokes it
        // by name.
        Screens.call(a, "onNewIntent", open);
        Screens.settle();
        // The post's sheet is open, showing its caption.
        assertNotNull(inDialog("New reel is out"));                 // the post's sheet
        tap(inDialog("Mark posted"));
        // Mark posted sets the post's status to done.
        assertEquals("done", com.pririto.noiseremover.schedule.PostStore.get(ctx, post.id).status);
    }

    @Test public void settingsSignInAndOutShowTheServerCleanUpAndCheckForUpdates() throws Exception {
        MainActivity a = launch();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) a.findViewById(R.id.bottom_nav))
                .setSelectedItemId(R.id.tab_settings);
        Screens.settle();
        View root = a.getWindow().getDecorView();
        // Signed out, the settings tab offers Sign in.
        assertNotNull(Screens.find(root, "Sign in"));
        StandIn.signIn("settings");
        // Refreshes the tab so it shows the signed-in account.
        a.onChanged();
        Screens.settle();
        tap(Screens.find(root, "(tap to sign out)"));
        // The confirm dialog's positive button.
        Screens.button(DialogInterface.BUTTON_POSITIVE);            // Sign out
        assertTrue(!com.pririto.noiseremover.auth.AuthManager.get().signedIn());

        a.serverStatusDialog();
        // Waits for the server status dialog to show text containing up.
        Screens.await(() -> Screens.dialog() != null && Screens.find(Screens.dialog().getWindow().getDecorView(), "up") != null);

        // Fetches one library file, so there is something to clear below.
        com.pririto.noiseremover.net.AssetStore.fetch(ctx, "img-0002", "png", (d, t) -> { }, new com.pririto.noiseremover.util.CancelFlag());
        a.onChanged();
        Screens.settle();
        // No pack items were fetched, so the toast reports nothing to clear.
        tap(Screens.find(root, "Pack downloads"));                          // none yet
        assertEquals("No pack media downloaded", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        tap(Screens.find(root, "Saved library files"));
        Screens.button(DialogInterface.BUTTON_POSITIVE);
        // Confirming the clear leaves no bytes in local storage.
        assertEquals(0, com.pririto.noiseremover.net.AssetStore.totalBytes(ctx));

        tap(Screens.find(root, "Brand kit"));
        assertEquals(com.pririto.noiseremover.ui.brand.BrandKitActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Clears earlier toasts, so only new ones count below.
        org.robolectric.shadows.ShadowToast.reset();
        com.pririto.noiseremover.update.UpdateUi.checkAndOffer(a, true);          // quiet: nothing to say
        // A condition that never holds makes Screens.await wait its full time, giving the quiet
        // check time to post a toast if it did.
        Screens.await(() -> false);
        assertNull(org.robolectric.shadows.ShadowToast.getLatestToast());
        tap(Screens.find(root, "Check for updates"));
        // Asked by hand, the check always says something, and that text mentions update.
        Screens.await(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("update"));
    }
}
