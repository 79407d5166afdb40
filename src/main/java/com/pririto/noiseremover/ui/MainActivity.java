/*
 * Hosts the app's tabs in one activity and drives the flows that start here. A picked audio or
 * video file is probed on a background thread and gated on sign-in. It is then configured in a
 * bottom-sheet wizard, saved as a LocalQueue entry and handed to WorkManager under its
 * clientJobId. Job progress comes back through JobBus, whose onChanged callback refreshes the
 * visible tab, the banner state and the rewarded-ad offer while the activity is started. The jobs
 * sheet, bell and detail dialog read LocalQueue.all and JobBus live state on each call rather than
 * keeping a copy. Incoming intents can switch tabs, open a post sheet or seed the Plan sheet with
 * a video, and the last two wait one frame on the fragment host so the target tab is attached
 * first.
 */
package com.pririto.noiseremover.ui;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.pririto.noiseremover.R;
import com.pririto.noiseremover.ads.Banner;
import com.pririto.noiseremover.ads.Consent;
import com.pririto.noiseremover.ads.Rewarded;
import com.pririto.noiseremover.auth.AuthManager;
import com.pririto.noiseremover.export.ExportWorker;
import com.pririto.noiseremover.job.JobBus;
import com.pririto.noiseremover.job.NoiseJobWorker;
import com.pririto.noiseremover.media.MediaSupport;
import com.pririto.noiseremover.net.ServerClient;
import com.pririto.noiseremover.packs.PackStore;
import com.pririto.noiseremover.schedule.PostRules;
import com.pririto.noiseremover.schedule.ReminderScheduler;
import com.pririto.noiseremover.ui.editor.CaptureActivity;
import com.pririto.noiseremover.ui.packs.PacksFragment;
import com.pririto.noiseremover.ui.schedule.ScheduleFragment;
import com.pririto.noiseremover.update.UpdateUi;

import java.io.File;
import java.util.Calendar;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Single-Activity shell: bottom nav + content host.
 * Owns the file picker + queue options, the jobs sheet, status/usage, and the update check.
 */
public class MainActivity extends AppCompatActivity implements JobBus.Listener {

    /**
     * Action set on a reminder notification's intent so that handleScheduleIntent jumps to the
     * Schedule tab and opens that post; the action is cleared after one use.
     */
    public static final String ACTION_OPEN_POST = "com.pririto.noiseremover.OPEN_POST";
    /** Extra keys read by handleOpenTab and handleScheduleIntent. */
    public static final String EXTRA_OPEN_TAB = "openTab";
    public static final String EXTRA_POST_ID = "postId";
    public static final String EXTRA_SCHEDULE_TITLE = "scheduleTitle";
    public static final String EXTRA_SCHEDULE_URI = "scheduleUri";
    public static final String EXTRA_SCHEDULE_WINDOW = "scheduleWindow";

    /**
     * Implemented by tab fragments that can redraw themselves; onChanged and the schedule
     * callbacks call refresh only on a fragment that is still added.
     */
    public interface Refreshable { void refresh(); }

