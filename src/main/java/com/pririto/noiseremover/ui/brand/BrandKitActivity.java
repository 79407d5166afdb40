/*
 * Edits a brand kit through a form built in code. onCreate shows an empty scroll view, then a
 * background thread pulls the kit from the account when none is stored locally, loads it, and
 * calls build on the UI thread. build adds rows whose listeners write straight into kit as the
 * user edits, so save only has to persist the object. All file pickers share one OpenDocument
 * launcher. Each button stores its callback in onPicked before launching, and the result handler
 * takes and clears that callback.
 */
package com.pririto.noiseremover.ui.brand;

import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pririto.noiseremover.R;
import com.pririto.noiseremover.brand.BrandKit;
import com.pririto.noiseremover.brand.BrandStore;
import com.pririto.noiseremover.brand.Fonts;
import com.pririto.noiseremover.effect.CaptionAnim;
import com.pririto.noiseremover.effect.SubtitleOverlay;

import java.io.File;
import java.util.function.Consumer;

/**
 * Edits the brand kit: name, logo, colours, caption font, style and motion, the corner
 * watermark, social handles and hashtags, intro and outro clips and the end card. Save keeps
 * it on the device and mirrors it to the account (BrandStore).
 */
public class BrandKitActivity extends AppCompatActivity {

    /**
     * {id, label} pairs that choice shows for the watermark corner.
     */
    static final String[][] CORNERS = {{BrandKit.WM_TL, "Top left"}, {BrandKit.WM_TR, "Top right"},
            {BrandKit.WM_BL, "Bottom left"}, {BrandKit.WM_BR, "Bottom right"}};
    /**
     * Keys into kit.handles, each shown as a text field titled with its first letter capitalised.
     */
    static final String[] HANDLES = {"instagram", "tiktok", "youtube"};

