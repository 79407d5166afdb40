/*
 * Builds its whole layout in code, asks for camera and microphone access, then binds a preview, a
 * video recorder and a still capture to this activity's lifecycle through CameraX. The first
 * successful permission result and every lens flip both go through bind(), which replaces all
 * bound use cases at once. A finished recording or a saved photo ends in done(), which hands the
 * absolute file path back to the caller and closes the activity. While a recording runs, the
 * recorder's status events drive both the elapsed-time label and the prompter's scroll position.
 */
package com.pririto.noiseremover.ui.editor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.PendingRecording;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.pririto.noiseremover.R;

import java.io.File;
import java.util.Map;

/**
 * The in-app camera: a preview with the script scrolling over it as a teleprompter while
 * recording, a photo button and a lens switch. Returns the file it wrote as {@code path} with
 * its {@code kind} ("video" or "image").
 */
public class CaptureActivity extends AppCompatActivity {

    public static final String EXTRA_DIR = "dir";
    public static final String EXTRA_SCRIPT = "script";
    /** Teleprompter speed: pixels per second of recording. */
    static final int PROMPT_PX_PER_S = 40;

    private PreviewView previewView;
    private ScrollView prompter;
    private Button record;
    private TextView status;
    private ProcessCameraProvider provider;
    private VideoCapture<Recorder> video;
    private ImageCapture photo;
    /**
     * Non-null from start() until the Finalize event; the flip button, the photo button and the
     * record toggle all branch on it.
     */
    private Recording recording;
    /**
     * Lens choice; false means the back camera.
     */
    private boolean front;
    /**
     * Wall-clock time of the Start event, which is the origin for the elapsed label and the
     * prompter scroll.
     */
    private long recordStartMs;

