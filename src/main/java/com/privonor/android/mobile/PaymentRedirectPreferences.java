/*
 * Decides whether the app should be relaunched after a payment redirect. A flag in the application
 * manifest meta-data takes precedence; without it, a value stored in private shared preferences is
 * used, and persist writes that stored value.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

final class PaymentRedirectPreferences {
    public static final String META_DATA_KEY = "com.privonor.android.PAYMENT_REDIRECT_RELAUNCH_ENABLED";
    private static final String PREFS_NAME = "com.privonor.android.mobile.payment_redirect";
    private static final String KEY_APP_RELAUNCH_ENABLED = "app_relaunch_on_redirect_enabled";

    public static boolean isRedirectAppRelaunchEnabled(Context ctx) {
        try {
            Bundle meta = ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
            // The manifest value is used only when the key is present, so an explicit false there
            // overrides a stored true.
            if (meta != null && meta.containsKey(META_DATA_KEY)) {
                return meta.getBoolean(META_DATA_KEY, false);
            }
        } catch (PackageManager.NameNotFoundException ignored) {}
        // Reached when the meta-data lacks the key or the package lookup fails; it defaults to
        // false when nothing was persisted.
        return prefs(ctx).getBoolean(KEY_APP_RELAUNCH_ENABLED, false);
    }

    public static void persist(Context ctx, boolean enabled) {
        // apply writes asynchronously, so the new value can be read at once, but it may not yet be
        // on disk.
        prefs(ctx).edit().putBoolean(KEY_APP_RELAUNCH_ENABLED, enabled).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        // The application context is used so that the same preferences file is reached from any
        // activity context.
        return ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
