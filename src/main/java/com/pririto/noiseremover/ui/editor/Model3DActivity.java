/*
 * Loads the GLB into a Model3DRenderer on a background thread, then on the main thread fills a
 * radio list with a turntable choice plus one entry for each animation clip. The selected clip and
 * the angle slider set clip and yaw, and showFrame() renders the starting pose into the preview.
 * bake() renders the frames on another thread, reports progress to the status line, and returns
 * the frame directory, frame count and frame rate. A shared CancelFlag lets onDestroy stop a
 * running bake.
 */
package com.pririto.noiseremover.ui.editor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pririto.noiseremover.R;
import com.pririto.noiseremover.ai.Model3DRenderer;
import com.pririto.noiseremover.util.CancelFlag;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The 3D viewer: loads a GLB, shows it, lets the user pick one of its animation clips (or a
 * turntable) and a start angle, then bakes the frames f000.png… into {@code outDir} and returns
 * them as a layer for the editor.
 */
public class Model3DActivity extends AppCompatActivity {

    public static final String EXTRA_GLB = "glbPath";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_OUT = "outDir";
    /**
     * Square render size in pixels, used for the renderer and for the baked frames.
     */
    static final int SIZE_PX = 512;
    static final int FPS = 12;

    /**
     * Background threads post their results through this handler, so views are only touched on the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CancelFlag cancel = new CancelFlag();
    private Model3DRenderer renderer;
    private ImageView preview;
    private TextView status;
    /**
     * -1 means the turntable; 0 and up index the model's animation clips.
     */
    private int clip = -1;
    /**
     * Degrees from the angle slider, 0–359.
     */
    private float yaw;
    /**
     * True while a bake thread is using the renderer; showFrame, a second bake and onDestroy's
     * close all check it.
     */
    private boolean baking;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        float d = getResources().getDisplayMetrics().density;
        int pad = (int) (16 * d);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(getColor(R.color.nr_bg));
        setContentView(root);

        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra(EXTRA_NAME));
        title.setTextSize(20);
        title.setTextColor(getColor(R.color.heading));
        root.addView(title);

        preview = new ImageView(this);
        preview.setBackgroundResource(R.drawable.bg_card);
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (260 * d)));

        status = new TextView(this);
        status.setTextColor(getColor(R.color.muted));
        status.setText("Loading the model…");
        root.addView(status);

        RadioGroup clips = new RadioGroup(this);
        root.addView(clips);

        TextView angleLabel = new TextView(this);
        angleLabel.setTextColor(getColor(R.color.nr_text));
        angleLabel.setText("Start angle 0°");
        root.addView(angleLabel);
        SeekBar angle = new SeekBar(this);
        angle.setMax(359);
        root.addView(angle);
        angle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                yaw = p;
                angleLabel.setText("Start angle " + p + "°");
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            // The preview is rendered again once the drag ends, not on every step.
            @Override public void onStopTrackingTouch(SeekBar s) { showFrame(); }
        });

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.END);
        Button close = new Button(this);
        close.setText("Cancel");
        close.setOnClickListener(v -> finish());
        Button bake = new Button(this);
        bake.setText("Add as a layer");
        // Stays disabled until the model has loaded successfully.
        bake.setEnabled(false);
        bake.setOnClickListener(v -> bake());
        buttons.addView(close);
        buttons.addView(bake);
        root.addView(buttons);

        File glb = new File(String.valueOf(getIntent().getStringExtra(EXTRA_GLB)));
        Thread t = new Thread(() -> {
            Model3DRenderer r = new Model3DRenderer(SIZE_PX);
            boolean ok;
            try {
                // Any read or parse exception is treated as a failed load.
                ok = r.load(Files.readAllBytes(glb.toPath()));
            } catch (Exception e) {
                ok = false;
            }
            List<String> names = r.animationNames();
            boolean loaded = ok;
            main.post(() -> {
                // If the activity is already closing, the new renderer is closed here, because
                // nothing else would close it.
                if (isFinishing()) { r.close(); return; }
                renderer = r;
                if (!loaded) { status.setText("This model could not be read"); return; }
                addClipChoice(clips, -1, "Turntable");
                for (int i = 0; i < names.size(); i++) addClipChoice(clips, i, names.get(i));
                // Selects the turntable button, whose id is -1 + 1000, matching the initial clip
                // value of -1.
                clips.check(-1 + 1000);
                status.setText(names.isEmpty() ? "No animation — it will turn on the spot"
                        : names.size() + " animation" + (names.size() == 1 ? "" : "s"));
                bake.setEnabled(true);
                showFrame();
            });
        }, "model3d-load");
        t.setDaemon(true);
        t.start();
    }

    private void addClipChoice(RadioGroup group, int index, String label) {
        RadioButton rb = new RadioButton(this);
        // Ids are shifted by 1000 so that the turntable's index -1 becomes the positive id 999.
        rb.setId(index + 1000);
        rb.setText(label);
        rb.setTextColor(getColor(R.color.nr_text));
        rb.setOnClickListener(v -> { clip = index; showFrame(); });
        group.addView(rb);
    }

    /** Renders the pose the bake starts from into the preview. */
    private void showFrame() {
        if (renderer == null || baking) return;
        // A clip is posed at its first moment; the turntable keeps the model as loaded.
        if (clip >= 0) renderer.applyPose(clip, 0f);
        renderer.frameCamera(yaw);
        Bitmap frame = renderer.renderFrame();
        if (frame != null) preview.setImageBitmap(frame);
    }

    private void bake() {
        if (renderer == null || baking) return;
        baking = true;
        File out = new File(String.valueOf(getIntent().getStringExtra(EXTRA_OUT)));
        // Uses the clip's own length, at least one second, or three seconds for the turntable.
        float seconds = clip >= 0 ? Math.max(1f, renderer.animationDuration(clip)) : 3f;
        // Worked: a turntable gives 3 × 12 = 36 frames, a 10 s clip gives 120, which is clamped to
        // 96, and the count never drops below 2.
        int frames = Math.max(2, Math.min(96, Math.round(seconds * FPS)));
        // The clip and angle are copied so that changes to the controls during the bake don't
        // reach the thread.
        int chosenClip = clip;
        float startYaw = yaw;
        Thread t = new Thread(() -> {
            try {
                int written = renderer.bake(out, frames, SIZE_PX, chosenClip, startYaw,
                        (done, total) -> main.post(() -> status.setText("Rendering frame " + done + " of " + total)),
                        cancel);
                main.post(() -> {
                    // If no frame was written, the busy flag is cleared so the user can try again.
                    if (written <= 0) { baking = false; status.setText("No frame could be rendered"); return; }
                    // The caller receives the directory, the number of frames written and the 12
                    // fps rate.
                    setResult(RESULT_OK, new Intent().putExtra("framesDir", out.getAbsolutePath())
                            .putExtra("frames", written).putExtra("fps", FPS));
                    finish();
                });
            } catch (Exception e) {
                main.post(() -> { baking = false; status.setText("Rendering stopped: " + e.getMessage()); });
            }
        }, "model3d-bake");
        t.setDaemon(true);
        t.start();
    }

    @Override protected void onDestroy() {
        // Raising the flag asks a running bake to stop; the renderer is closed here only when no
        // bake is using it.
        cancel.set();
        if (renderer != null && !baking) renderer.close();
        super.onDestroy();
    }
}
