package com.pririto.noiseremover.update;

import android.content.Context;
import android.content.pm.PackageManager;

/** The installed version of the app. */
public final class UpdateManager {

    private UpdateManager() {}

    /** The version name, e.g. "1.0"; "?" when the package can't be read. */
    public static String currentVersion(Context ctx) {
        try {
            String v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            return v == null ? "?" : v;
        } catch (PackageManager.NameNotFoundException e) {
            return "?";
        }
    }
}
