/*
 * Builds the Plan a post dialog around one new ScheduledPost that its widgets edit in place. The
 * video buttons set its URI and title, the window buttons set a minute of the day, and the channel
 * line sets its channel id. The checkboxes and the caption field are read only on Save. Save turns
 * the chosen minute into a time on the given day and checks the post. Only when the check passes
 * does it store the post, arm its reminder and run onSaved. The suggested minute is computed from
 * the minutes that stored posts already take on that day.
 */
package com.pririto.noiseremover.ui.schedule;

import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pririto.noiseremover.R;
import com.pririto.noiseremover.schedule.Channel;
import com.pririto.noiseremover.schedule.PostRules;
import com.pririto.noiseremover.schedule.PostStore;
import com.pririto.noiseremover.schedule.ReminderScheduler;
import com.pririto.noiseremover.schedule.ScheduledPost;
import com.pririto.noiseremover.ui.MainActivity;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * "Plan a post": the video, the day and posting window with a suggested time, the channel, the
 * platforms and the caption. Save checks it with PostRules.validate, stores it and arms its
 * reminder.
 */
public final class ScheduleSheet {

    private ScheduleSheet() {}

    /**
     * @param dayMidnightMs local midnight of the day
     * @param window        the posting window, or null for the first of that day
     * @param videoUri      the video, or null to pick or record one in the sheet
     */
    public static void create(MainActivity a, long dayMidnightMs, PostRules.Window window, String caption,
                              Runnable onSaved, String videoUri, String mimeType, String title) {
        // Turns null arguments into empty strings, and the MIME type into video/mp4, so later code
        // can call isEmpty without null checks.
        ScheduledPost post = new ScheduledPost();
        post.videoUri = videoUri == null ? "" : videoUri;
        post.mimeType = mimeType == null ? "video/mp4" : mimeType;
        post.title = title == null ? "" : title;
        post.caption = caption == null ? "" : caption;
        float d = a.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * d);

        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(dayMidnightMs);
        // The day of the week comes from the day's local date and selects which stored windows
        // apply.
        int dow = PostRules.dayOfWeek(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
        List<PostRules.Window> windows = PostRules.windowsFor(dow, PostStore.windowsJson(a));
        // One-element arrays let the button listeners change the chosen window and minute after
        // the sheet is built, which captured locals cannot. With no window given and none for the
        // day, the time defaults to 12 * 60 = 720, which is 12:00.
        final PostRules.Window[] chosen = {window != null ? window : windows.isEmpty() ? null : windows.get(0)};
        final int[] minute = {chosen[0] == null ? 12 * 60 : PostRules.suggestMinute(chosen[0], taken(a, dayMidnightMs))};

        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad / 2, pad, 0);
        ScrollView sv = new ScrollView(a);
        sv.addView(root);

        TextView video = line(a, root, "");
        // Shows the title if there is one, otherwise the URI's last segment. It runs again after
        // each pick or recording.
        Runnable showVideo = () -> video.setText(post.videoUri.isEmpty() ? "🎞 No video yet"
                : "🎞 " + (post.title.isEmpty() ? Uri.parse(post.videoUri).getLastPathSegment() : post.title));
        showVideo.run();
        LinearLayout videoButtons = new LinearLayout(a);
        Button pick = new Button(a);
        pick.setText("Pick a video");
        // Picking sets only the URI, so a title passed in stays shown over the new video.
        pick.setOnClickListener(v -> a.pickVideoForPost(uri -> { post.videoUri = uri.toString(); showVideo.run(); }));
        Button record = new Button(a);
        record.setText("Record one");
        // Passes on the caption as it was when the sheet opened, since the caption field is copied
        // into the post only on Save. A null file leaves the post unchanged.
        record.setOnClickListener(v -> a.captureClip(new File(a.getFilesDir(), "projects/posts"), post.caption, f -> {
            if (f == null) return;
            post.videoUri = Uri.fromFile(f).toString();
            post.title = f.getName();
            showVideo.run();
        }));
        videoButtons.addView(pick);
        videoButtons.addView(record);
        root.addView(videoButtons);

        line(a, root, "📅 " + DateFormat.getDateInstance(DateFormat.FULL).format(new Date(dayMidnightMs)));
        TextView time = line(a, root, "");
        Runnable showTime = () -> time.setText("🕒 " + PostRules.clock(minute[0])
                + (chosen[0] == null ? "" : " · " + chosen[0].name + " window"));
        showTime.run();
        LinearLayout windowRow = new LinearLayout(a);
        // One button per window of that day. Pressing one recomputes the suggested minute from the
        // posts stored at that moment.
        for (PostRules.Window w : windows) {
            Button b = new Button(a);
            b.setText(w.name);
            b.setAllCaps(false);
            b.setOnClickListener(v -> {
                chosen[0] = w;
                minute[0] = PostRules.suggestMinute(w, taken(a, dayMidnightMs));
                showTime.run();
            });
            windowRow.addView(b);
        }
        root.addView(windowRow);

