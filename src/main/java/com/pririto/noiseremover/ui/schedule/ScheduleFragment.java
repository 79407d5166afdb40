/*
 * Draws the Schedule tab in code into one vertical column. The column holds a month header with
 * previous and next arrows, a six-by-seven day grid with a mark for each post on each day, the
 * posts of the selected day, the posts still waiting, and settings entries. The whole column is
 * rebuilt from PostStore on each refresh. A refresh runs on creation, when the tab is shown again,
 * when a day or month is chosen, and as the callback after a post, channel or posting time
 * changes. The fields year, month and selectedDay keep the view's position between refreshes.
 */
package com.pririto.noiseremover.ui.schedule;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.pririto.noiseremover.R;
import com.pririto.noiseremover.schedule.Channel;
import com.pririto.noiseremover.schedule.PostRules;
import com.pririto.noiseremover.schedule.PostStore;
import com.pririto.noiseremover.schedule.ScheduledPost;
import com.pririto.noiseremover.ui.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The Schedule tab: a month calendar marking the days with planned posts (by status), the posts
 * of the chosen day and the ones coming up, planning a new post from a picked or recorded video,
 * and the channels and posting times the planner works with.
 */
public class ScheduleFragment extends Fragment implements MainActivity.Refreshable {

    /**
     * The column that every refresh empties and refills. It is null until onCreateView, which
     * refresh checks for.
     */
    private LinearLayout col;
    /**
     * The shown year and month, with month 1-based (January is 1), and the highlighted day of that
     * month.
     */
    private int year, month, selectedDay;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inf, @Nullable ViewGroup parent, @Nullable Bundle s) {
        // Opens on today; Calendar months are 0-based, hence the +1.
        Calendar now = Calendar.getInstance();
        year = now.get(Calendar.YEAR);
        month = now.get(Calendar.MONTH) + 1;
        selectedDay = now.get(Calendar.DAY_OF_MONTH);
        ScrollView sv = new ScrollView(requireContext());
        col = new LinearLayout(requireContext());
        col.setOrientation(LinearLayout.VERTICAL);
        int p = (int) (16 * getResources().getDisplayMetrics().density);
        col.setPadding(p, p, p, p);
        sv.addView(col);
        refresh();
        return sv;
    }

    /**
     * When the tab becomes visible again, reloads so that posts changed elsewhere appear.
     */
    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) refresh();
    }

    @Override public void refresh() {
        // Does nothing before the view is built or while the fragment is detached, since
        // requireActivity throws when there is no activity.
        if (col == null || !isAdded()) return;
        MainActivity a = (MainActivity) requireActivity();
        // Rebuilds from scratch: every view is removed, and the posts are read once and shared by
        // the grid marks and both lists.
        col.removeAllViews();
        long now = System.currentTimeMillis();
        List<ScheduledPost> posts = PostStore.all(a);

        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(text(a, "‹", 22, R.color.accent, v -> step(-1)));
        TextView title = text(a, PostRules.monthName(month) + " " + year, 20, R.color.heading, null);
        title.setGravity(Gravity.CENTER);
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(text(a, "›", 22, R.color.accent, v -> step(1)));
        col.addView(head);

        LinearLayout names = new LinearLayout(a);
        for (String n : new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"}) {
            TextView t = text(a, n, 12, R.color.muted, null);
            t.setGravity(Gravity.CENTER);
            names.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        col.addView(names);
        // The loop reads 42 cells, six rows of seven under the Sun-to-Sat header, indexed r * 7 +
        // c: row 1, column 3 is cells[10]. A 0 cell is drawn blank and is not clickable.
        int[] cells = PostRules.monthGrid(year, month);
        for (int r = 0; r < 6; r++) {
            LinearLayout row = new LinearLayout(a);
            for (int c = 0; c < 7; c++) {
                int day = cells[r * 7 + c];
                // Day number with its marks; the selected day gets the heading colour and a card
                // background. Tapping a day only changes selectedDay and redraws.
                TextView t = text(a, day == 0 ? "" : String.valueOf(day) + marks(posts, day, now), 14,
                        day == selectedDay ? R.color.heading : R.color.nr_text,
                        day == 0 ? null : v -> { selectedDay = day; refresh(); });
                t.setGravity(Gravity.CENTER);
                if (day == selectedDay) t.setBackgroundResource(R.drawable.bg_card);
                row.addView(t, new LinearLayout.LayoutParams(0, (int) (44 * getResources().getDisplayMetrics().density), 1));
            }
            col.addView(row);
        }

        // Local midnight of the selected day. A post belongs to the day when its time falls in
        // [dayStart, dayStart + 24 h): for 1 March that is from 00:00 up to, but not including,
        // 00:00 on 2 March.
        long dayStart = midnight(year, month, selectedDay);
        heading(a, selectedDay + " " + PostRules.monthName(month));
        boolean any = false;
        for (ScheduledPost p : posts) {
            if (p.scheduledAtMs >= dayStart && p.scheduledAtMs < dayStart + 86_400_000L) { postRow(a, p, now); any = true; }
        }
        if (!any) text(a, "Nothing planned this day.", 13, R.color.muted, null, col);
        // Plans a post on the selected day with no window, caption, video, MIME type or title
        // given, so the sheet picks the first window and lets the user choose the video. refresh
        // runs once it is saved.
        card(a, "＋ Plan a post on this day", v -> ScheduleSheet.create(a, dayStart, null, null, this::refresh, null, null, null));
        // The picked video is passed on as video/mp4, with its last path segment as title; the
        // activity's scheduleVideo takes it from there.
        card(a, "🎞 Plan a video from the phone", v -> a.pickVideoForPost(uri ->
                a.scheduleVideo(uri.toString(), "video/mp4", uri.getLastPathSegment(), null)));
        // Records into files/projects/posts. A null file means nothing was recorded, and nothing
        // is planned.
        card(a, "🎥 Record a video and plan it", v -> a.captureClip(new File(a.getFilesDir(), "projects/posts"), "", f -> {
            if (f != null) a.scheduleVideo(Uri.fromFile(f).toString(), "video/mp4", f.getName(), null);
        }));

        heading(a, "Coming up");
        // Lists every post whose status is scheduled or due, in the order PostStore returns them,
        // so a post on the selected day can appear in both lists.
        int shown = 0;
        for (ScheduledPost p : posts) {
            String st = PostRules.statusFor(p, now);
            if ("scheduled".equals(st) || "due".equals(st)) { postRow(a, p, now); shown++; }
        }
        if (shown == 0) text(a, "No posts waiting.", 13, R.color.muted, null, col);

        heading(a, "Settings");
        card(a, "📺 Channels (" + PostStore.channels(a).size() + ")", v -> channelDialog(a));
        card(a, "🕒 Posting times", v -> windowsDialog(a));
    }

    /**
     * Moves one month either way and wraps at the year edge: from month 1, step(-1) gives month 12
     * of the year before. It only handles a step of one. The selected day resets to 1, which
     * exists in every month.
     */
    private void step(int months) {
        month += months;
        if (month < 1) { month = 12; year--; }
        if (month > 12) { month = 1; year++; }
        selectedDay = 1;
        refresh();
    }

    /** A dot per post that day: ● due, ○ scheduled, ✓ done. */
    private String marks(List<ScheduledPost> posts, int day, long now) {
        // Uses the same 24-hour range test as the day list. Each post adds one symbol in store
        // order: due ●, done ✓, skipped ·, any other status ○. For example, one done and one due
        // post give "\n✓●"; the leading newline puts the marks under the day number.
        long start = midnight(year, month, day);
        StringBuilder sb = new StringBuilder();
        for (ScheduledPost p : posts) {
            if (p.scheduledAtMs < start || p.scheduledAtMs >= start + 86_400_000L) continue;
            String st = PostRules.statusFor(p, now);
            sb.append("due".equals(st) ? "●" : "done".equals(st) ? "✓" : "skipped".equals(st) ? "·" : "○");
        }
        return sb.length() == 0 ? "" : "\n" + sb;
    }

    /**
     * Tapping a row opens PostSheet with refresh as its change callback. Due posts are drawn in
     * the danger colour and done posts in the ok colour.
     */
    private void postRow(MainActivity a, ScheduledPost p, long now) {
        String st = PostRules.statusFor(p, now);
        StringBuilder where = new StringBuilder();
        // Adds the separator only before the second and later labels, giving "A, B" for two
        // platforms.
        for (String pl : p.platforms) where.append(where.length() == 0 ? "" : ", ").append(PostRules.platformLabel(pl));
        TextView row = card(a, (p.title.isEmpty() ? "Video" : p.title) + "\n" + PostRules.humanWhen(p.scheduledAtMs, now)
                + " · " + st + " · " + where, v -> PostSheet.show(a, p.id, this::refresh));
        if ("due".equals(st)) row.setTextColor(a.getColor(R.color.danger));
        if ("done".equals(st)) row.setTextColor(a.getColor(R.color.ok));
    }

    /** Adds or edits a channel: name, platforms, handles and hashtags. */
    private void channelDialog(MainActivity a) {
        // Edits only the first stored channel. When there are none, a new one gets the id "ch_"
        // plus the first 8 characters of a random UUID, and it is stored only if Save is pressed.
        List<Channel> channels = PostStore.channels(a);
        Channel c = channels.isEmpty() ? new Channel("ch_" + UUID.randomUUID().toString().substring(0, 8), "")
                : channels.get(0);
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(p, 0, p, 0);
        EditText name = field(a, root, "Channel name", c.name);
        EditText tags = field(a, root, "Hashtags added to captions", c.hashtags);
        List<CheckBox> boxes = new ArrayList<>();
        List<EditText> handles = new ArrayList<>();
        // Adds one checkbox and one handle field per platform and keeps both lists in
        // PostRules.PLATFORMS order. Save relies on that order to match box i and handle i to
        // platform i.
        for (String pl : PostRules.PLATFORMS) {
            CheckBox cb = new CheckBox(a);
            cb.setText(PostRules.platformLabel(pl));
            cb.setChecked(c.platforms.contains(pl));
            root.addView(cb);
            boxes.add(cb);
            handles.add(field(a, root, PostRules.platformLabel(pl) + " handle", c.handleFor(pl)));
        }
        ScrollView sv = new ScrollView(a);
        sv.addView(root);
        new AlertDialog.Builder(a).setTitle("Channel").setView(sv)
                .setPositiveButton("Save", (d, w) -> {
                    c.name = name.getText().toString().trim();
                    c.hashtags = tags.getText().toString().trim();
                    // Platforms are rebuilt from the checked boxes, but a handle is written for
                    // every platform, so an unchecked platform keeps its typed handle.
                    c.platforms.clear();
                    for (int i = 0; i < boxes.size(); i++) {
                        String pl = PostRules.PLATFORMS.get(i);
                        if (boxes.get(i).isChecked()) c.platforms.add(pl);
                        c.handles.put(pl, handles.get(i).getText().toString().trim());
                    }
                    // refresh updates the channel count shown under Settings.
                    PostStore.saveChannel(a, c);
                    refresh();
                })
                .setNegativeButton("Cancel", null).show();
    }

    /** Edits the posting windows as "Weekday Morning 08:00-10:00" lines, checked before saving. */
    private void windowsDialog(MainActivity a) {
        StringBuilder sb = new StringBuilder();
        // Builds the editable text from the stored windows, one per line. Any dayType other than
        // WEEKDAY is written as "Weekend".
        for (PostRules.Window w : PostRules.allWindows(PostStore.windowsJson(a))) {
            sb.append(PostRules.WEEKDAY.equals(w.dayType) ? "Weekday " : "Weekend ").append(w.name).append(' ')
                    .append(hhmm(w.startMin)).append('-').append(hhmm(w.endMin)).append('\n');
        }
        EditText box = new EditText(a);
        box.setText(sb.toString().trim());
        box.setTypeface(Typeface.MONOSPACE);
        new AlertDialog.Builder(a).setTitle("Posting times").setView(box)
                .setMessage("One per line: Weekday|Weekend, a name, then start-end as HH:MM-HH:MM.")
                .setPositiveButton("Save", (d, w) -> {
                    List<PostRules.Window> parsed = new ArrayList<>();
                    // Each line is split on whitespace: the first token is the day type, the last
                    // is the span, and anything between is the name. Lines with fewer than three
                    // tokens, or a span without exactly one '-', are dropped. For example,
                    // "weekend Late night 21:30-23:00" gives WEEKEND, "Late night", 1290 and 1380.
                    // A first token not starting with "weekend", in any case, becomes WEEKDAY.
                    for (String line : box.getText().toString().split("\n")) {
                        String[] t = line.trim().split("\\s+");
                        if (t.length < 3) continue;
                        String[] span = t[t.length - 1].split("-");
                        if (span.length != 2) continue;
                        String nm = String.join(" ", java.util.Arrays.copyOfRange(t, 1, t.length - 1));
                        parsed.add(new PostRules.Window(t[0].toLowerCase(Locale.ROOT).startsWith("weekend")
                                ? PostRules.WEEKEND : PostRules.WEEKDAY, nm, minutes(span[0]), minutes(span[1])));
                    }
                    // The whole list is validated at once. On a problem a toast is shown and
                    // nothing is saved; the dialog still closes, as standard AlertDialog buttons
                    // dismiss it.
                    String problem = PostRules.validateWindows(parsed);
                    if (problem != null) { Toast.makeText(a, problem, Toast.LENGTH_LONG).show(); return; }
                    PostStore.saveWindows(a, parsed);
                    refresh();
                })
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Turns minutes since midnight into zero-padded HH:MM; 485 gives 08:05.
     */
    private static String hhmm(int min) {
        return String.format(Locale.ROOT, "%02d:%02d", min / 60, min % 60);
    }

    /**
     * Parses "H:MM" or "H" into minutes since midnight: "8:05" gives 485 and "8" gives 480. A part
     * that is not a number gives -1, which is passed on to validation as it is.
     */
    private static int minutes(String hhmm) {
        String[] p = hhmm.trim().split(":");
        try {
            return Integer.parseInt(p[0]) * 60 + (p.length > 1 ? Integer.parseInt(p[1]) : 0);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * clear drops the time-of-day fields, giving local 00:00:00.000 of the date. month - 1
     * converts the 1-based month to Calendar's 0-based one.
     */
    private static long midnight(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTimeInMillis();
    }

    /**
     * Bold section title appended to col, with 14 dp of space above it.
     */
    private void heading(MainActivity a, String s) {
        TextView t = text(a, s, 15, R.color.heading, null, col);
        t.setTypeface(null, Typeface.BOLD);
        t.setPadding(0, (int) (14 * getResources().getDisplayMetrics().density), 0, 0);
    }

    /**
     * Builds a TextView with its size in sp, 6 dp of padding at the sides and half that above and
     * below, and a click listener only when one is given.
     */
    private TextView text(MainActivity a, String s, int size, int colour, View.OnClickListener click) {
        TextView t = new TextView(a);
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(a.getColor(colour));
        if (click != null) t.setOnClickListener(click);
        int p = (int) (6 * getResources().getDisplayMetrics().density);
        t.setPadding(p, p / 2, p, p / 2);
        return t;
    }

    /**
     * Same as the overload above, and also appends the view to the given layout.
     */
    private TextView text(MainActivity a, String s, int size, int colour, View.OnClickListener click, LinearLayout into) {
        TextView t = text(a, s, size, colour, click);
        into.addView(t);
        return t;
    }

    /**
     * Full-width card appended to col with an 8 dp top margin. It is returned so that callers can
     * recolour it.
     */
    private TextView card(MainActivity a, String s, View.OnClickListener click) {
        float d = getResources().getDisplayMetrics().density;
        TextView t = text(a, s, 15, R.color.nr_text, click);
        t.setBackgroundResource(R.drawable.bg_card);
        int p = (int) (14 * d);
        t.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (8 * d);
        col.addView(t, lp);
        return t;
    }

    /**
     * Single-line input appended to the layout, prefilled with value and showing the hint when
     * empty.
     */
    private static EditText field(MainActivity a, LinearLayout into, String hint, String value) {
        EditText e = new EditText(a);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setText(value);
        into.addView(e);
        return e;
    }
}
