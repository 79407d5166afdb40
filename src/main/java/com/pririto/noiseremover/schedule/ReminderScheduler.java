package com.pririto.noiseremover.schedule;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.pririto.noiseremover.App;
import com.pririto.noiseremover.ui.MainActivity;

/**
 * Reminders for planned posts: an alarm at each pending post's time whose notification opens
 * that post in the app. Alarms do not survive a reboot, so they are armed again on every start
 * of the app and after the phone boots ({@link Receiver}).
 */
public final class ReminderScheduler {

    private ReminderScheduler() {}

    /** Arms an alarm for every post that is still scheduled and not yet due. */
    public static void armAll(Context ctx) {
        long now = System.currentTimeMillis();
        for (ScheduledPost p : PostStore.all(ctx)) {
            if ("scheduled".equals(PostRules.statusFor(p, now))) arm(ctx, p);
        }
    }

    public static void arm(Context ctx, ScheduledPost post) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        if (am == null) return;
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, post.scheduledAtMs, alarmIntent(ctx, post.id));
    }

    public static void cancel(Context ctx, String postId) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        if (am != null) am.cancel(alarmIntent(ctx, postId));
    }

    private static PendingIntent alarmIntent(Context ctx, String postId) {
        Intent i = new Intent(ctx, Receiver.class).setAction(ACTION_REMIND).putExtra(MainActivity.EXTRA_POST_ID, postId);
        return PendingIntent.getBroadcast(ctx, postId.hashCode(), i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static final String ACTION_REMIND = "com.pririto.noiseremover.REMIND";

    /** Posts the reminder when an alarm fires, and re-arms the alarms after a reboot. */
    public static final class Receiver extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent intent) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                armAll(ctx);
                return;
            }
            String postId = intent.getStringExtra(MainActivity.EXTRA_POST_ID);
            ScheduledPost post = postId == null ? null : PostStore.get(ctx, postId);
            if (post == null || !"due".equals(PostRules.statusFor(post, System.currentTimeMillis()))) return;
            Intent open = new Intent(ctx, MainActivity.class).setAction(MainActivity.ACTION_OPEN_POST)
                    .putExtra(MainActivity.EXTRA_POST_ID, post.id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(ctx, post.id.hashCode(), open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification n = new NotificationCompat.Builder(ctx, App.CHANNEL_DONE)
                    .setSmallIcon(android.R.drawable.ic_menu_my_calendar)
                    .setContentTitle("Time to post: " + (post.title.isEmpty() ? "your video" : post.title))
                    .setContentText(post.caption.isEmpty() ? "Tap to share it" : post.caption)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .build();
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null) nm.notify(post.id.hashCode(), n);
        }
    }
}
