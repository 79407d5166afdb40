/*
 * Runs a multi-camera capture session from this phone: it creates a RemoteCaptureHost over an
 * output folder, starts a TLS CastServer on a background thread so other phones can join through a
 * link and QR code, and can add this phone's camera as a LocalCamSource. A 250 ms main-thread tick
 * feeds each camera's motion to an AutoDirector while recording and logs the chosen live angles in
 * a ProgramLog. Each tick also redraws the programme strip and the grid of angles. onCreate must
 * build the views and the host before the session or camera starts. Finishing returns the host's
 * clip paths and the programme log as JSON.
 */
package com.pririto.noiseremover.ui.capture;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.view.PreviewView;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.google.android.material.button.MaterialButton;
import com.pririto.noiseremover.R;
import com.pririto.noiseremover.audio.LevelMeter;
import com.pririto.noiseremover.capture.AutoDirector;
import com.pririto.noiseremover.capture.CaptureService;
import com.pririto.noiseremover.capture.GrowingFileDataSource;
import com.pririto.noiseremover.capture.LocalCamSource;
import com.pririto.noiseremover.capture.ProgramLog;
import com.pririto.noiseremover.capture.RemoteCaptureHost;
import com.pririto.noiseremover.cast.CastController;
import com.pririto.noiseremover.cast.CastServer;
import com.pririto.noiseremover.cast.Qr;
import com.pririto.noiseremover.net.SelfSignedTls;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * The control surface for a multi-camera capture session.
 *
 * <p>It runs this phone's own camera as a LocalCamSource, serves the join page
 * to other phones over TLS, and shows a programme strip plus a grid of every
 * joined angle while the director picks what is live.
 */
public class RemoteCaptureActivity extends AppCompatActivity {

    /**
     * Intent keys: EXTRA_DIR is read in onCreate as the output folder path, and the two RESULT_
     * keys carry the clip paths and the programme JSON back to the caller.
     */
    public static final String EXTRA_DIR = "dir";
    public static final String RESULT_FILES = "files";
    public static final String RESULT_PROGRAM = "program";

    /**
     * Request code for the permission dialog; onRequestPermissionsResult ignores results carrying
     * any other code.
     */
    private static final int REQ_PERMS = 73;

    /**
     * Created once in onCreate before the session starts. startLocalCamera, tick, refresh and
     * toggleRoll all do nothing while it is null.
     */
    private RemoteCaptureHost host;
    /**
     * Stays null until the background start succeeds and onStarted runs on a live screen;
     * onDestroy stops it only if it was set.
     */
    private CastServer server;
    private File outDir;

    /**
     * Shared by tick, which asks it for cuts, and by the tiles and buttons, which pin and unpin
     * angles.
     */
    private final AutoDirector director = new AutoDirector(AutoDirector.Settings.defaults());
    private final ProgramLog program = new ProgramLog();
    /**
     * True means the director's own cuts go on air. The Auto button, a tile's pin button and the
     * start of every take all change it.
     */
    private boolean autoDirect = true;

    /**
     * rolling, takeStartMs and micSourceId are read on every tick. Programme times are
     * milliseconds since takeStartMs, and micSourceId is the camera id recorded as the sound
     * source.
     */
    private boolean rolling;
    private long takeStartMs;
    private String micSourceId;

    // ---- programme strip ----
    private PlayerView programView;
    /**
     * Three stacked views share the main programme cell, and showProgram keeps only one of them
     * visible at a time.
     */
    private PreviewView localPreview;
    private ImageView programStill;
    private ImageView secondCell;
    /**
     * playingCamId and playingFile identify what the current player follows, so playRemote can
     * keep that player across ticks.
     */
    private ExoPlayer player;
    private String playingCamId;
    private File playingFile;
    private TextView programLabel;

    // ---- local camera (this device as an angle) ----
    private LocalCamSource localCam;

