/*
 * Builds the home tab in code: a header with the activity's jobs bell, capture tiles, AI tool
 * tiles, a New project button and a list of saved projects read from ProjectStore. onCreateView
 * creates the fixed parts once and keeps the list container, scroll view and bell in fields.
 * refresh clears and rebuilds only the project list and relabels the bell, and it runs on every
 * resume and whenever the tab is shown again. Each row action and dialog ends either in
 * ProjectStore.save or delete followed by refresh, or in starting EditorActivity with the project
 * id. Record tiles go through captureInto, which reuses an empty auto-named shoot before it
 * creates a new project.
 */
package com.pririto.noiseremover.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.pririto.noiseremover.R;
import com.pririto.noiseremover.timeline.Lane;
import com.pririto.noiseremover.timeline.Project;
import com.pririto.noiseremover.timeline.ProjectStore;
import com.pririto.noiseremover.ui.editor.EditorActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Lists locally saved timeline projects; tap one (or "New project") to open the editor. */
public class ProjectsFragment extends Fragment implements MainActivity.Refreshable {
    /**
     * Holds the project rows; it stays null until onCreateView runs, and refresh treats null as a
     * signal to do nothing.
     */
    private LinearLayout list;
    private ScrollView scroller;
    /**
     * Last known vertical scroll offset in pixels. It lives on the fragment instance rather than
     * on the view, so a recreated view scrolls back to where the old one was.
     */
    private int scrollY = 0;
    /**
     * Bell view made by the activity; refresh hands it back to the activity to update.
     */
    private TextView bell;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inf, @Nullable ViewGroup parent, @Nullable Bundle s) {
        MainActivity a = (MainActivity) requireActivity();
        // Every size below is a dp value times this density; for example, 16 dp at density 2.75
        // gives (int) 44.0 = 44 px.
        float d = getResources().getDisplayMetrics().density;
        ScrollView sv = new ScrollView(a);
        LinearLayout wrap = new LinearLayout(a);
        wrap.setOrientation(LinearLayout.VERTICAL);
        int p = (int) (16 * d);
        wrap.setPadding(p, p, p, p);
        sv.addView(wrap);

        // Header: "🎬 AI Studio" + jobs bell.
        LinearLayout head = new LinearLayout(a);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = new TextView(a);
        t.setText("🎬 AI Studio");
        t.setTextSize(20);
        t.setTypeface(null, Typeface.BOLD);
        t.setTextColor(a.getColor(R.color.heading));
        // Width 0 with weight 1 lets the title take all the space the bell leaves, which pushes
        // the bell to the right edge.
        t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(t);
        bell = a.makeJobsBell();
        head.addView(bell);
        wrap.addView(head);

        TextView intro = new TextView(a);
        intro.setText("Cut, mix, caption, add AI magic and export — all on this phone. Cast to a TV to edit big.");
        intro.setTextSize(13);
        intro.setTextColor(a.getColor(R.color.muted));
        intro.setPadding(0, (int) (4 * d), 0, (int) (10 * d));
        wrap.addView(intro);

        // "Record" tiles — capture into a project and open the editor.
        TextView shootHead = new TextView(a);
        shootHead.setText("Record");
        shootHead.setTextSize(13);
        shootHead.setTypeface(null, Typeface.BOLD);
        shootHead.setTextColor(a.getColor(R.color.muted));
        shootHead.setPadding(0, (int) (6 * d), 0, (int) (6 * d));
        wrap.addView(shootHead);
        LinearLayout shoot = new LinearLayout(a);
        shoot.setOrientation(LinearLayout.HORIZONTAL);
        // The kind string reaches the editor unchanged as the capture extra; Multicam sends
        // "remote", and only "audio" changes the name captureInto gives the project.
        shoot.addView(shootTile(a, d, "🎬", "Video", () -> captureInto("video")));
        shoot.addView(shootTile(a, d, "📸", "Photo", () -> captureInto("photo")));
        shoot.addView(shootTile(a, d, "🎤", "Audio", () -> captureInto("audio")));
        shoot.addView(shootTile(a, d, "🎛", "Multicam", () -> captureInto("remote")));
        wrap.addView(shoot);

        // AI tools row.
        TextView aiHead = new TextView(a);
        aiHead.setText("AI tools");
        aiHead.setTextSize(13);
        aiHead.setTypeface(null, Typeface.BOLD);
        aiHead.setTextColor(a.getColor(R.color.muted));
        aiHead.setPadding(0, (int) (12 * d), 0, (int) (6 * d));
        wrap.addView(aiHead);
        LinearLayout aiRow = new LinearLayout(a);
        aiRow.setOrientation(LinearLayout.HORIZONTAL);
        // The noise and speaker tiles both call the same activity file picker and differ only in
        // their labels.
        aiRow.addView(shootTile(a, d, "🎧", "Remove noise", a::pickFile));
        aiRow.addView(shootTile(a, d, "👥", "Split speakers", a::pickFile));
        aiRow.addView(shootTile(a, d, "📦", "Trend packs", a::openPacksTab));
        wrap.addView(aiRow);

        MaterialButton nb = new MaterialButton(a);
        nb.setText("➕ New project");
        nb.setAllCaps(false);
        // The button takes the full width at its natural height.
        LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nl.topMargin = (int) (10 * d);
        nb.setLayoutParams(nl);
        nb.setOnClickListener(v -> {
            EditText name = new EditText(a);
            name.setHint("Project name");
            new AlertDialog.Builder(a).setTitle("New project").setView(name)
                    .setPositiveButton("Create", (x, y) -> {
                        Project pr = new Project();
                        String n = name.getText().toString().trim();
                        // A blank or whitespace-only entry falls back to "My video".
                        pr.name = n.isEmpty() ? "My video" : n;
                        // The project is stored before the editor starts, and the editor receives
                        // only its id.
                        ProjectStore.save(a, pr);
                        open(pr.id);
                    })
                    .setNegativeButton("Cancel", null).show();
        });
        wrap.addView(nb);

        list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.topMargin = (int) (12 * d);
        wrap.addView(list, llp);

        scroller = sv;
        // Restore the last scroll position once the layout pass has run,
        // and keep tracking it as the user scrolls.
        sv.post(() -> sv.scrollTo(0, scrollY));
        // Records every scroll into scrollY, so the offset is known when this view is rebuilt
        // later.
        sv.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (scroller != null) scrollY = scroller.getScrollY();
        });
        return sv;
    }

    @Override public void onResume() { super.onResume(); refresh(); }
    @Override public void onHiddenChanged(boolean hidden) { super.onHiddenChanged(hidden); if (!hidden) refresh(); }

    @Override
    public void refresh() {
        // Skips all work before the view exists or once the fragment is detached, because
        // requireActivity would throw in that state.
        if (list == null || !isAdded()) return;
        MainActivity act = (MainActivity) requireActivity();
        if (bell != null) act.refreshJobsBell(bell);
        float d = getResources().getDisplayMetrics().density;
        // Preserve scroll across the rebuild so clearing the list does not
        // snap the view back to the top; a view not laid out yet still waits for its restore.
        int keepScroll = scroller != null && scroller.isLaidOut() ? scroller.getScrollY() : scrollY;
        list.removeAllViews();
        if (scroller != null) {
            // Posted, as in onCreateView, so the scroll applies after the rebuilt rows have been
            // laid out.
            scroller.post(() -> scroller.scrollTo(0, keepScroll));
        }
        List<Project> all = ProjectStore.all(act);
        // With no projects, one hint line takes the place of the rows and the method returns
        // early.
        if (all.isEmpty()) {
            TextView e = new TextView(act);
            e.setText("No projects yet — create one, or open a denoise job's Studio and tap \"Open in Editor\".");
            e.setTextSize(13);
            e.setTextColor(act.getColor(R.color.muted));
            list.addView(e);
            return;
        }
        // Locale.ROOT fixes the month abbreviations whatever the phone's language is, and one
        // formatter serves every row.
        SimpleDateFormat fmt = new SimpleDateFormat("d MMM HH:mm", Locale.ROOT);
        for (Project p : all) {
            LinearLayout row = new LinearLayout(act);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackgroundResource(R.drawable.bg_card);
            int pad = (int) (14 * d);
            row.setPadding(pad, pad, pad, pad);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = (int) (8 * d);
            row.setLayoutParams(lp);

            TextView name = new TextView(act);
            name.setText("🎬 " + p.name);
            name.setTextSize(15);
            name.setTypeface(null, Typeface.BOLD);
            name.setTextColor(act.getColor(R.color.nr_text));
            row.addView(name);

            // Duration in milliseconds, shown as minutes:seconds with no hours part. For example,
            // 125000 ms gives 125000/60000 = 2 and 125 % 60 = 5, so "2:05"; 3725000 ms gives
            // "62:05".
            long dur = p.durationMs();
            TextView sub = new TextView(act);
            sub.setText(String.format(Locale.ROOT, "%d:%02d · %d clips · edited %s", dur / 60000, (dur / 1000) % 60,
                    clipCount(p), fmt.format(new Date(p.updatedAt))));
            sub.setTextSize(12);
            sub.setTextColor(act.getColor(R.color.muted));
            row.addView(sub);

            LinearLayout actions = new LinearLayout(act);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            actions.setGravity(Gravity.END);
            // Each lambda captures this iteration's project, so every row's buttons act on their
            // own project.
            actions.addView(action(act, "Open", v -> open(p.id)));
            actions.addView(action(act, "Rename", v -> rename(p)));
            actions.addView(action(act, "Delete", v -> new AlertDialog.Builder(act)
                    .setMessage("Delete \"" + p.name + "\"? Exported files are kept.")
                    .setPositiveButton("Delete", (x, y) -> {
                        // Rebuilding after the delete removes the row, and refresh keeps the
                        // scroll offset while it does.
                        ProjectStore.delete(act, p.id); refresh();
                    })
                    .setNegativeButton("Cancel", null).show()));
            row.addView(actions);

            // A tap anywhere on the card does the same as Open.
            row.setOnClickListener(v -> open(p.id));
            list.addView(row);
        }
    }

    /** True for the auto-named, never-edited shoots the record tiles create — the only projects recycled in place. */
    private static boolean isEmptyShoot(Project p) {
        // A null project or a null name never qualifies. A project counts only if its name has one
        // of the two prefixes captureInto writes and it holds no assets and no clip on any lane,
        // whatever way that name came about.
        if (p == null || p.name == null) return false;
        if (!(p.name.startsWith("Shoot ") || p.name.startsWith("Recording "))) return false;
        if (!p.assets.isEmpty()) return false;
        for (Lane l : p.lanes) if (!l.clips.isEmpty()) return false;
        return true;
    }

    /** Reuse an empty shoot or create a new project, then open the editor in capture mode. */
    private void captureInto(String kind) {
        MainActivity act = (MainActivity) requireActivity();
        // Reuse an untouched auto-named shoot rather than creating a new
        // project every time a record tile is pressed.
        String wantName = ("audio".equals(kind) ? "Recording " : "Shoot ")
                + new SimpleDateFormat("d MMM, HH:mm", Locale.getDefault()).format(new Date());
        // Audio gets the "Recording " prefix and every other kind gets "Shoot ", followed by the
        // current time in the phone's locale. Both prefixes pass isEmptyShoot, so the project made
        // here can itself be reused later if it stays empty. The first match in the order
        // ProjectStore.all returns is taken.
        Project reuse = null;
        for (Project p : ProjectStore.all(act)) {
            if (isEmptyShoot(p)) { reuse = p; break; }
        }
        Project p;
        if (reuse != null) {
            // A reused project is renamed for the new kind and time, so an empty Shoot becomes a
            // Recording when Audio is pressed.
            reuse.name = wantName;
            p = reuse;
        } else {
            p = new Project();
            p.name = wantName;
        }
        // Both branches save here, so the new name or the new project is in the store before the
        // editor opens with its id.
        ProjectStore.save(act, p);
        startActivity(new Intent(act, EditorActivity.class)
                .putExtra(EditorActivity.EXTRA_PROJECT, p.id).putExtra(EditorActivity.EXTRA_CAPTURE, kind));
    }

    /** One big tappable tile. */
    private View shootTile(MainActivity act, float d, String emoji, String label, Runnable tap) {
        LinearLayout t = new LinearLayout(act);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.CENTER);
        t.setBackgroundResource(R.drawable.bg_card);
        int pad = (int) (12 * d);
        t.setPadding(pad, pad, pad, pad);
        // Width 0 with weight 1 makes the tiles in a row share its width equally; every tile, the
        // last one included, keeps an 8 dp right margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.rightMargin = (int) (8 * d);
        t.setLayoutParams(lp);
        TextView e = new TextView(act); e.setText(emoji); e.setTextSize(24); e.setGravity(Gravity.CENTER);
        t.addView(e);
        TextView l = new TextView(act); l.setText(label); l.setTextSize(11); l.setGravity(Gravity.CENTER);
        l.setTextColor(act.getColor(R.color.nr_text)); l.setPadding(0, (int) (4 * d), 0, 0);
        t.addView(l);
        // The tile itself takes the tap; the emoji and label views have no listeners of their own.
        t.setOnClickListener(v -> tap.run());
        return t;
    }

    /**
     * Sums the clips over all lanes; assets that are not placed on any lane are not counted.
     */
    private int clipCount(Project p) {
        int n = 0;
        for (Lane l : p.lanes) n += l.clips.size();
        return n;
    }

    /**
     * An empty or blank entry closes the dialog without saving, so this dialog never clears a
     * project's name.
     */
    private void rename(Project p) {
        MainActivity a = (MainActivity) requireActivity();
        EditText name = new EditText(a);
        name.setText(p.name);
        new AlertDialog.Builder(a).setTitle("Rename project").setView(name)
                .setPositiveButton("Save", (x, y) -> {
                    String n = name.getText().toString().trim();
                    if (!n.isEmpty()) { p.name = n; ProjectStore.save(a, p); refresh(); }
                })
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Builds one accent-coloured text action. The 14 dp left padding spaces the actions apart
     * inside their right-aligned row.
     */
    private TextView action(MainActivity a, String label, View.OnClickListener l) {
        float d = getResources().getDisplayMetrics().density;
        TextView t = new TextView(a);
        t.setText(label);
        t.setTextColor(a.getColor(R.color.accent));
        t.setTextSize(14);
        t.setTypeface(null, Typeface.BOLD);
        t.setPadding((int) (14 * d), (int) (8 * d), 0, 0);
        t.setOnClickListener(l);
        return t;
    }

    /**
     * Opens the editor with only the project id and no capture extra, unlike captureInto.
     */
    private void open(String projectId) {
        startActivity(new Intent(requireActivity(), EditorActivity.class)
                .putExtra(EditorActivity.EXTRA_PROJECT, projectId));
    }
}
