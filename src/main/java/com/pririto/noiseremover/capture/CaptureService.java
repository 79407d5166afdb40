package com.pririto.noiseremover.capture;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.pririto.noiseremover.App;
import com.pririto.noiseremover.ui.MainActivity;

/**
 * Foreground service with a LOW-priority ongoing "camera session" notification,
 * keeping the process alive while a camera session runs.
 */
public final class CaptureService extends Service {

    /**
     * Fixed id, so a repeated start replaces the notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 3241;

    public static void start(Context ctx) {
        Intent i = new Intent(ctx, CaptureService.class);
        // The service must call startForeground soon after this, which onStartCommand does on
        // every start.
        ctx.startForegroundService(i);
    }

    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, CaptureService.class));
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A tap on the ongoing notification returns to MainActivity.
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With FLAG_UPDATE_CURRENT and request code 0, each start reuses one PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Posts on the progress channel, which has to exist before this runs.
        Notification n = new NotificationCompat.Builder(this, App.CHANNEL_PROGRESS)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("Camera session running")
                .setContentText("Other devices can send their camera to this phone")
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pi)
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // dataSync type, plus the media processing type on API 35+, where it exists.
            int types = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING;
            }
            startForeground(NOTIFICATION_ID, n, types);
        } else {
            startForeground(NOTIFICATION_ID, n);
        }
        // Not restarted by the system after the process is killed. A session has to start it
        // again.
        return Service.START_NOT_STICKY;
    }
}