    /**
     * Launchers are registered as field initialisers because registerForActivityResult must be
     * called before the activity is started; the general picker feeds onPicked and the post picker
     * feeds onPostVideoPicked.
     */
    private final ActivityResultLauncher<String[]> picker =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::onPicked);
    private final ActivityResultLauncher<String[]> postVideoPicker =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::onPostVideoPicked);
    /**
     * The grant result is not used; the activity carries on the same way whether or not
     * notifications are allowed.
     */
    private final ActivityResultLauncher<String> notifPerm =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {});
    /** Where to deliver the clip picked by {@link #pickVideoForPost}. */
    private Consumer<Uri> pendingPostVideo;
    /**
     * Latch set when a banner load succeeds, so maybeShowAd requests the banner once and only asks
     * again after an unlimited account has hidden it.
     */
    private boolean adLoaded;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Portrait only.
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        BottomNavigationView nav = findViewById(R.id.bottom_nav);
        // Each menu item maps to a tag passed to show(); returning false for an unknown item
        // leaves the selection unchanged.
        nav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.tab_studio) show("studio", ProjectsFragment::new);
            else if (id == R.id.tab_packs) show("packs", PacksFragment::new);
            else if (id == R.id.tab_schedule) show("schedule", ScheduleFragment::new);
            else if (id == R.id.tab_credits) show("credits", CreditsFragment::new);
            else if (id == R.id.tab_settings) show("settings", SettingsFragment::new);
            else return false;
            return true;
        });
        // Only a fresh start selects Studio, which runs show("studio") through the listener above;
        // a recreated activity keeps the fragments the fragment manager restored, and the shown one
        // is current again.
        if (b == null) nav.setSelectedItemId(R.id.tab_studio);
        else for (Fragment f : getSupportFragmentManager().getFragments()) if (f instanceof Refreshable && !f.isHidden()) current = f;
        // handleOpenTab runs after the default selection so an openTab extra overrides Studio, and
        // kickQueued then re-enqueues any queued or submitted jobs left from an earlier run.
        handleOpenTab(getIntent());
        if (getIntent().getData() != null) auth().onDeepLink(getIntent().getData());  // sign-in redirect
        kickQueued();
        PackStore.syncIfStale(this);          // refresh the voice-pack catalog
        ReminderScheduler.armAll(this);       // re-arm pending reminders
        handleScheduleIntent(getIntent());    // open a reminder notification's post
        // maybeShowAd is passed as the consent callback, so the first banner attempt follows
        // consent handling.
        Consent.ensure(this, this::maybeShowAd);

        // Ask for the notification permission up front (Android 13+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS);

        // Quietly check for an app update shortly after a fresh launch.
        if (b == null) findViewById(R.id.fragment_host)
                .postDelayed(() -> UpdateUi.checkAndOffer(this, true), 1500);
    }

    private Fragment current;

    /**
     * Switches tabs by hiding every other tagged fragment and showing, or creating on first use,
     * the one for tag, all in one transaction. Fragments are kept alive rather than replaced, so
     * each tab keeps its state between switches, and factory is called only the first time a tag
     * is shown.
     */
    private void show(String tag, Supplier<Fragment> factory) {
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        // Hide every other tagged fragment.
        for (Fragment f : fm.getFragments()) {
            // Untagged fragments are left alone, so only tab fragments added through show() are
            // hidden.
            if (f != null && f.getTag() != null && !f.getTag().equals(tag)) tx.hide(f);
        }
        Fragment frag = fm.findFragmentByTag(tag);
        if (frag == null) { frag = factory.get(); tx.add(R.id.fragment_host, frag, tag); }
        else tx.show(frag);
        // current is what onChanged refreshes; it is set before commit, so it can name a fragment
        // not yet attached, which is why readers also check isAdded().
        current = frag;
        tx.commit();
    }

    /**
     * The JobBus listener is registered only between onStart and onStop, so onChanged is not
     * called by the bus while the activity is stopped.
     */
    @Override protected void onStart() { super.onStart(); JobBus.get().register(this); }
    @Override protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so purchase state is rechecked whenever the
        // user comes back to the screen.
        com.pririto.noiseremover.billing.BillingManager.get(this).reconcile();
    }

    /**
     * Public entry to the same banner decision that onChanged and the credits refresh use.
     */
    public void refreshAds() { maybeShowAd(); }

    @Override protected void onStop() { JobBus.get().unregister(this); super.onStop(); }

    /**
     * Count of done entries seen by the previous onChanged; -1 keeps the first call from being
     * taken as a new completion.
     */
    private int lastDoneCount = -1;   // -1 = not initialised yet

    /**
     * Called by JobBus when a job changes and called directly after local edits; refreshes the
     * current tab, rechecks the banner, then counts done entries to detect a completion.
     */
    @Override public void onChanged() {
        if (current instanceof Refreshable && current.isAdded()) ((Refreshable) current).refresh();
        maybeShowAd();
        // If another job finished since the last update, offer a rewarded ad.
        int done = 0;
        for (com.pririto.noiseremover.job.LocalQueue e : com.pririto.noiseremover.job.LocalQueue.all(this))
            if ("done".equals(e.phase)) done++;
        // Example: counts 2 then 3 mean a job finished and the reward dialog is offered. A first
        // call (from -1) or a drop after Remove (3 to 2) offers nothing, and a later finish from 2
        // to 3 offers again.
        boolean justFinished = lastDoneCount >= 0 && done > lastDoneCount;
        lastDoneCount = done;
        if (justFinished) offerRewardForMinutes("Your video is ready.");
    }

    public AuthManager auth() { return AuthManager.get(); }

    /** Pick an audio or video file to process. */
    public void pickFile() {
        // OpenDocument takes an array of MIME filters; both audio and video are allowed, and
        // onPicked finds out which it is by probing.
        picker.launch(new String[]{"audio/*", "video/*"});
    }

    /** Pick a video for a post; the callback only runs when a file was picked. */
    public void pickVideoForPost(Consumer<Uri> onPicked) {
        // Only one pending callback is kept; a second call before the result arrives replaces the
        // first.
        pendingPostVideo = onPicked;
        postVideoPicker.launch(new String[]{"video/*"});
    }

    private void onPostVideoPicked(Uri uri) {
        Consumer<Uri> cb = pendingPostVideo;
        // The slot is cleared before the checks, so a cancelled pick (null uri) also drops the
        // callback instead of leaving it to fire later.
        pendingPostVideo = null;
        if (uri == null || cb == null) return;
        // A persistable read grant lets the clip stay readable after a restart; a provider that
        // refuses it throws, and the uri is still passed on with the grant the picker gave.
        try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
        cb.accept(uri);
    }

    /**
     * setIntent keeps getIntent current for later reads; here the post intent is handled before
     * openTab, the reverse of the order in onCreate.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handleScheduleIntent(intent); handleOpenTab(intent);
        if (intent.getData() != null) auth().onDeepLink(intent.getData()); }

    /**
     * An {@code openTab} extra switches the bottom nav to that tab; for the Schedule tab a
     * {@code scheduleUri} extra also opens Plan with that video attached.
     */
    private void handleOpenTab(Intent intent) {
        // Reads and then removes the tab extra, so a re-delivered or re-read intent does not
        // switch tabs again.
        if (intent == null) return;
        final String tab = intent.getStringExtra(EXTRA_OPEN_TAB);
        if (tab == null) return;
        intent.removeExtra(EXTRA_OPEN_TAB);
        final BottomNavigationView nav = findViewById(R.id.bottom_nav);
        if (nav == null) return;
        if ("credits".equals(tab)) nav.setSelectedItemId(R.id.tab_credits);
        else if ("packs".equals(tab)) nav.setSelectedItemId(R.id.tab_packs);
        else if ("schedule".equals(tab)) {
            // Selecting the tab runs show("schedule") through the nav listener before the deferred
            // scheduleVideo runs.
            nav.setSelectedItemId(R.id.tab_schedule);
            final String scheduleUri = intent.getStringExtra(EXTRA_SCHEDULE_URI);
            if (scheduleUri != null) {
                // Give the tab a frame to attach before opening Plan with the video.
                final String title = intent.getStringExtra(EXTRA_SCHEDULE_TITLE);
                final String window = intent.getStringExtra(EXTRA_SCHEDULE_WINDOW);
                // The extra is removed so Plan opens once per intent; the video is always passed
                // as video/mp4.
                intent.removeExtra(EXTRA_SCHEDULE_URI);
                findViewById(R.id.fragment_host).post(
                        () -> scheduleVideo(scheduleUri, "video/mp4", title, window));
            }
        }
    }

    /** Switch to the Credits tab. */
    public void openCreditsTab() {
        // Switching through the nav rather than show() keeps the bottom bar's highlighted item in
        // step with the content.
        final BottomNavigationView nav = findViewById(R.id.bottom_nav);
        if (nav != null) nav.setSelectedItemId(R.id.tab_credits);
    }

    /** Switch to the Packs tab. */
    public void openPacksTab() {
        final BottomNavigationView nav = findViewById(R.id.bottom_nav);
        if (nav != null) nav.setSelectedItemId(R.id.tab_packs);
    }

    /** Record a clip with {@link CaptureActivity}; the callback gets the recorded file
     *  (or null if the user backed out). */
    private Consumer<File> pendingClip;
    /**
     * Result handler for CaptureActivity. The pending callback is taken and cleared first, then
     * given the file named by the path extra, or null on a non-OK result, missing data or a
     * missing path.
     */
    private final ActivityResultLauncher<Intent> clipLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        final Consumer<File> cb = pendingClip;
        pendingClip = null;
        if (cb == null) return;
        File clip = null;
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            final String path = result.getData().getStringExtra("path");
            if (path != null) clip = new File(path);
        }
        cb.accept(clip);
    });

    /**
     * Stores onClip in the single pendingClip slot, so a second capture before the first returns
     * replaces the earlier callback. dir is created if missing, with the mkdirs result ignored,
     * and a null script is sent as an empty string.
     */
    public void captureClip(File dir, String script, Consumer<File> onClip) {
        pendingClip = onClip;
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        Intent i = new Intent(this, CaptureActivity.class);
        i.putExtra(CaptureActivity.EXTRA_DIR, dir.getAbsolutePath());
        i.putExtra(CaptureActivity.EXTRA_SCRIPT, script == null ? "" : script);
        clipLauncher.launch(i);
    }

    /** On an {@link #ACTION_OPEN_POST} intent, jump to the Schedule tab and open the post's Post Sheet. */
    private void handleScheduleIntent(Intent intent) {
        // Needs both the post action and a post id; any other intent is left untouched.
        if (intent == null || !ACTION_OPEN_POST.equals(intent.getAction())) return;
        final String postId = intent.getStringExtra(EXTRA_POST_ID);
        if (postId == null) return;
        intent.setAction(null); // open once, not on every re-delivery
        final BottomNavigationView nav = findViewById(R.id.bottom_nav);
        if (nav != null) nav.setSelectedItemId(R.id.tab_schedule);
        // Posted so the Schedule fragment is attached before the sheet opens; when the sheet
        // reports back, the schedule tab is refreshed if it is still added.
        findViewById(R.id.fragment_host).post(() ->
                com.pririto.noiseremover.ui.schedule.PostSheet.show(this, postId, () -> {
                    final Fragment f = getSupportFragmentManager().findFragmentByTag("schedule");
                    if (f instanceof Refreshable && f.isAdded()) ((Refreshable) f).refresh();
                }));
    }

    /** Open an external URL. */
    public void openUrl(String url) {
        // Any failure to start the viewer, such as no app for the URL, is swallowed and the user
        // sees nothing.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception ignored) {}
    }

    /**
     * Persists read access, reads the display name, probes the tracks on a background thread, then
     * on the UI thread either rejects a video with no audio or requires sign-in before the options
     * sheet.
     */
    private void onPicked(Uri uri) {
        if (uri == null) return;
        try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
        catch (SecurityException ignored) {}
        // displayName queries the content resolver; it runs here on the main thread, before the
        // probe thread starts.
        final String name = displayName(uri);
        // Probe off the main thread, then prompt.
        Thread t = new Thread(() -> {
            boolean isVideo = false; String probeErr = null;
            try {
                MediaSupport.ProbeResult pr = MediaSupport.probe(this, uri);
                isVideo = pr.hasVideo;
                if (isVideo && !pr.hasAudio) probeErr = "This video has no audio track";
            } catch (Exception probeFailed) {
                // An unreadable file keeps the kind its type names, so a video still gets video options.
                String type = getContentResolver().getType(uri);
                isVideo = type != null && type.startsWith("video/");
            }
            final boolean video = isVideo; final String err = probeErr;
            runOnUiThread(() -> {
                if (err != null) { Toast.makeText(this, err, Toast.LENGTH_LONG).show(); return; }
                // Uploading needs a signed-in user.
                auth().requireLogin(this, "Sign in to upload and clean your recordings.",
                        () -> optionsSheet(uri.toString(), name, video));
            });
        }, "probe");
        t.setDaemon(true);
        t.start();
    }

    /** The WorkRequest for a queue entry: export entries run the export worker; everything
     *  else runs the noise job worker on a connected network with exponential backoff. */
    private OneTimeWorkRequest requestFor(com.pririto.noiseremover.job.LocalQueue q) {
        // Export entries pass their id as entryId, with no network constraint or backoff set.
        // Noise jobs pass clientJobId, wait for a connected network and retry with exponential
        // backoff from 30 s (30, 60, 120 s and so on, within WorkManager's cap).
        if ("export".equals(q.type))
            return new OneTimeWorkRequest.Builder(ExportWorker.class)
                    .setInputData(new Data.Builder().putString(ExportWorker.KEY_ENTRY, q.clientJobId).build()).build();
        return new OneTimeWorkRequest.Builder(NoiseJobWorker.class)
                .setInputData(new Data.Builder().putString(NoiseJobWorker.KEY_ID, q.clientJobId).build())
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, java.util.concurrent.TimeUnit.SECONDS)
                .build();
    }

    /** Enqueue one entry's worker under its unique name, keeping any existing work. */
    private void enqueue(com.pririto.noiseremover.job.LocalQueue q) {
        // With KEEP, enqueueing again under the same clientJobId is ignored while earlier work for
        // that name is still pending.
        androidx.work.WorkManager.getInstance(this)
                .enqueueUniqueWork(q.clientJobId, ExistingWorkPolicy.KEEP, requestFor(q));
    }

    /** Enqueue a worker for every queued/submitted job, keeping any work already under its name. */
    public void kickQueued() {
        // Only queued and submitted entries are enqueued; done, failed and cancelled entries are
        // skipped.
        for (com.pririto.noiseremover.job.LocalQueue q : com.pririto.noiseremover.job.LocalQueue.all(this)) {
            if (!"queued".equals(q.phase) && !"submitted".equals(q.phase)) continue;
            // KEEP leaves a running upload or a pending run as it is, so its progress isn't lost.
            enqueue(q);
        }
    }

    /**
     * Prefers the provider's DISPLAY_NAME. On a missing column, a null value, an empty cursor or a
     * failed query it falls back to the uri's last path segment, then to "audio".
     */
    private String displayName(Uri uri) {
        // try-with-resources closes the cursor, and a null cursor is allowed by the check below.
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (i >= 0 && c.getString(i) != null) return c.getString(i);
            }
        } catch (Exception ignored) {}
        String last = uri.getLastPathSegment();
        return last == null ? "audio" : last;
    }

    /** Per-file wizard: pick what to keep + quality + format, then queue the upload. For a video
     *  the format row is hidden and the voice + background Studio mode is the default. */
    private void optionsSheet(String uriStr, String name, boolean isVideo) {
        // Sizes are given in dp and multiplied by the screen density, so 20 dp is 60 px at density
        // 3.
        BottomSheetDialog sheet = new BottomSheetDialog(this);
        float dp = getResources().getDisplayMetrics().density;
        int pad = (int) (20 * dp);
        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText((isVideo ? "🎬 " : "🎵 ") + name); title.setTextSize(16);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setTextColor(getColor(R.color.nr_text));
        root.addView(title);

        // Option order is fixed: radioGroup gives each button its index as id, and the click
        // handler maps ids 0 to 3 to vocals, instrumental, both and speakers.
        RadioGroup keep = radioGroup(root, "What do you want?", new String[]{
                "Clean voice (remove background)", "Background only (remove voice)",
                "🎚 Studio — voice + background tracks", "👥 Studio — one track per person"});
        // For a video the third option (index 2, voice plus background Studio) replaces the first
        // as the default.
        if (isVideo) ((RadioButton) keep.getChildAt(2)).setChecked(true); // Studio default for video

        // "How many people?" — only relevant to the per-person mode; shown once it's picked.
        final android.widget.LinearLayout voicesBox = new android.widget.LinearLayout(this);
        voicesBox.setOrientation(android.widget.LinearLayout.VERTICAL);
        // People ids: 0 is automatic, and 1 to 3 stand for 2 to 4 speakers.
        final RadioGroup people = radioGroup(voicesBox,
                "How many people are talking? (set it if voices get merged)",
                new String[]{"Let the AI decide", "2", "3", "4"});
        voicesBox.setVisibility(View.GONE);
        root.addView(voicesBox);
        // id 3 is the per-person option; the box hides again when any other option is chosen, and
        // its choice is used only when keep is speakers.
        keep.setOnCheckedChangeListener((g, id) ->
                voicesBox.setVisibility(id == 3 ? View.VISIBLE : View.GONE));

        // Balanced (index 1) is checked by default, overriding radioGroup's first-option default.
        RadioGroup quality = radioGroup(root, "Quality",
                new String[]{"Fast", "Balanced", "Best (slower)"});
        ((RadioButton) quality.getChildAt(1)).setChecked(true);

        final RadioGroup format;
        // Videos get no format group; format stays null and the entry is stored as WAV.
        if (isVideo) {
            format = null;   // no audio output format for a video
        } else {
            format = radioGroup(root, "Output format", new String[]{"WAV (lossless)", "MP3 (smaller)"});
        }

        TextView usage = new TextView(this); usage.setTextSize(12);
        usage.setTextColor(getColor(R.color.muted)); usage.setPadding(0, (int)(dp*10),0,0);
        usage.setText("Checking your credits…");
        root.addView(usage);
        // Fills the credits line asynchronously; the sheet shows the placeholder until the server
        // answers.
        refreshUsageInto(usage);

        MaterialButton go = new MaterialButton(this);
        go.setText("Remove noise"); go.setAllCaps(false);
        android.widget.LinearLayout.LayoutParams gp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        gp.topMargin = (int) (10 * dp);
        root.addView(go, gp);

        go.setOnClickListener(v -> {
            // The choices are read into a new LocalQueue entry, which is saved before enqueue
            // because the worker is given only its clientJobId.
            sheet.dismiss();
            com.pririto.noiseremover.job.LocalQueue q = com.pririto.noiseremover.job.LocalQueue.create(this, uriStr, name, isVideo);
            int kid = keep.getCheckedRadioButtonId();
            q.keep = kid == 1 ? "instrumental" : (kid == 2 ? "both" : (kid == 3 ? "speakers" : "vocals"));
            int sid = people.getCheckedRadioButtonId();   // 0 = auto, 1=2, 2=3, 3=4
            // Example: keep speakers with the "3" option (id 2) stores 3 speakers; automatic (id
            // 0), or any other keep mode, stores 0.
            q.numSpeakers = "speakers".equals(q.keep) && sid >= 1 ? sid + 1 : 0;
            int qid = quality.getCheckedRadioButtonId();
            // Fast is id 0 and Best is id 2; anything else, including Balanced, maps to balanced.
            q.quality = qid == 0 ? "fast" : (qid == 2 ? "best" : "balanced");
            q.format = (format != null && format.getCheckedRadioButtonId() == 1) ? "MP3" : "WAV";
            q.addLog("Added: " + name + (isVideo ? " (video)" : " (audio)") + " · " + q.keep + " · "
                    + q.quality + " · " + q.format);
            q.save(this);
            enqueue(q);   // unique name == clientJobId
            // kickQueued then walks every queued or submitted entry, keeping work already under
            // the same names.
            kickQueued(); // pick it up (and any other queued jobs) right away
            onChanged();
        });
        sheet.setContentView(root);
        sheet.show();
    }

    /**
     * Adds a label and a radio group to parent. Button ids equal their index, which every
     * getCheckedRadioButtonId reader in this activity depends on, and the first option starts
     * checked so each group begins with a selection.
     */
    private RadioGroup radioGroup(android.widget.LinearLayout parent, String label, String[] options) {
        TextView t = new TextView(this); t.setText(label); t.setTextSize(13);
        t.setTextColor(getColor(R.color.muted));
        t.setPadding(0, (int)(10 * getResources().getDisplayMetrics().density), 0, 0);
        parent.addView(t);
        RadioGroup g = new RadioGroup(this);
        for (int i = 0; i < options.length; i++) {
            RadioButton rb = new RadioButton(this); rb.setId(i); rb.setText(options[i]); rb.setTextSize(14);
            g.addView(rb);
        }
        ((RadioButton) g.getChildAt(0)).setChecked(true);
        parent.addView(g);
        return g;
    }

    /** Number of jobs still running, for the bell badge. */
    public int activeJobCount() {
        // Counts queued and submitted entries, the same two phases that renderJobs and kickQueued
        // treat as active.
        int n = 0;
        for (com.pririto.noiseremover.job.LocalQueue e : com.pririto.noiseremover.job.LocalQueue.all(this))
            if ("queued".equals(e.phase) || "submitted".equals(e.phase)) n++;
        return n;
    }

    private BottomSheetDialog jobsSheet;
    private android.widget.LinearLayout jobsSheetList;
    private final android.os.Handler jobsSheetHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Re-renders the open sheet every 1.5 s. It stops rescheduling itself once the sheet is
     * dismissed, because the dismiss listener nulls both fields.
     */
    private final Runnable jobsSheetTick = new Runnable() {
        @Override public void run() {
            if (jobsSheet == null || !jobsSheet.isShowing() || jobsSheetList == null) return;
            renderJobs(jobsSheetList, 100);
            jobsSheetHandler.postDelayed(this, 1500);
        }
    };

    /** Open the all-jobs bottom sheet. */
    public void showJobsSheet() {
        final float dp = getResources().getDisplayMetrics().density;
        jobsSheet = new BottomSheetDialog(this);
        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        android.widget.LinearLayout box = new android.widget.LinearLayout(this);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        box.setPadding((int) (16 * dp), (int) (16 * dp), (int) (16 * dp), (int) (16 * dp));
        TextView header = new TextView(this);
        header.setText("🔔 Jobs"); header.setTextSize(17);
        header.setTypeface(null, android.graphics.Typeface.BOLD);
        header.setTextColor(getColor(R.color.heading));
        box.addView(header);
        jobsSheetList = new android.widget.LinearLayout(this);
        jobsSheetList.setOrientation(android.widget.LinearLayout.VERTICAL);
        box.addView(jobsSheetList);
        scroll.addView(box);
        // The scroll view is at least 40% of the screen height, e.g. 960 px on a display 2400 px
        // tall.
        scroll.setMinimumHeight((int) (getResources().getDisplayMetrics().heightPixels * 0.4f));
        jobsSheet.setContentView(scroll);
        // Clearing the fields here is what ends the jobsSheetTick loop.
        jobsSheet.setOnDismissListener(d -> { jobsSheet = null; jobsSheetList = null; });
        renderJobs(jobsSheetList, 100);
        jobsSheet.show();
        // The first tick is scheduled after the immediate render, which starts the 1.5 s refresh
        // loop.
        jobsSheetHandler.postDelayed(jobsSheetTick, 1500);
    }

    /** Build a job-list bell that opens the jobs sheet. */
    public TextView makeJobsBell() {
        final float dp = getResources().getDisplayMetrics().density;
        TextView bell = new TextView(this);
        bell.setTextSize(16);
        bell.setPadding((int) (10 * dp), (int) (4 * dp), (int) (4 * dp), (int) (4 * dp));
        // The badge is set once here; this method does not update it later, and refreshJobsBell
        // redraws it.
        refreshJobsBell(bell);
        bell.setOnClickListener(v -> showJobsSheet());
        return bell;
    }

    /** Refresh a bell's badge + color from {@link #activeJobCount} (safe to call any time). */
    public void refreshJobsBell(TextView bell) {
        int n = activeJobCount();
        // With active jobs the bell shows the count, e.g. "🔔 2", in a fixed highlight colour; with
        // none it returns to the muted colour.
        bell.setText(n > 0 ? "🔔 " + n : "🔔");
        bell.setTextColor(n > 0 ? 0xFF4E8DF5 : getColor(R.color.muted));
    }

    /**
     * Build the job list into {@code container}, rendering at most {@code max} cards (0 = all).
     * Re-called on interval ticks to keep live progress fresh.
     */
    public void renderJobs(android.widget.LinearLayout container, int max) {
        // Rebuilds the list from scratch on every call, so the cards reflect the stored phases
        // plus JobBus live state at the moment of the call.
        container.removeAllViews();
        java.util.List<com.pririto.noiseremover.job.LocalQueue> all =
                com.pririto.noiseremover.job.LocalQueue.all(this);
        float dp = getResources().getDisplayMetrics().density;
        int shown = 0;
        for (com.pririto.noiseremover.job.LocalQueue e : all) {
            // shown++ runs only when max > 0, so with max 2 the first two cards render and the
            // third iteration breaks; max 0 renders every entry.
            if (max > 0 && shown++ >= max) break;
            android.widget.LinearLayout row = new android.widget.LinearLayout(this);
            row.setOrientation(android.widget.LinearLayout.VERTICAL);
            row.setBackgroundResource(R.drawable.bg_card);
            int pad = (int) (14 * dp);
            row.setPadding(pad, pad, pad, pad);
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = (int) (8 * dp); row.setLayoutParams(lp);

            TextView n = new TextView(this);
            n.setText((e.isVideo ? "🎬 " : "🎵 ") + e.name); n.setTextColor(getColor(R.color.nr_text)); n.setTextSize(15);
            row.addView(n);
            // Whole card opens the job-details log.
            row.setOnClickListener(v -> detailDialog(e));

            // Live status from the in-memory bus.
            JobBus.Live live = JobBus.get().liveOf(e.clientJobId);
            TextView stage = new TextView(this); stage.setTextSize(12.5f);
            // phase decides the stage text; any phase other than done, failed or cancelled falls
            // to the default branch and reads as queued or submitted.
            switch (e.phase) {
                case "done":
                    stage.setTextColor(getColor(R.color.ok));
                    stage.setText(e.note != null ? "✓ " + e.note : "✓ Done — saved to your library");
                    break;
                case "failed":
                    stage.setTextColor(getColor(R.color.danger)); stage.setText("✗ " + (e.error != null ? e.error : "Failed")); break;
                case "cancelled":
                    stage.setTextColor(getColor(R.color.muted)); stage.setText("Cancelled"); break;
                default: // queued | submitted
                    stage.setTextColor(getColor(R.color.muted));
                    // A live stage from JobBus takes precedence over the stored-phase text.
                    stage.setText(live != null ? live.stage
                            : ("submitted".equals(e.phase) ? "Resuming — the server is still working on this job"
                               : "Queued — uploads automatically when the server is reachable"));
            }
            row.addView(stage);
            // The bar appears only for active jobs whose live percent is non-negative, so a
            // negative percent shows the stage text without a bar.
            if (("queued".equals(e.phase) || "submitted".equals(e.phase)) && live != null && live.percent >= 0) {
                android.widget.ProgressBar pb = new android.widget.ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                pb.setMax(100); pb.setProgress(live.percent);
                row.addView(pb);
            }

            android.widget.LinearLayout actions = new android.widget.LinearLayout(this);
            actions.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            actions.setGravity(android.view.Gravity.END);
            // "both" / "speakers" produce multi-track results; only those open in the Studio.
            boolean hasSpeakers = "both".equals(e.keep) || "speakers".equals(e.keep);
            // Branches are tested in order. Multi-track done results get Studio, other done
            // results need a resultUri for Play, Share and Plan, active jobs get Cancel, and the
            // rest, including a done entry with no resultUri, get Retry.
            if ("done".equals(e.phase) && hasSpeakers) {
                actions.addView(action("🎚 Open Studio", v -> {
                    Intent i = new Intent(this, StudioActivity.class);
                    i.putExtra(StudioActivity.EXTRA_ID, e.clientJobId); startActivity(i); }));
                // Remove deletes the stored entry and calls onChanged, so the list and the done
                // count are rebuilt at once.
                actions.addView(action("Remove", v -> { e.delete(this); onChanged(); }));
            } else if ("done".equals(e.phase) && e.resultUri != null) {
                actions.addView(action("▶ Play", v -> openResult(e, false)));
                actions.addView(action("Share", v -> openResult(e, true)));
                // Videos and exported MP4/GIF results can be scheduled.
                if (e.isVideo || "mp4".equals(e.exportKind) || "gif".equals(e.exportKind))
                    actions.addView(action("📅 Plan", v -> schedulePost(e)));
                actions.addView(action("Remove", v -> { e.delete(this); onChanged(); }));
            } else if ("queued".equals(e.phase) || "submitted".equals(e.phase)) {
                actions.addView(action("Cancel", v -> cancelJob(e)));
            } else { // everything else can be retried
                actions.addView(action("Retry", v -> {
                    // Retry resets the phase to queued and clears the error before saving, so
                    // activeJobCount and kickQueued see the entry as pending; enqueue then uses
                    // KEEP under the same clientJobId. A cancel or failure deleted the staged
                    // upload, and the server job is gone or failed, so the run starts over from
                    // the source file.
                    e.phase = "queued"; e.error = null; e.uploadPath = null; e.serverJobId = null; e.save(this);
                    enqueue(e); onChanged(); }));
                actions.addView(action("Remove", v -> { e.delete(this); onChanged(); }));
            }
            row.addView(actions);
            container.addView(row);
        }
        if (all.isEmpty()) {
            TextView empty = new TextView(this); empty.setText("No jobs yet — pick an audio or video file to start.");
            empty.setTextColor(getColor(R.color.muted)); empty.setTextSize(13); container.addView(empty);
        }
    }

    /**
     * Builds a text-only action link in the accent colour, with padding given in dp.
     */
    private TextView action(String label, View.OnClickListener l) {
        TextView t = new TextView(this); t.setText(label); t.setTextColor(getColor(R.color.accent)); t.setTextSize(14);
        float dp = getResources().getDisplayMetrics().density;
        t.setPadding((int)(14*dp), (int)(8*dp), (int)(4*dp), (int)(2*dp));
        t.setOnClickListener(l);
        return t;
    }

    /** Job details: selected options, timestamps, server job id and the activity log. */
    private void detailDialog(com.pririto.noiseremover.job.LocalQueue e) {
        // Builds a plain-text summary, then shows it in a scrollable monospace dialog whose Copy
        // button puts the same text on the clipboard.
        StringBuilder sb = new StringBuilder();
        sb.append(e.name).append(e.isVideo ? "  (video)" : "  (audio)").append('\n');
        sb.append("Mode: ").append(e.keep).append(" · ").append(e.quality).append(" · ").append(e.format).append('\n');
        // Locale.ROOT keeps the month abbreviation the same whatever the device locale; createdAt
        // is read as epoch milliseconds by Date.
        sb.append("Added: ").append(new java.text.SimpleDateFormat("d MMM HH:mm", java.util.Locale.ROOT)
                .format(new java.util.Date(e.createdAt))).append('\n');
        if (e.serverJobId != null) sb.append("Server job: ").append(e.serverJobId).append('\n');
        if (e.error != null) sb.append("Error: ").append(e.error).append('\n');
        if (e.note != null) sb.append("Note: ").append(e.note).append('\n');
        sb.append('\n');
        // The log is reloaded from storage because e is the snapshot captured when the card was
        // built; if the entry is gone, the snapshot's log is used.
        com.pririto.noiseremover.job.LocalQueue fresh = com.pririto.noiseremover.job.LocalQueue.load(this, e.clientJobId);
        java.util.List<String> log = fresh != null ? fresh.log : e.log;
        if (log.isEmpty()) sb.append("(no activity yet)");
        for (String line : log) sb.append(line).append('\n');
        String text = sb.toString();

        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        TextView tv = new TextView(this);
        tv.setTypeface(android.graphics.Typeface.MONOSPACE);
        tv.setTextSize(12);
        tv.setTextColor(getColor(R.color.nr_text));
        int p = (int) (14 * getResources().getDisplayMetrics().density);
        tv.setPadding(p, p, p, p);
        tv.setText(text);
        sv.addView(tv);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Job details")
                .setView(sv)
                .setPositiveButton("Close", null)
                .setNeutralButton("Copy", (d, w) -> {
                    ((android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                            .setPrimaryClip(android.content.ClipData.newPlainText("job", text));
                    Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    /** Cancel a running/queued job: mark it cancelled, raise its cancel flag and stop its work. */
    private void cancelJob(com.pririto.noiseremover.job.LocalQueue e) {
        // Asks for confirmation first; choosing "Keep it" changes nothing.
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage("Cancel \"" + e.name + "\"?")
                .setPositiveButton("Cancel job", (d, w) -> {
                    // Order matters. The cancelled phase is saved first so kickQueued and the list
                    // stop treating the entry as active. It is set on the stored entry, not on the
                    // card's older copy, so the worker's server job id stays for its clean-up.
                    // Next the in-process cancel flag is raised for a worker already running, then
                    // the unique work is cancelled. Last, the live entry is cleared.
                    com.pririto.noiseremover.job.LocalQueue now = com.pririto.noiseremover.job.LocalQueue.load(this, e.clientJobId);
                    if (now == null) now = e;
                    now.phase = "cancelled"; now.save(this);
                    JobBus.get().cancelFlag(e.clientJobId).set();
                    androidx.work.WorkManager.getInstance(this).cancelUniqueWork(e.clientJobId);
                    JobBus.get().clear(e.clientJobId);
                    onChanged();
                })
                .setNegativeButton("Keep it", null)
                .show();
    }

    /** MIME for share/play of a result: the content resolver's type, else derived from the
     *  name and stored export kind. */
    private String mimeOf(Uri uri, com.pririto.noiseremover.job.LocalQueue e) {
        // The resolver's type is used when present. Otherwise the export kind is appended to the
        // name as an extension: name "talk" with kind "gif" is looked up as "talk.gif", and a null
        // or empty kind adds nothing.
        String mt = null;
        try { mt = getContentResolver().getType(uri); } catch (Exception ignored) {}
        if (mt != null && !mt.isEmpty()) return mt;
        return com.pririto.noiseremover.export.ExportRules.mimeForName(
                (e.name == null ? "" : e.name)
                        + (e.exportKind == null || e.exportKind.isEmpty() ? "" : "." + e.exportKind),
                e.isVideo);
    }

    /** Open the Plan Sheet for this finished result with a default slot. */
    private void schedulePost(com.pririto.noiseremover.job.LocalQueue e) {
        // Passes no window hint, so scheduleVideo takes the soonest future window of any name.
        scheduleVideo(e.resultUri, mimeOf(Uri.parse(e.resultUri), e), e.name, null /* default window */);
    }

    /**
     * Open the Plan Sheet seeded with {@code videoUri}, at the soonest upcoming posting window.
     * {@code windowLabelHint} prefers a window of that name.
     */
    public void scheduleVideo(String videoUri, String mimeType, String title, String windowLabelHint) {
        // Scan today + 7 days for the soonest window that hasn't started yet.
        Calendar when = Calendar.getInstance();
        // when starts at local midnight today; each candidate time is that day's midnight plus the
        // window's start in minutes.
        when.set(Calendar.HOUR_OF_DAY, 0); when.set(Calendar.MINUTE, 0);
        when.set(Calendar.SECOND, 0); when.set(Calendar.MILLISECOND, 0);
        String prefs = com.pririto.noiseremover.schedule.PostStore.windowsJson(this);
        long now = System.currentTimeMillis();
        PostRules.Window best = null;
        // Days 0 to 7 are scanned, eight days in all, and the outer loop stops as soon as a window
        // is chosen.
        for (int d = 0; d < 8 && best == null; d++) {
            Calendar day = (Calendar) when.clone();
            day.add(Calendar.DATE, d);
            // Calendar months are zero-based, so one is added before calling dayOfWeek.
            int dow = PostRules.dayOfWeek(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
                    day.get(Calendar.DAY_OF_MONTH));
            for (PostRules.Window w : PostRules.windowsFor(dow, prefs)) {
                // Example: a window with startMin 1080 is due at midnight plus 64,800,000 ms, i.e.
                // 18:00, and is skipped if that time has already passed.
                long due = day.getTimeInMillis() + (long) w.startMin * 60_000L;
                if (due <= now) continue;
                // Today and tomorrow only the hinted window counts; from day 2 on any window does.
                if (windowLabelHint != null && d < 2 && !windowLabelHint.equalsIgnoreCase(w.name)) continue;
                // when becomes that day's midnight; ScheduleSheet receives that midnight and the
                // chosen window as separate arguments.
                when = day; best = w; break;
            }
        }
        // A hint that never matched: retry unhinted.
        if (best == null && windowLabelHint != null) {
            // The retry passes a null hint, so it cannot recurse again, since recursion happens
            // only when a hint is set.
            scheduleVideo(videoUri, mimeType, title, null);
            return;
        }
        // If no window was found even without a hint, best is null and when is still today's
        // midnight.
        com.pririto.noiseremover.ui.schedule.ScheduleSheet.create(this, when.getTimeInMillis(), best,
                null /* no caption yet */,
                () -> {
                    Fragment f = getSupportFragmentManager().findFragmentByTag("schedule");
                    if (f instanceof Refreshable && f.isAdded()) ((Refreshable) f).refresh();
                }, videoUri, mimeType, title);
    }

    /**
     * Play uses ACTION_VIEW with data and type; Share uses ACTION_SEND with the uri as a stream
     * inside a chooser. Both grant the receiving app read access, and any failure, such as no
     * matching app, shows the toast.
     */
    private void openResult(com.pririto.noiseremover.job.LocalQueue e, boolean share) {
        try {
            Uri u = Uri.parse(e.resultUri);
            String mt = mimeOf(u, e);
            Intent i = share
                    ? new Intent(Intent.ACTION_SEND).setType(mt).putExtra(Intent.EXTRA_STREAM, u)
                    : new Intent(Intent.ACTION_VIEW).setDataAndType(u, mt);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(share ? Intent.createChooser(i, "Share") : i);
        } catch (Exception e2) { Toast.makeText(this, "No app can open this file", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Formats whole seconds: 59 gives "59s" and 125 gives "2m 5s"; minutes are not rolled into
     * hours, so 3600 gives "60m 0s".
     */
    public static String fmtDur(long s) { return (s < 60 ? s + "s" : (s / 60) + "m " + (s % 60) + "s"); }

    /** Show the credits line for the wizard (1 credit = 10 s of AI audio). */
    public void refreshUsageInto(TextView tv) {
        // Fetches credits on a background thread with the current bearer token, builds one line of
        // text, then updates the view on the UI thread.
        Thread t = new Thread(() -> {
            String out; ServerClient.Credits c = null;
            try {
                c = ServerClient.credits(auth().bearer());
                out = c.unlimited ? "Pro ✓ — unlimited, no ads"
                    : "Credits: " + c.spendable() + " (" + c.freeLeft + " free this month) · "
                      + "1 credit = 10 s of AI audio";
            } catch (Exception e) {
                // Any failure gives a sign-in hint when signed out and an unavailable note when
                // signed in.
                out = auth().signedIn() ? "Credits: unavailable right now" : "Sign in to see your credits";
            }
            final String text = out; final ServerClient.Credits fc = c;
            runOnUiThread(() -> {
                // The text is set only while the view is attached, or when it has no parent at
                // all; a view still inside a dismissed sheet is skipped.
                if (tv.isAttachedToWindow() || tv.getParent() == null) tv.setText(text);
                // Only a real response updates the cache.
                if (fc != null) com.pririto.noiseremover.billing.CreditsCache.store(this, fc);
                // maybeShowAd runs after the cache store and rechecks the unlimited preference.
                maybeShowAd(); // in-app ads only for non-unlimited users
            });
        }, "usage");
        t.setDaemon(true);
        t.start();
    }

    /** Show the banner for anyone without a cached unlimited entitlement; hide it otherwise.
     *  The banner is loaded at most once until hidden. */
    private void maybeShowAd() {
        // The unlimited flag in the "account" preferences decides. When it is set, the banner is
        // hidden and the latch reset so it can load again later. When it is unset, the banner is
        // requested once.
        if (getSharedPreferences("account", MODE_PRIVATE).getBoolean("unlimited", false)) {
            adLoaded = false; Banner.hide(findViewById(R.id.ad_container)); return;
        }
        if (adLoaded) return;
        // Banner.show's return value sets the latch, so a show that fails is tried again on the
        // next call.
        adLoaded = Banner.show(this, findViewById(R.id.ad_container));
        Rewarded.preload(this); // warm the rewarded ad while the banner shows
    }

    /** Optional "free credits" rewarded ad — only offered to non-unlimited users with a
     *  ready ad; an unready ad just preloads for next time. */
    public void offerRewardForMinutes(String reason) {
        // Unlimited accounts get no offer; if no rewarded ad is ready, one is preloaded and
        // nothing is shown this time.
        if (getSharedPreferences("account", MODE_PRIVATE).getBoolean("unlimited", false)) return;
        if (!Rewarded.available()) { Rewarded.preload(this); return; }
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Free credits?")
                .setMessage(reason + "\n\nWatch a short ad and we'll add 30 credits to your "
                        + "account — for AI audio, packs and made-for-you videos.")
                .setPositiveButton("Watch", (d, w) -> Rewarded.show(this, () ->
                        // Give the grant a moment, then refresh.
                        findViewById(R.id.fragment_host).postDelayed(() -> {
                            // onChanged here refreshes the current tab; its done-count check finds
                            // no new completion unless a job finished meanwhile, so the offer does
                            // not repeat itself.
                            Toast.makeText(this, "Credits added — see the Credits tab",
                                    Toast.LENGTH_LONG).show();
                            onChanged();
                        }, 4000)))
                .setNegativeButton("No thanks", null)
                .show();
    }

    /** Offline-tolerant server status dialog: health fields, or a "queued jobs will wait" note. */
    public void serverStatusDialog() {
        // Reads the health JSON on a background thread with 8 s connect and read timeouts, then
        // shows the result in a dialog on the UI thread.
        Thread t = new Thread(() -> {
            String body;
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                        System.getProperty("noiseremover.server", "https://server.example")
                                + "/api/health").openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                String b;
                try (java.io.InputStream in = c.getInputStream()) {
                    b = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                } finally { c.disconnect(); }
                org.json.JSONObject h = new org.json.JSONObject(b);
                // Missing fields read as "?", which friendly turns into the offline text like any
                // other unknown value.
                body = "Server: v" + h.optString("version", "?") + " ✓"
                        + "\nAI denoiser: " + friendly(h.optString("separator", "?"))
                        + "\nSpeaker splitting: " + friendly(h.optString("speaker", "?"))
                        + "\nSigned in: " + (auth().signedIn() ? auth().userLabel() : "no");
            } catch (Exception e) {
                // Any failure, including an HTTP error status or unparsable JSON, gives this same
                // message.
                body = "Can't reach the server right now — queued jobs will wait and retry automatically.";
            }
            final String text = body;
            runOnUiThread(() -> new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Server status").setMessage(text)
                    .setPositiveButton("Close", null).show());
        }, "health");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Maps the health values up, loading and unset to readable text; every other value reads as
     * offline.
     */
    private static String friendly(String backend) {
        if ("up".equals(backend)) return "online ✓";
        if ("loading".equals(backend)) return "starting up…";
        if ("unset".equals(backend)) return "not configured";
        return "offline — jobs will wait";
    }

}
