package com.pririto.noiseremover;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import androidx.annotation.NonNull;
import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.CameraXConfig;
import androidx.work.Configuration;

/**
 * The process's Application: a static handle for code that has no Context (AuthManager), the
 * notification channels that the workers and CaptureService post to, and WorkManager's and
 * CameraX's configurations, which this app provides itself.
 */
public class App extends Application implements Configuration.Provider, CameraXConfig.Provider {

    /** Ongoing progress of uploads, exports and captures. */
    public static final String CHANNEL_PROGRESS = "nr_progress";
    /** A finished or failed job. */
    public static final String CHANNEL_DONE = "nr_done";

    private static App instance;

    public static App get() {
        return instance;
    }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_PROGRESS, "Progress",
                NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_DONE, "Finished jobs",
                NotificationManager.IMPORTANCE_DEFAULT));
    }

    @NonNull @Override public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    @NonNull @Override public CameraXConfig getCameraXConfig() {
        return Camera2Config.defaultConfig();
    }
}
