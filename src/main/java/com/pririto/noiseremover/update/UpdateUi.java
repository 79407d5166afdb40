/*
 * Asks Google Play through AppUpdateManager whether an update is out and, when a flexible one is
 * available, asks the user before starting it. The quiet flag only silences the messages for no
 * update, a download already running, a failed check, or Play not being available. An available
 * update is offered either way. Once the user accepts, a listener completes the install as soon as
 * Play reports the download finished.
 */
package com.pririto.noiseremover.update;

import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.pririto.noiseremover.ui.MainActivity;

/**
 * Google Play in-app updates: asks Play whether a newer version is out and offers it as a
 * flexible update that downloads while the app stays in use. Quiet checks (after a launch) say
 * nothing unless there is an update; a check the user asked for always answers.
 */
public final class UpdateUi {

    private UpdateUi() {}

    /**
     * A RuntimeException while creating the manager ends the check, with a message only when not
     * quiet.
     */
    public static void checkAndOffer(MainActivity activity, boolean quiet) {
        AppUpdateManager manager;
        try {
            manager = AppUpdateManagerFactory.create(activity);
        } catch (RuntimeException e) {
            if (!quiet) say(activity, "Updates come through Google Play, which isn't available here");
            return;
        }
        manager.getAppUpdateInfo()
                .addOnSuccessListener(info -> {
                    // The answer arrives asynchronously, so an activity that is finishing by then
                    // gets no dialog or toast.
                    if (activity.isFinishing()) return;
                    if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                            && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                        offer(activity, manager, info);
                    } else if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        if (!quiet) say(activity, "An update is already downloading");
                    } else if (!quiet) {
                        say(activity, "You have the latest version (v" + UpdateManager.currentVersion(activity) + ")");
                    }
                })
                .addOnFailureListener(e -> {
                    if (!quiet && !activity.isFinishing()) {
                        say(activity, "Couldn't check for updates — Google Play isn't reachable");
                    }
                });
    }

    /**
     * The install listener is registered only after the user taps Update. When the state reaches
     * DOWNLOADED, completeUpdate restarts the app to install the update.
     */
    private static void offer(MainActivity activity, AppUpdateManager manager, AppUpdateInfo info) {
        new AlertDialog.Builder(activity)
                .setTitle("Update available")
                .setMessage("A new version of the app is ready. It downloads in the background while you keep working.")
                .setPositiveButton("Update", (d, w) -> {
                    manager.registerListener(state -> {
                        if (state.installStatus() == com.google.android.play.core.install.model.InstallStatus.DOWNLOADED) {
                            manager.completeUpdate();
                        }
                    });
                    // Play shows its own confirmation and then downloads the update in the
                    // background.
                    manager.startUpdateFlow(info, activity, AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE));
                })
                .setNegativeButton("Later", null)
                .show();
    }

    private static void say(MainActivity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