    // ---- controls ----
    private TextView statusText;
    private TextView autoBtn;
    private MaterialButton rollBtn;
    private GridLayout grid;
    private ImageView qr;
    private TextView linkText;
    private View linkCard;
    private LinearLayout root;

    /**
     * All UI work and the tick loop run on the main looper. The background start thread posts its
     * results here.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Screen density used to turn dp sizes into pixels; for example, 14 * dp at a density of 2.75
     * gives 38.5, which the int cast truncates to 38 px.
     */
    private float dp;

    // ==================================================================

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        dp = getResources().getDisplayMetrics().density;
        String dir = getIntent().getStringExtra(EXTRA_DIR);
        // With no EXTRA_DIR, clips go to a "remote" folder under the app's private files
        // directory. The mkdirs result is ignored, so an existing folder is fine.
        outDir = dir != null ? new File(dir) : new File(getFilesDir(), "remote");
        //noinspection ResultOfMethodCallIgnored
        outDir.mkdirs();

        // The views must exist before startSession, because with no Wi-Fi that method writes
        // straight into linkText and qr.
        setContentView(buildUi());

        // The host must exist before startSession and startLocalCamera: the server is built around
        // it, and startLocalCamera returns early while it is null.
        host = new RemoteCaptureHost(this, outDir);

        startSession();

        // This device's own angle needs the camera; other devices can join without it.
        if (missingPermissions().length > 0) {
            // The request asks for camera and microphone together. The result handler then checks
            // only the camera, so a denied microphone still lets the local angle start.
            requestPermissions(missingPermissions(), REQ_PERMS);
        } else {
            startLocalCamera();
        }