    private BrandKit kit;
    private LinearLayout form;
    /**
     * Screen density, multiplied into every dp size in the form.
     */
    private float d;
    /**
     * Callback of the button that launched the picker most recently. It is cleared on each result,
     * including a cancel, so a later result cannot reach an earlier button.
     */
    private Consumer<Uri> onPicked;
    /**
     * Registered as a field initializer, which is before the activity starts, as the activity
     * result API requires. A cancelled pick gives a null uri and runs nothing.
     */
    private final ActivityResultLauncher<String[]> picker = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(), uri -> {
                Consumer<Uri> cb = onPicked;
                onPicked = null;
                if (uri != null && cb != null) cb.accept(uri);
            });

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        d = getResources().getDisplayMetrics().density;
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(getColor(R.color.nr_bg));
        form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * d);
        form.setPadding(pad, pad, pad, pad);
        scroll.addView(form);
        setContentView(scroll);
        // A kit saved on another device comes down first when this one has none.
        Thread t = new Thread(() -> {
            BrandStore.pullIfMissing(this);
            BrandKit loaded = BrandStore.load(this);
            // build is skipped when the activity is already finishing.
            runOnUiThread(() -> { if (!isFinishing()) build(loaded); });
        }, "brand-load");
        t.setDaemon(true);
        t.start();
    }

    private void build(BrandKit loaded) {
        // kit stays null until this point, so save does nothing while the kit is still loading.
        kit = loaded;
        // Clears any earlier rows so that build replaces the form rather than appending to it.
        form.removeAllViews();
        heading("Brand kit");
        EditText name = field("Brand name", kit.name, v -> kit.name = v);
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        button(kit.hasLogo() ? "Logo: " + new File(kit.logoPath).getName() : "Choose a logo…", "image/*", (btn, uri) -> {
            // If the import throws, button's handler shows a toast and the kit and label stay
            // unchanged.
            kit.logoPath = BrandStore.importLogo(this, uri).getAbsolutePath();
            btn.setText("Logo: logo.png");
        });
        field("Main colour", BrandKit.hex(kit.primary), v -> kit.primary = BrandKit.parseHex(v, kit.primary));
        field("Second colour", BrandKit.hex(kit.secondary), v -> kit.secondary = BrandKit.parseHex(v, kit.secondary));

        heading("Captions");
        String[][] fonts = new String[Fonts.BUNDLED.length][];
        // Takes the id and label columns of each bundled font into the {id, label} shape that
        // choice expects.
        for (int i = 0; i < fonts.length; i++) fonts[i] = new String[]{Fonts.BUNDLED[i][0], Fonts.BUNDLED[i][1]};
        // Fonts::labelOf names a chosen id that is not among the bundled options, such as an
        // imported font.
        choice("Font", fonts, () -> kit.fontId, id -> kit.fontId = id, Fonts::labelOf);
        button("Use my own font (.ttf)…", "*/*", (btn, uri) -> {
            // The timestamp in the name gives each imported font its own file.
            File f = BrandStore.importFile(this, uri, "font-" + System.currentTimeMillis() + ".ttf");
            kit.fontId = Fonts.userId(f);
            Fonts.reset();
            btn.setText("Font: " + Fonts.labelOf(kit.fontId));
        });
        choice("Style", SubtitleOverlay.STYLES, () -> kit.captionStyle, id -> kit.captionStyle = id, null);
        choice("Motion", CaptionAnim.ANIMS, () -> kit.captionAnim, id -> kit.captionAnim = id, null);
        check("Brand colours in captions", kit.brandColoursInCaptions, on -> kit.brandColoursInCaptions = on);

        heading("Watermark");
        check("Logo and handle on every video", kit.watermark, on -> kit.watermark = on);
        choice("Corner", CORNERS, () -> kit.watermarkPos, id -> kit.watermarkPos = id, null);
        slider("Opacity", kit.watermarkOpacity, 0.1f, 1f, v -> kit.watermarkOpacity = v);
        slider("Size", kit.watermarkScale, 0.05f, 0.4f, v -> kit.watermarkScale = v);

        heading("Handles and hashtags");
        for (String platform : HANDLES) {
            String cur = kit.handles.get(platform);
            // For example, "instagram" is titled "Instagram". Clearing the field removes the
            // handle rather than storing an empty one.
            field(platform.substring(0, 1).toUpperCase() + platform.substring(1), cur == null ? "" : cur, v -> {
                if (v.isEmpty()) kit.handles.remove(platform);
                else kit.handles.put(platform, v);
            });
        }
        // Shown joined by spaces. Each change rebuilds the list by splitting on whitespace and
        // commas, dropping empties and adding a missing "#". For example, "travel, #food  sun"
        // becomes #travel, #food, #sun.
        field("Hashtags", String.join(" ", kit.hashtags), v -> {
            kit.hashtags.clear();
            for (String tag : v.split("[\\s,]+")) if (!tag.isEmpty()) kit.hashtags.add(tag.startsWith("#") ? tag : "#" + tag);
        });

        heading("Intro, outro and end card");
        button(kit.introPath.isEmpty() ? "Choose an intro clip…" : "Intro: " + new File(kit.introPath).getName(), "video/*",
                (btn, uri) -> { kit.introPath = BrandStore.importFile(this, uri, "intro.mp4").getAbsolutePath(); btn.setText("Intro: intro.mp4"); });
        button(kit.outroPath.isEmpty() ? "Choose an outro clip…" : "Outro: " + new File(kit.outroPath).getName(), "video/*",
                (btn, uri) -> { kit.outroPath = BrandStore.importFile(this, uri, "outro.mp4").getAbsolutePath(); btn.setText("Outro: outro.mp4"); });
        check("End card after the video", kit.endCard, on -> kit.endCard = on);
        field("End card text", kit.endCardText, v -> kit.endCardText = v);

        Button save = new Button(this);
        save.setText("Save brand kit");
        save.setOnClickListener(v -> save());
        form.addView(save);
    }

    /** Saves the kit as edited and closes. */
    void save() {
        if (kit == null) return;
        form.clearFocus();
        try {
            // On failure a toast is shown and the activity stays open, so the edits are not lost.
            BrandStore.save(this, kit);
        } catch (java.io.IOException e) {
            Toast.makeText(this, "Could not save the brand kit: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, "Brand kit saved", Toast.LENGTH_SHORT).show();
        // RESULT_OK tells the caller that a kit was saved.
        setResult(RESULT_OK);
        finish();
    }

    // ── form rows ──

    private void heading(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(18);
        t.setTextColor(getColor(R.color.heading));
        t.setPadding(0, (int) (16 * d), 0, (int) (4 * d));
        form.addView(t);
    }

    private TextView label(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(getColor(R.color.muted));
        form.addView(t);
        return t;
    }

    private EditText field(String title, String value, Consumer<String> onChange) {
        label(title);
        EditText e = new EditText(this);
        e.setSingleLine(true);
        // The watcher is attached after setText, so filling in the starting value does not call
        // onChange.
        e.setText(value);
        e.setTextColor(getColor(R.color.nr_text));
        e.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            // Runs on every edit and passes the trimmed text, so surrounding spaces never reach
            // the kit.
            @Override public void afterTextChanged(android.text.Editable s) { onChange.accept(s.toString().trim()); }
        });
        form.addView(e);
        return e;
    }

    private void check(String title, boolean value, Consumer<Boolean> onChange) {
        CheckBox c = new CheckBox(this);
        c.setText(title);
        c.setTextColor(getColor(R.color.nr_text));
        c.setChecked(value);
        c.setOnCheckedChangeListener((v, on) -> onChange.accept(on));
        form.addView(c);
    }

    private void slider(String title, float value, float min, float max, Consumer<Float> onChange) {
        // The label shows the value itself as a percentage, not its position in the range, so 0.2
        // reads "20%".
        TextView t = label(title + "  " + Math.round(value * 100) + "%");
        SeekBar bar = new SeekBar(this);
        bar.setMax(100);
        // Maps value onto 0–100 across min..max. Size 0.2 in 0.05..0.4 gives (0.15/0.35)·100 ≈ 43,
        // which reads back as 0.05 + 0.35·0.43 = 0.2005.
        bar.setProgress(Math.round((value - min) / (max - min) * 100));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                // The inverse of that mapping. The user flag is not checked, so any progress
                // change writes the kit.
                float v = min + (max - min) * p / 100f;
                t.setText(title + "  " + Math.round(v * 100) + "%");
                onChange.accept(v);
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        });
        form.addView(bar);
    }

    /** A row showing the chosen option of {id, label} pairs; a tap offers them all. */
    private void choice(String title, String[][] options, java.util.function.Supplier<String> get,
                        Consumer<String> set, java.util.function.Function<String, String> labelOf) {
        TextView row = new TextView(this);
        row.setTextColor(getColor(R.color.nr_text));
        row.setBackgroundResource(R.drawable.bg_card);
        int p = (int) (10 * d);
        row.setPadding(p, p, p, p);
        // Re-reads the current id through get, so the row reflects the latest selection.
        Runnable show = () -> row.setText(title + ":  " + labelFor(options, get.get(), labelOf));
        show.run();
        row.setOnClickListener(v -> {
            String[] labels = new String[options.length];
            // Stays -1 when the current id matches no option, for example an imported font, so
            // nothing is preselected.
            int checked = -1;
            for (int i = 0; i < options.length; i++) {
                labels[i] = options[i][1];
                if (options[i][0].equals(get.get())) checked = i;
            }
            new AlertDialog.Builder(this).setTitle(title)
                    .setSingleChoiceItems(labels, checked, (dlg, which) -> {
                        // Writes the picked id, updates the row text and closes the dialog.
                        set.accept(options[which][0]);
                        show.run();
                        dlg.dismiss();
                    })
                    .setNegativeButton("Cancel", null).show();
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (6 * d);
        form.addView(row, lp);
    }

    /**
     * Uses the option's label when the id is listed, otherwise labelOf, otherwise the id itself;
     * String.valueOf gives "null" for a null id.
     */
    private static String labelFor(String[][] options, String id, java.util.function.Function<String, String> labelOf) {
        for (String[] o : options) if (o[0].equals(id)) return o[1];
        return labelOf != null ? labelOf.apply(id) : String.valueOf(id);
    }

    /**
     * Lets import handlers throw so that button can catch every failure in one place.
     */
    interface Import {
        void run(Button button, Uri uri) throws Exception;
    }

    /** A button that picks a file of {@code mime} and imports it into the kit. */
    private void button(String text, String mime, Import onPick) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setAllCaps(false);
        btn.setOnClickListener(v -> {
            // Set only when this button is tapped, so the next picker result goes to this button's
            // handler.
            onPicked = uri -> {
                try {
                    onPick.run(btn, uri);
                } catch (Exception e) {
                    Toast.makeText(this, "Could not use that file: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            };
            picker.launch(new String[]{mime});
        });
        form.addView(btn);
        // A 4 dp spacer below each button.
        View gap = new View(this);
        form.addView(gap, new LinearLayout.LayoutParams(1, (int) (4 * d)));
    }
}
