/*
 * Builds a dialog for one stored post: it reloads the post from PostStore by id, shows its time,
 * status, channel and caption, and adds one share button for each platform in the post. A share
 * button hands the video and caption to an installed app for that platform through share. Only
 * when an app was actually started does it record the platform as posted and save. Every change
 * goes through save, which stores the post, arms or cancels its reminder according to the status
 * computed at that moment, and then runs the caller's onChanged callback so the caller can redraw.
 */
package com.pririto.noiseremover.ui.schedule;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pririto.noiseremover.R;
import com.pririto.noiseremover.schedule.Channel;
import com.pririto.noiseremover.schedule.PostRules;
import com.pririto.noiseremover.schedule.PostStore;
import com.pririto.noiseremover.schedule.ReminderScheduler;
import com.pririto.noiseremover.schedule.ScheduledPost;
import com.pririto.noiseremover.ui.MainActivity;

/**
 * One planned post: when, its caption as each platform gets it, a share button per platform
 * (marking it posted), and done, skip or delete.
 */
public final class PostSheet {

    private PostSheet() {}

    /**
     * Takes an id and looks the post up again, so a post deleted since the caller listed it gets a
     * toast and no dialog. The one post object is shared by every listener below, so a platform
     * recorded by a share is still in it when Mark posted or Skip saves later.
     */
    public static void show(MainActivity a, String postId, Runnable onChanged) {
        ScheduledPost post = PostStore.get(a, postId);
        if (post == null) {
            Toast.makeText(a, "That post is no longer planned", Toast.LENGTH_SHORT).show();
            return;
        }
        Channel channel = PostStore.channel(a, post.channelId);
        long now = System.currentTimeMillis();
        // Converts dp to pixels: at density 2.0, 16 dp gives 32 px padding on the sides, half that
        // on top and none at the bottom.
        float d = a.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * d);
        root.setPadding(pad, pad / 2, pad, 0);
        ScrollView sv = new ScrollView(a);
        sv.addView(root);

        // Status and caption are worked out once when the dialog opens; the status line is not
        // redrawn after a share or a save.
        String status = PostRules.statusFor(post, now);
        ScheduleSheet.line(a, root, "🕒 " + java.text.DateFormat.getDateTimeInstance().format(new java.util.Date(post.scheduledAtMs))
                + " (" + PostRules.humanWhen(post.scheduledAtMs, now) + ") · " + status);
        if (channel != null) ScheduleSheet.line(a, root, "📺 " + channel.label());
        String caption = PostRules.captionFor(post, channel);
        if (!caption.isEmpty()) ScheduleSheet.line(a, root, caption).setTextColor(a.getColor(R.color.muted));

        for (String platform : post.platforms) {
            Button share = new Button(a);
            boolean posted = post.postedPlatforms.contains(platform);
            // With no channel the handle is empty and the " as ..." suffix is left off.
            String handle = channel == null ? "" : channel.handleFor(platform);
            share.setText((posted ? "✓ " : "Share to ") + PostRules.platformLabel(platform)
                    + (handle.isEmpty() ? "" : " as " + handle));
            share.setAllCaps(false);
            share.setOnClickListener(v -> {
                // Only a successful hand-off counts: when no app started, share has already shown
                // a toast and nothing is saved. The contains check keeps a platform from being
                // added twice when the button is pressed again.
                if (!share(a, post, channel, platform, caption)) return;
                if (!post.postedPlatforms.contains(platform)) post.postedPlatforms.add(platform);
                save(a, post, onChanged);
                share.setText("✓ " + PostRules.platformLabel(platform));
            });
            root.addView(share);
        }

        // The title falls back to "Planned post" when the post has none. Delete does not go
        // through save: it removes the post, cancels its reminder and then notifies the caller.
        new AlertDialog.Builder(a).setTitle(post.title.isEmpty() ? "Planned post" : post.title).setView(sv)
                .setPositiveButton("Mark posted", (di, w) -> { post.status = "done"; save(a, post, onChanged); })
                .setNeutralButton("Skip", (di, w) -> { post.status = "skipped"; save(a, post, onChanged); })
                .setNegativeButton("Delete", (di, w) -> {
                    PostStore.delete(a, post.id);
                    ReminderScheduler.cancel(a, post.id);
                    if (onChanged != null) onChanged.run();
                })
                .show();
    }

    /**
     * Stores the post, then brings its reminder in line with the status computed now: only a post
     * whose status is "scheduled" keeps an armed reminder, and any other status cancels it. Runs
     * onChanged last, so the caller redraws from stored data.
     */
    private static void save(MainActivity a, ScheduledPost post, Runnable onChanged) {
        PostStore.save(a, post);
        if ("scheduled".equals(PostRules.statusFor(post, System.currentTimeMillis()))) ReminderScheduler.arm(a, post);
        else ReminderScheduler.cancel(a, post.id);
        if (onChanged != null) onChanged.run();
    }

    /** Hands the video and caption to the platform's app; false when none is installed. */
    private static boolean share(MainActivity a, ScheduledPost post, Channel channel, String platform, String caption) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType(post.mimeType == null || post.mimeType.isEmpty() ? "video/*" : post.mimeType)
                .putExtra(Intent.EXTRA_STREAM, Uri.parse(post.videoUri))
                .putExtra(Intent.EXTRA_TEXT, caption)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A channel can name a specific activity per platform. When it does, that class is set on
        // each candidate package tried.
        String component = channel == null ? null : channel.componentFor(platform);
        // Tries the candidate packages in order and stops at the first one that is installed and
        // starts. An installed app whose start throws is passed over for the next candidate.
        for (String pkg : PostRules.sharePackages(platform, channel)) {
            if (!installed(a, pkg)) continue;
            send.setPackage(pkg);
            if (component != null) send.setClassName(pkg, component);
            try {
                a.startActivity(send);
                return true;
            } catch (Exception ignored) {
                // Try the next app for this platform.
            }
        }
        // Reached when no candidate started, whether none is installed or each installed one
        // threw.
        Toast.makeText(a, PostRules.platformLabel(platform) + " isn't installed on this phone", Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Asks the package manager for the package's info; a NameNotFoundException means it is not
     * installed.
     */
    private static boolean installed(MainActivity a, String pkg) {
        try {
            a.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
