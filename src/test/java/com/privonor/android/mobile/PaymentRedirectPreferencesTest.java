/*
 * Checks how the redirect relaunch flag is stored and read. A value persisted through the app's
 * context is read back, unless the application's manifest meta-data holds the key; in that case
 * the meta-data value is returned whatever was persisted.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentRedirectPreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storedFlagIsReadBack() {
        // Reads false when nothing has been persisted and no meta-data is set.
        assertFalse(PaymentRedirectPreferences.isRedirectAppRelaunchEnabled(context));
        PaymentRedirectPreferences.persist(context, true);
        assertTrue(PaymentRedirectPreferences.isRedirectAppRelaunchEnabled(context));
        PaymentRedirectPreferences.persist(context, false);
        assertFalse(PaymentRedirectPreferences.isRedirectAppRelaunchEnabled(context));
    }

    @Test
    public void manifestMetaDataWins() {
        final Bundle metaData = new Bundle();
        metaData.putBoolean(PaymentRedirectPreferences.META_DATA_KEY, false);
        // Puts the bundle into the shadowed package info so that the app's ApplicationInfo reports
        // the key.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;

        PaymentRedirectPreferences.persist(context, true);
        // Meta-data false overrides the persisted true.
        assertFalse(PaymentRedirectPreferences.isRedirectAppRelaunchEnabled(context));
        // The same bundle is changed in place, and the next read returns the new meta-data value
        // over the persisted false.
        metaData.putBoolean(PaymentRedirectPreferences.META_DATA_KEY, true);
        PaymentRedirectPreferences.persist(context, false);
        assertTrue(PaymentRedirectPreferences.isRedirectAppRelaunchEnabled(context));
    }
}