        List<Channel> channels = PostStore.channels(a);
        // With no channels, a default "My channel" covering every platform is created and stored
        // at once, even if the sheet is then cancelled.
        if (channels.isEmpty()) {
            Channel mine = new Channel("ch_default", "My channel");
            mine.platforms.addAll(PostRules.PLATFORMS);
            PostStore.saveChannel(a, mine);
            channels.add(mine);
        }
        // The first channel is preselected. Tapping the line picks another one by its index in the
        // same list.
        post.channelId = channels.get(0).id;
        TextView channel = line(a, root, "📺 " + channels.get(0).label());
        channel.setOnClickListener(v -> {
            String[] names = new String[channels.size()];
            for (int i = 0; i < names.length; i++) names[i] = channels.get(i).label();
            new AlertDialog.Builder(a).setTitle("Channel").setItems(names, (dl, w) -> {
                post.channelId = channels.get(w).id;
                channel.setText("📺 " + names[w]);
            }).show();
        });

        List<CheckBox> boxes = new ArrayList<>();
        for (String platform : PostRules.PLATFORMS) {
            CheckBox cb = new CheckBox(a);
            cb.setText(PostRules.platformLabel(platform));
            cb.setTag(platform);
            // The boxes start from the first channel's platforms, or all checked when it lists
            // none. Choosing another channel later does not change them.
            cb.setChecked(channels.get(0).platforms.isEmpty() || channels.get(0).platforms.contains(platform));
            boxes.add(cb);
            root.addView(cb);
        }
        EditText captionField = new EditText(a);
        captionField.setHint("Caption");
        captionField.setText(post.caption);
        root.addView(captionField);

        // Save gets a null listener here and is replaced after show. That way a failed check can
        // return without closing the dialog.
        AlertDialog dlg = new AlertDialog.Builder(a).setTitle("Plan a post").setView(sv)
                .setPositiveButton("Save", null).setNegativeButton("Cancel", null).show();
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            post.caption = captionField.getText().toString().trim();
            post.platforms.clear();
            for (CheckBox cb : boxes) if (cb.isChecked()) post.platforms.add((String) cb.getTag());
            // Turns the minute of the day into epoch time: 9:30 is 570 minutes, and 570 * 60,000 =
            // 34,200,000 ms after midnight.
            post.scheduledAtMs = dayMidnightMs + minute[0] * 60_000L;
            String problem = PostRules.validate(post, System.currentTimeMillis());
            if (problem != null) {
                Toast.makeText(a, problem, Toast.LENGTH_LONG).show();
                return;
            }
            PostStore.save(a, post);
            ReminderScheduler.arm(a, post);
            dlg.dismiss();
            Toast.makeText(a, "Planned for " + PostRules.humanWhen(post.scheduledAtMs, System.currentTimeMillis()),
                    Toast.LENGTH_SHORT).show();
            if (onSaved != null) onSaved.run();
        });
    }

    /** Minutes of that day already taken by other posts. */
    private static int[] taken(MainActivity a, long dayMidnightMs) {
        // Collects every stored post whose time falls in the 1440 minutes from midnight; a post at
        // 18:15 gives 1095. Posts on earlier or later days are left out.
        List<Integer> out = new ArrayList<>();
        for (ScheduledPost p : PostStore.all(a)) {
            long m = (p.scheduledAtMs - dayMidnightMs) / 60_000L;
            if (m >= 0 && m < 24 * 60) out.add((int) m);
        }
        int[] arr = new int[out.size()];
        for (int i = 0; i < arr.length; i++) arr[i] = out.get(i);
        return arr;
    }

    /**
     * Also used by PostSheet: a 15 sp line of text with 6 dp above and below, appended to into and
     * returned so its text can be updated.
     */
    static TextView line(MainActivity a, LinearLayout into, String text) {
        TextView t = new TextView(a);
        t.setText(text);
        t.setTextSize(15);
        t.setTextColor(a.getColor(R.color.nr_text));
        int p = (int) (6 * a.getResources().getDisplayMetrics().density);
        t.setPadding(0, p, 0, p);
        into.addView(t);
        return t;
    }
}