        // Starts the tick loop, which re-posts itself every 250 ms until onDestroy removes it.
        ui.post(tick);
    }

    /**
     * Returns the subset of CAMERA and RECORD_AUDIO not yet granted; an empty array means the
     * local camera can start at once.
     */
    private String[] missingPermissions() {
        List<String> needed = new java.util.ArrayList<>();
        String[] caps = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        for (String p : caps) if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) needed.add(p);
        return needed.toArray(new String[0]);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        super.onRequestPermissionsResult(code, p, r);
        if (code != REQ_PERMS) return;
        // Runs again on every matching result. startLocalCamera's own null check stops it from
        // creating a second camera.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startLocalCamera();
        } else {
            Toast.makeText(this, "Without the camera permission this phone cannot be an angle — other devices can still join", Toast.LENGTH_LONG).show();
        }
    }

    // ==================================================================
    // UI
    // ==================================================================

    private View buildUi() {
        // Builds the whole screen in code inside one scroll view. From top to bottom it holds the
        // header, status, programme label and strip, record button, grid, join card and finish
        // button. The fields assigned here are the ones refresh later updates.
        ScrollView scroll = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (14 * dp);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(getColor(R.color.nr_bg));
        scroll.addView(root);

        // ---- header ----
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this);
        title.setText("🎛 Multicam");
        title.setTextSize(20f);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setTextColor(getColor(R.color.heading));
        // Zero width with weight 1 lets the title take all space left beside the Auto toggle.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(title);
        autoBtn = new TextView(this);
        autoBtn.setTextSize(14f);
        autoBtn.setPadding((int) (8 * dp), (int) (8 * dp), (int) (8 * dp), (int) (8 * dp));
        // Switching to Auto also clears any pin, so the director is free to cut again. Switching
        // to Manual leaves the director's state as it is.
        autoBtn.setOnClickListener(v -> {
            autoDirect = !autoDirect;
            if (autoDirect) director.unpin();
            refresh();
        });
        header.addView(autoBtn);
        root.addView(header);

        statusText = new TextView(this);
        statusText.setTextSize(12f);
        statusText.setTextColor(getColor(R.color.muted));
        root.addView(statusText);

        // ---- programme strip ----
        programLabel = new TextView(this);
        programLabel.setTextSize(12f);
        programLabel.setTypeface(null, android.graphics.Typeface.BOLD);
        programLabel.setTextColor(getColor(R.color.accent));
        programLabel.setPadding(0, (int) (10 * dp), 0, (int) (4 * dp));
        root.addView(programLabel);
        root.addView(buildProgramme());

        // ---- rolling ----
        rollBtn = new MaterialButton(this);
        rollBtn.setText("● Record every camera");
        rollBtn.setAllCaps(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (12 * dp);
        rollBtn.setLayoutParams(lp);
        rollBtn.setOnClickListener(v -> toggleRoll());
        root.addView(rollBtn);

        // ---- grid of angles ----
        grid = new GridLayout(this);
        // Two columns; renderGrid gives each tile weight 1 so the two columns share the width
        // equally.
        grid.setColumnCount(2);
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gp.topMargin = (int) (12 * dp);
        grid.setLayoutParams(gp);
        root.addView(grid);

        // ---- add a camera ----
        LinearLayout addCard = card();
        // Kept in a field so refresh can hide the whole join card once any remote camera is
        // present.
        linkCard = addCard;
        linkText = new TextView(this);
        linkText.setTextSize(14f);
        linkText.setTypeface(android.graphics.Typeface.MONOSPACE);
        linkText.setTextColor(getColor(R.color.nr_text));
        addCard.addView(linkText);
        qr = new ImageView(this);
        LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams((int) (150 * dp), (int) (150 * dp));
        qp.topMargin = (int) (10 * dp);
        qp.gravity = Gravity.CENTER_HORIZONTAL;
        qr.setLayoutParams(qp);
        addCard.addView(qr);

        TextView warn = new TextView(this);
        warn.setText("The other phone will say the connection is not private. That is expected — this phone signed its own certificate so it could offer the camera page at all. Tap Advanced, then Proceed. It only asks once per device.");
        warn.setTextSize(11f);
        warn.setTextColor(getColor(R.color.muted));
        warn.setPadding(0, (int) (10 * dp), 0, 0);
        addCard.addView(warn);
        root.addView(addCard);

        // ---- finish ----
        //noinspection RestrictedApi
        MaterialButton done = new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        done.setText("Finish and add the clips");
        done.setAllCaps(false);
        LinearLayout.LayoutParams doneLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        doneLp.topMargin = (int) (18 * dp);
        done.setLayoutParams(doneLp);
        // Records nothing further itself; finishWithResults closes the take, collects the files
        // and ends the screen.
        done.setOnClickListener(v -> finishWithResults());
        root.addView(done);

        return scroll;
    }

    /** The programme monitor: the live angle and, in split screen, a still of
     *  the second live angle. */
    private View buildProgramme() {
        LinearLayout strip = new LinearLayout(this);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        strip.setBackgroundColor(android.graphics.Color.BLACK);
        // Fixed 190 dp tall strip split into two weighted cells: the main programme view and an
        // optional second cell.
        strip.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (190 * dp)));

        // main — video for a remote angle, preview or still for this phone
        android.widget.FrameLayout main = new android.widget.FrameLayout(this);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        main.setLayoutParams(mp);
        programView = new PlayerView(this);
        programView.setUseController(false);
        main.addView(programView, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // This phone's own preview, shown live when it is the angle on air.
        localPreview = new PreviewView(this);
        localPreview.setVisibility(View.GONE);
        main.addView(localPreview, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added last, so it sits on top of the player and the preview in the FrameLayout when
        // shown.
        programStill = new ImageView(this);
        programStill.setScaleType(ImageView.ScaleType.CENTER_CROP);
        programStill.setVisibility(View.GONE);
        main.addView(programStill, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        strip.addView(main);

        // second monitor — split screen
        secondCell = new ImageView(this);
        secondCell.setScaleType(ImageView.ScaleType.CENTER_CROP);
        secondCell.setVisibility(View.GONE);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        // A 2 dp gap separates the two halves of the split screen.
        sp.leftMargin = (int) (2 * dp);
        secondCell.setLayoutParams(sp);
        strip.addView(secondCell);

        return strip;
    }

    /**
     * Builds a vertical padded card with a top margin; it is used for the join card.
     */
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundResource(R.drawable.bg_card);
        int p = (int) (12 * dp);
        c.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (12 * dp);
        c.setLayoutParams(lp);
        return c;
    }

    // ==================================================================
    // Session
    // ==================================================================

    private void startLocalCamera() {
        // Guards against a second camera from the permission callback and against starting before
        // the host exists.
        if (localCam != null || host == null) return;
        // Failures reported by the source may come off the main thread, so the toast is posted to
        // the UI handler. Finished clips need no handling here.
        localCam = new LocalCamSource(this, outDir, host, new LocalCamSource.Listener() {
            @Override public void onUnavailable(String reason) {
                ui.post(() -> Toast.makeText(RemoteCaptureActivity.this, reason, Toast.LENGTH_LONG).show());
            }
            @Override public void onFinalized(File clip) { }
        });
        // Gives the camera the strip's preview view to draw into; showProgram decides whether that
        // view is visible.
        localCam.setSurfaceProvider(localPreview.getSurfaceProvider());
        localCam.start(this);
        refresh();
    }

    private void startSession() {
        // With no LAN address no join link can be formed, so the server is never started and the
        // local camera can still record.
        List<String> ips = CastController.lanIps();
        if (ips.isEmpty()) {
            linkText.setText("This phone is not on Wi-Fi, so no other device can join. Its own camera still records.");
            qr.setVisibility(View.GONE);
            return;
        }
        // Generating the certificate and starting the server run off the main thread. Both
        // outcomes are posted back to the UI handler, because views may only be touched there.
        new Thread(() -> {
            try {
                // The certificate is generated for the phone's LAN addresses, which are also the
                // addresses the join link uses.
                SelfSignedTls.Identity id = SelfSignedTls.generate(ips);
                CastServer s = new CastServer(host);
                s.useTls(id.socketFactory, 8920);
                // The link is built from the port start() returns, not from the number passed to
                // useTls.
                int port = s.start();
                ui.post(() -> onStarted(s, ips, port));
            } catch (Exception e) {
                ui.post(() -> linkText.setText("Other devices cannot join: " + e.getMessage()));
            }
        }, "capture-start").start();
    }

    /**
     * Runs on the main thread once the server is up. It publishes the link and QR code, starts
     * CaptureService, and redraws.
     */
    private void onStarted(CastServer s, List<String> ips, int port) {
        // A screen already closed stops the server it no longer shows, and starts no service.
        if (isDestroyed()) { s.stop(); return; }
        server = s;
        String url = "https://" + ips.get(0) + ":" + port + "/?c=" + host.code();
        linkText.setText(url);
        // Encoded at the same 150 dp size as the QR view. A null bitmap leaves the view empty
        // while the text link still works.
        Bitmap bmp = Qr.encode(url, (int) (150 * dp));
        if (bmp != null) qr.setImageBitmap(bmp);
        CaptureService.start(this);
        refresh();
    }

    // ==================================================================
    // Live refresh — the programme log samples here, not on its own thread
    // ==================================================================

    private final Runnable tick = new Runnable() {
        // Each tick samples the cameras once. While recording it scores each angle and picks the
        // live set, then logs it, redraws and re-posts itself after 250 ms.
        @Override public void run() {
            if (host != null) {
                List<RemoteCaptureHost.Cam> cams = host.cameras();
                if (rolling && !cams.isEmpty()) {
                    // Programme time is relative to the take start, so the first tick of a take
                    // logs at about 0 to 250 ms.
                    long t = System.currentTimeMillis() - takeStartMs;
                    List<AutoDirector.Score> scores = new java.util.ArrayList<>();
                    for (RemoteCaptureHost.Cam c : cams) {
                        // Cutting tracks the picture (motion), not the sound.
                        scores.add(new AutoDirector.Score(c.id, c.motion));
                    }
                    // Manual with no pinned angle holds the current set; only a first decision seeds it.
                    List<String> live = autoDirect || !director.isAutomatic() || director.liveSources().isEmpty()
                            ? director.decide(scores, t) : director.liveSources();

                    // The first camera in the host's list becomes the sound source on the first
                    // recording tick if none was chosen. The choice then carries over into later
                    // takes, because toggleRoll never resets it.
                    if (micSourceId == null) micSourceId = cams.get(0).id;
                    // The programme log is sampled only here, once per tick, so its time
                    // resolution is the 250 ms repost interval. The cut is automatic only while Auto
                    // is on and no angle is pinned.
                    program.record(t, live, micSourceId, autoDirect && director.isAutomatic());
                }
                refresh();
            }
            // Re-posted even while host is null, so the loop keeps running until onDestroy removes
            // it.
            ui.postDelayed(this, 250);
        }
    };

    /**
     * Redraws everything from the host's current camera list and the director's live set; it is
     * called from the tick and after every button press.
     */
    private void refresh() {
        if (host == null) return;
        List<RemoteCaptureHost.Cam> cams = host.cameras();

        autoBtn.setText(autoDirect ? "🤖 Auto" : "✋ Manual");
        autoBtn.setTextColor(getColor(autoDirect ? R.color.accent : R.color.muted));

        // The add-a-camera card is pointless once one has joined.
        linkCard.setVisibility((remoteCount(cams)) == 0 ? View.VISIBLE : View.GONE);

        // With no cameras the record button is disabled and the grid is emptied, so a later camera
        // list rebuilds the grid's tiles.
        if (cams.isEmpty()) {
            statusText.setText("No cameras yet — open the link below on another phone.");
            programLabel.setText("");
            rollBtn.setEnabled(false);
            grid.removeAllViews();
            return;
        }
        rollBtn.setEnabled(true);

        // For example, two remote phones plus this one while recording for 12.7 s show "2 cameras
        // joined · 3 angles · recording 12s"; integer division truncates the seconds.
        int remote = remoteCount(cams);
        statusText.setText((remote == 0 ? "This phone only" : remote + (remote == 1 ? " camera joined" : " cameras joined"))
            + " · " + cams.size() + " angles"
            + (rolling ? " · recording " + ((System.currentTimeMillis() - takeStartMs) / 1000) + "s" : ""));
        rollBtn.setText(rolling ? "■ Stop every camera" : "● Record every camera");

        List<String> live = director.liveSources();
        // Before the director has chosen anything, such as before the first take, the first camera
        // is shown as programme.
        if (live.isEmpty()) live = java.util.Collections.singletonList(cams.get(0).id);
        // Only the first two live ids are named; a split label appears whenever the director
        // returns more than one.
        programLabel.setText(live.size() > 1
            ? "PROGRAMME · split screen — " + nameOf(cams, live.get(0)) + " + " + nameOf(cams, live.get(1))
            : "PROGRAMME · " + nameOf(cams, live.get(0)));

        showProgram(cams, live);
        renderGrid(cams, live);
    }

    /**
     * Counts cameras not flagged local, meaning angles from other devices.
     */
    private int remoteCount(List<RemoteCaptureHost.Cam> cams) {
        int n = 0; for (RemoteCaptureHost.Cam c : cams) if (!c.local) n++; return n;
    }

    /**
     * Falls back to the word "camera" when the id is no longer in the list.
     */
    private String nameOf(List<RemoteCaptureHost.Cam> cams, String id) {
        for (RemoteCaptureHost.Cam c : cams) if (c.id.equals(id)) return c.name;
        return "camera";
    }

    private RemoteCaptureHost.Cam camById(List<RemoteCaptureHost.Cam> cams, String id) {
        for (RemoteCaptureHost.Cam c : cams) if (c.id.equals(id)) return c;
        return null;
    }

    // ---- the programme strip: full video only ever for the chosen angle ----

    private void showProgram(List<RemoteCaptureHost.Cam> cams, List<String> live) {
        // If the main live id is no longer in the list, nothing in the strip changes, including
        // the second cell.
        RemoteCaptureHost.Cam main = camById(cams, live.get(0));
        if (main == null) return;

        if (main.local) {
            // Our own feed: the live preview when there is one, otherwise the latest still.
            releasePlayer();
            // Shows the live preview only while the local source reports one; otherwise it shows
            // the last thumbnail the host holds for this phone.
            boolean preview = (localCam != null && localCam.hasLivePreview());
            localPreview.setVisibility(preview ? View.VISIBLE : View.GONE);
            programView.setVisibility(View.GONE);
            programStill.setVisibility(preview ? View.GONE : View.VISIBLE);
            if (!preview) setStill(programStill, main);
        } else {
            localPreview.setVisibility(View.GONE);
            programStill.setVisibility(View.GONE);
            programView.setVisibility(View.VISIBLE);
            playRemote(main);
        }

        // The second cell is shown whenever two or more angles are live. If that camera is gone,
        // it keeps its previous image.
        if (live.size() > 1) {
            RemoteCaptureHost.Cam second = camById(cams, live.get(1));
            secondCell.setVisibility(View.VISIBLE);
            if (second != null) setStill(secondCell, second);
        } else {
            secondCell.setVisibility(View.GONE);
        }
    }

    /**
     * Decodes the camera's latest thumbnail bytes into the view. A null array or an undecodable
     * one leaves the previous image in place.
     */
    private void setStill(ImageView view, RemoteCaptureHost.Cam c) {
        byte[] t = c.thumb;
        if (t == null) return;
        Bitmap b = BitmapFactory.decodeByteArray(t, 0, t.length);
        if (b != null) view.setImageBitmap(b);
    }

    /** Follows a remote clip as it is recorded — growing-file data source, so
     *  there is no need to wait for the finalised upload. */
    private void playRemote(RemoteCaptureHost.Cam c) {
        // Does nothing until the remote clip exists as a file, so the player view keeps whatever
        // it showed before.
        if (c.file == null || !c.file.isFile()) return;
        // Refresh runs every tick, so the player for the angle already on air is kept rather than
        // rebuilt four times a second; a new take of that angle is a new file and a new player.
        if (c.id.equals(playingCamId) && c.file.equals(playingFile) && player != null) return;
        releasePlayer();
        playingCamId = c.id;
        playingFile = c.file;

        // Small media3 buffers give a 500 ms minimum, 2000 ms maximum, 250 ms before playback
        // starts and 500 ms after a rebuffer, which keeps playback close to the live edge of the
        // growing file.
        androidx.media3.exoplayer.DefaultLoadControl load =
            new androidx.media3.exoplayer.DefaultLoadControl.Builder()
                .setBufferDurationsMs(500, 2000, 250, 500).build();
        player = new ExoPlayer.Builder(this).setLoadControl(load).build();
        // Each data source reads c.recording through the supplier when it asks, rather than
        // copying it once, so it can tell whether the file is still growing.
        androidx.media3.exoplayer.source.ProgressiveMediaSource.Factory f =
            new androidx.media3.exoplayer.source.ProgressiveMediaSource.Factory(
                () -> new GrowingFileDataSource(c.file, () -> c.recording));
        player.setMediaSource(f.createMediaSource(androidx.media3.common.MediaItem.fromUri(Uri.fromFile(c.file))));
        programView.setPlayer(player);
        player.setPlayWhenReady(true);
        // Playback starts as soon as preparation completes, because playWhenReady is set before
        // prepare.
        player.prepare();
    }

    // ---- the grid of angles ----

    private void renderGrid(List<RemoteCaptureHost.Cam> cams, List<String> live) {
        // Rebuild only when the number of cameras changed; otherwise patch the tiles in place.
        if (grid.getChildCount() != cams.size()) {
            // Tiles are matched to cameras by position, not by id. When the count is unchanged
            // each tile is simply rebound to whichever camera now has its index.
            grid.removeAllViews();
        }
        for (int i = 0; i < cams.size(); i++) {
            RemoteCaptureHost.Cam c = cams.get(i);
            View tile = i < grid.getChildCount() ? grid.getChildAt(i) : null;
            if (tile == null) {
                tile = buildTile();
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                // Zero width with column weight 1 makes both grid columns share the width equally.
                lp.width = 0;
                lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f);
                int m = (int) (4 * dp);
                lp.setMargins(m, m, m, m);
                tile.setLayoutParams(lp);
                grid.addView(tile);
            }
            // Rebinding every tick refreshes the thumbnail, the on-air edge, the levels and the
            // click handlers.
            bindTile(tile, c, live.contains(c.id));
        }
    }

    /**
     * The child order here is what bindTile relies on: thumbnail, name, detail, then a row holding
     * pin, mic and flip. Reordering these views breaks bindTile's casts.
     */
    private View buildTile() {
        LinearLayout t = new LinearLayout(this);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setBackgroundResource(R.drawable.bg_card);
        int p = (int) (8 * dp);
        t.setPadding(p, p, p, p);

        ImageView thumb = new ImageView(this);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setBackgroundColor(android.graphics.Color.BLACK);
        thumb.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (86 * dp)));
        t.addView(thumb);

        TextView name = new TextView(this);
        name.setTextSize(12f);
        name.setPadding(0, (int) (6 * dp), 0, 0);
        t.addView(name);

        TextView detail = new TextView(this);
        detail.setTextSize(10f);
        detail.setTextColor(getColor(R.color.muted));
        t.addView(detail);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView pin = new TextView(this);
        pin.setTextSize(12f);
        pin.setPadding(0, (int) (6 * dp), (int) (12 * dp), 0);
        row.addView(pin);
        TextView mic = new TextView(this);
        mic.setTextSize(12f);
        mic.setPadding(0, (int) (6 * dp), (int) (12 * dp), 0);
        row.addView(mic);
        TextView flip = new TextView(this);
        flip.setTextSize(12f);
        flip.setPadding(0, (int) (6 * dp), 0, 0);
        flip.setVisibility(View.GONE);
        row.addView(flip);
        t.addView(row);
        return t;
    }

    /**
     * Writes one camera's state into a tile from buildTile. The click handlers capture this camera
     * and its pinned flag, and the next refresh, at most 250 ms later, replaces them.
     */
    private void bindTile(View tile, RemoteCaptureHost.Cam c, boolean onAir) {
        LinearLayout t = (LinearLayout) tile;
        ImageView thumb = (ImageView) t.getChildAt(0);
        TextView name = (TextView) t.getChildAt(1);
        TextView detail = (TextView) t.getChildAt(2);
        LinearLayout row = (LinearLayout) t.getChildAt(3);
        TextView pin = (TextView) row.getChildAt(0);
        TextView mic = (TextView) row.getChildAt(1);
        TextView flip = (TextView) row.getChildAt(2);

        setStill(thumb, c);

        // A new rounded foreground each bind: a visible 2 dp stroke when the angle is on air, a
        // fully transparent one otherwise.
        GradientDrawable edge = new GradientDrawable();
        edge.setCornerRadius(8 * dp);
        edge.setColor(android.graphics.Color.TRANSPARENT);
        edge.setStroke((int) (2 * dp), onAir ? 0xFFE0533D : 0x00000000);
        tile.setForeground(edge);

        name.setText((onAir ? "● " : "") + c.name);
        name.setTextColor(getColor(onAir ? R.color.danger : R.color.nr_text));

        // The sound figure goes through LevelMeter's dB and bar scale, while motion is shown as a
        // raw fraction; for example, motion 0.427 shows as 42% after the int cast.
        float db = LevelMeter.toDb(c.level);
        detail.setText(String.format(Locale.US, "sound %d%%  ·  motion %d%%",
            (int) (LevelMeter.barFraction(db) * 100), (int) (c.motion * 100)));

        boolean pinned = c.id.equals(director.pinnedSource());
        pin.setText(pinned ? "📌 Pinned" : "Go live");
        pin.setTextColor(getColor(pinned ? R.color.danger : R.color.accent));
        pin.setOnClickListener(v -> {
            // Pinning an angle switches to Manual and unpinning returns to Auto, so the Auto
            // button always reflects the pin state chosen here.
            if (pinned) { director.unpin(); autoDirect = true; }
            else { director.pin(c.id); autoDirect = false; }
            refresh();
        });

        // Only the id is stored. tick writes it into the programme log, and the tile shows which
        // angle provides sound.
        boolean listened = c.id.equals(micSourceId);
        mic.setText(listened ? "🎤 Sound" : "Use mic");
        mic.setTextColor(getColor(listened ? R.color.ok : R.color.muted));
        mic.setOnClickListener(v -> {
            micSourceId = c.id;
            Toast.makeText(this, "Sound comes from " + c.name, Toast.LENGTH_SHORT).show();
            refresh();
        });

        // Flipping is this device's own business — none of the others moved.
        flip.setVisibility(c.local && localCam != null ? View.VISIBLE : View.GONE);
        // The flip button appears only on the local tile once the local camera exists.
        flip.setText("🔄 Flip");
        flip.setTextColor(getColor(R.color.muted));
        flip.setOnClickListener(v -> {
            // Flipping is refused during a take, so the local take keeps the camera it started
            // with.
            if (rolling) {
                Toast.makeText(this, "Not while it is recording", Toast.LENGTH_SHORT).show();
                return;
            }
            localCam.flip(this);
        });
    }

    // ---- rolling ----

    private void toggleRoll() {
        // toggleRoll is the only place that sets takeStartMs and clears the programme log.
        if (host == null) return;
        if (rolling) {
            host.stopAll();
            if (localCam != null) localCam.stopTake();
            rolling = false;
            // The log is closed at the elapsed take time, the same time base tick uses.
            program.finish(System.currentTimeMillis() - takeStartMs);
        } else {
            takeStartMs = System.currentTimeMillis();
            // Each take starts a fresh programme log. Any pin is cleared and Auto is switched back
            // on, so the director cuts freely from the first tick.
            program.segments.clear();
            director.unpin();
            autoDirect = true;
            host.startAll();
            if (localCam != null) localCam.startTake();
            rolling = true;
        }
        refresh();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        playingCamId = null;
    }

    /**
     * Closes any take still running, collects the clips and returns them with the programme JSON.
     * The local clip is stopped before the host shuts down so it is among the files.
     */
    private void finishWithResults() {
        // The programme log is closed at the current elapsed time even though no stop was pressed.
        if (rolling) {
            program.finish(System.currentTimeMillis() - takeStartMs);
            rolling = false;
        }

        // Close off our own clip before the files are collected.
        if (localCam != null) localCam.stopAndAwait(4000L);

        java.util.ArrayList<String> files = new java.util.ArrayList<>();
        // The file list comes from the host's shutdown call, so the host is shut down by the time
        // the result is set.
        for (File f : host.shutdown()) files.add(f.getAbsolutePath());

        Intent result = new Intent();
        result.putStringArrayListExtra(RESULT_FILES, files);
        result.putExtra(RESULT_PROGRAM, program.toJson());
        // An empty file list gives RESULT_CANCELED, but the intent still carries the empty list
        // and the programme JSON.
        setResult(files.isEmpty() ? RESULT_CANCELED : RESULT_OK, result);
        if (files.isEmpty()) {
            Toast.makeText(this, "Nothing was recorded yet", Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // The tick is removed first, so no refresh runs against the player, camera or host
        // released below.
        ui.removeCallbacks(tick);
        releasePlayer();
        if (localCam != null) localCam.release();
        if (host != null) host.shutdown();
        if (server != null) server.stop();
        // Stops the service started in onStarted; it is called even if the server never started.
        CaptureService.stop(this);
        super.onDestroy();
    }
}