    /**
     * Registered as a field initializer so the launcher exists before the activity is started,
     * which registerForActivityResult requires.
     */
    private final ActivityResultLauncher<String[]> permissions = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissions);

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        float d = getResources().getDisplayMetrics().density;
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        previewView = new PreviewView(this);
        root.addView(previewView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        prompter = new ScrollView(this);
        TextView script = new TextView(this);
        String text = getIntent().getStringExtra(EXTRA_SCRIPT);
        script.setText(text == null ? "" : text);
        script.setTextSize(24);
        script.setTextColor(0xFFFFFFFF);
        script.setShadowLayer(6, 0, 2, 0xFF000000);
        // The 200 dp bottom padding lets the last lines of the script scroll up into the 180 dp
        // window instead of stopping at its bottom edge.
        script.setPadding((int) (16 * d), (int) (16 * d), (int) (16 * d), (int) (200 * d));
        prompter.addView(script);
        prompter.setBackgroundColor(0x66000000);
        // A blank or missing script hides the prompter, so the preview is not covered.
        prompter.setVisibility(text == null || text.trim().isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);
        root.addView(prompter, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (180 * d)));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER);
        status = new TextView(this);
        status.setTextColor(getColor(R.color.nr_text));
        Button flip = new Button(this);
        flip.setText("Flip");
        // Ignored during a recording and before the provider has loaded; otherwise the lens swap
        // takes effect by rebinding everything.
        flip.setOnClickListener(v -> { if (recording == null && provider != null) { front = !front; bind(); } });
        record = new Button(this);
        record.setText("● Record");
        record.setOnClickListener(v -> toggleRecording());
        Button shot = new Button(this);
        shot.setText("Photo");
        shot.setOnClickListener(v -> takePhoto());
        bar.addView(flip);
        bar.addView(record);
        bar.addView(shot);
        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setGravity(Gravity.CENTER_HORIZONTAL);
        bottom.addView(status);
        bottom.addView(bar);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        root.addView(bottom, lp);
        setContentView(root);

        // Both permissions are requested at once, but only the camera is required (see
        // onPermissions); the microphone is checked again when recording starts.
        permissions.launch(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
    }

    private void onPermissions(Map<String, Boolean> granted) {
        // A denied or missing camera entry ends the activity without a result; the microphone
        // answer is not looked at here.
        if (!Boolean.TRUE.equals(granted.get(Manifest.permission.CAMERA))) {
            Toast.makeText(this, "The camera needs permission to record", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so the views can be touched directly inside it.
        future.addListener(() -> {
            try {
                provider = future.get();
                bind();
            } catch (Exception e) {
                status.setText("The camera is not available: " + e.getMessage());
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bind() {
        // Clears whatever the previous bind attached, so a lens flip starts from a fresh set of
        // use cases.
        provider.unbindAll();
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        // Asks for 1080p, with a fallback strategy anchored at SD for lenses that cannot record
        // FHD.
        video = VideoCapture.withOutput(new Recorder.Builder()
                .setQualitySelector(QualitySelector.from(Quality.FHD,
                        androidx.camera.video.FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)))
                .build());
        photo = new ImageCapture.Builder().build();
        try {
            // Binding to this activity ties the camera to its lifecycle; a failure leaves the
            // reason in the status line instead of closing.
            provider.bindToLifecycle(this, front ? CameraSelector.DEFAULT_FRONT_CAMERA
                    : CameraSelector.DEFAULT_BACK_CAMERA, preview, video, photo);
            status.setText("");
        } catch (Exception e) {
            status.setText("The camera is not available: " + e.getMessage());
        }
    }

    private File outFile(String ext) {
        // The directory comes from the caller's EXTRA_DIR and is created if needed; the
        // millisecond timestamp in the name keeps successive captures apart.
        File dir = new File(String.valueOf(getIntent().getStringExtra(EXTRA_DIR)));
        dir.mkdirs();
        return new File(dir, "camera-" + System.currentTimeMillis() + "." + ext);
    }

    private void toggleRecording() {
        // A second press only asks the recorder to stop; the Finalize event below clears the state
        // and returns the file.
        if (recording != null) {
            recording.stop();
            return;
        }
        // Nothing happens until bind() has created the video use case.
        if (video == null) return;
        File file = outFile("mp4");
        PendingRecording pending = video.getOutput().prepareRecording(this, new FileOutputOptions.Builder(file).build());
        // Audio is added only when the microphone was granted, so a camera-only grant still
        // records silent video.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            pending = pending.withAudioEnabled();
        }
        recording = pending.start(ContextCompat.getMainExecutor(this), event -> {
            if (event instanceof VideoRecordEvent.Start) {
                recordStartMs = System.currentTimeMillis();
                record.setText("■ Stop");
                // The script restarts from the top on each recording.
                prompter.scrollTo(0, 0);
            } else if (event instanceof VideoRecordEvent.Status) {
                long ms = System.currentTimeMillis() - recordStartMs;
                // Worked: 75,000 ms shows "● 1:15"; Locale.ROOT keeps the digits independent of
                // the device locale.
                status.setText(String.format(java.util.Locale.ROOT, "● %d:%02d", ms / 60000, (ms / 1000) % 60));
                // The integer part ms * 40 / 1000 is in dp and is then scaled by density, so 2,500
                // ms gives 100 dp, which is 200 px at density 2.
                prompter.smoothScrollTo(0, (int) (ms * PROMPT_PX_PER_S / 1000 * getResources().getDisplayMetrics().density));
            } else if (event instanceof VideoRecordEvent.Finalize) {
                recording = null;
                record.setText("● Record");
                // Only an error that left an empty file counts as a failure; an error after some
                // data was written still returns the partial file as video.
                if (((VideoRecordEvent.Finalize) event).hasError() && file.length() == 0) {
                    status.setText("The recording failed");
                } else {
                    done(file, "video");
                }
            }
        });
    }

    private void takePhoto() {
        // Photos are refused while a recording runs and before the first bind.
        if (photo == null || recording != null) return;
        File file = outFile("jpg");
        photo.takePicture(new ImageCapture.OutputFileOptions.Builder(file).build(),
                ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
                    @Override public void onImageSaved(ImageCapture.OutputFileResults r) { done(file, "image"); }

                    @Override public void onError(ImageCaptureException e) {
                        status.setText("The photo failed: " + e.getMessage());
                    }
                });
    }

    private void done(File file, String kind) {
        // RESULT_OK is set only here, so any other exit leaves the caller with the default
        // cancelled result.
        setResult(RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()).putExtra("kind", kind));
        finish();
    }

    @Override protected void onDestroy() {
        // Stops an active recording so the recorder closes its file when the activity goes away.
        if (recording != null) recording.stop();
        super.onDestroy();
    }
}
