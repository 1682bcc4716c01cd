/*
 * Tests the proxy activity that a caller opens to start another activity for a result and report
 * back through a listener. The helper opens a proxy from a plain caller activity, then builds the
 * started intent into a live ProxyActivity so the tests can drive its lifecycle. The listener
 * records each opened proxy and each close result. A close result is the started activity's
 * result, or null when the proxy resumes without one.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProxyActivityTest {
    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Activity> opened = new ArrayList<>();
    private final List<ProxyActivity.Result> closed = new ArrayList<>();
    private final ProxyActivity.IListener listener = new ProxyActivity.IListener() {
        @Override
        public void onProxyActivityOpened(Activity activity) {
            opened.add(activity);
        }

        @Override
        public void onProxyActivityClosed(ProxyActivity.Result result) {
            closed.add(result);
        }
    };

    /**
     * ProxyActivity.open only starts an intent; building that intent through Robolectric is what
     * creates and sets up the proxy.
     */
    private ActivityController<ProxyActivity> open() throws Exception {
        ProxyActivity.open(caller, listener);
        return Robolectric.buildActivity(ProxyActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
    }

    @Test
    public void resultOfTheStartedActivityClosesTheProxy() throws Exception {
        final ActivityController<ProxyActivity> proxy = open();
        assertEquals(List.of(proxy.get()), opened);

        final Intent payment = new Intent("pay");
        // Started with request code 42, which must come back in the close result.
        proxy.get().startActivityForResult(payment, 42);
        final Intent data = new Intent().putExtra("invoice", "55");
        shadowOf(proxy.get()).receiveResult(payment, Activity.RESULT_OK, data);
        // After the result arrives the proxy is finishing, and by destroy the listener has exactly
        // one close carrying the request code, the result code and the same data instance.
        proxy.destroy();

        assertEquals(1, closed.size());
        assertEquals(42, closed.get(0).getRequestCode());
        assertEquals(Activity.RESULT_OK, closed.get(0).getCode());
        assertSame(data, closed.get(0).getData());
        assertTrue(proxy.get().isFinishing());
    }

    @Test
    public void resumedWithoutResultClosesWithNull() throws Exception {
        final ActivityController<ProxyActivity> proxy = open();
        // A pause and resume with no result pending closes with null, reported only once across
        // the later teardown.
        proxy.pause().resume();
        proxy.pause().stop().destroy();

        assertEquals(1, closed.size());
        assertNull(closed.get(0));
    }

    @Test
    public void atMostFourArePendingAndClosingFreesTheirIds() throws Exception {
        final List<Intent> pending = new ArrayList<>();
        // Four opens succeed while none has closed; the fifth throws.
        for (int i = 0; i < 4; i++) {
            ProxyActivity.open(caller, listener);
            pending.add(shadowOf(caller).getNextStartedActivity());
        }
        final Exception tooMany = assertThrows(Exception.class, () -> ProxyActivity.open(caller, listener));
        assertTrue(tooMany.getMessage().startsWith("Too many pending activities"));

        // Destroying each pending proxy reports a close and frees its slot, so one more open
        // succeeds.
        for (Intent intent : pending) {
            Robolectric.buildActivity(ProxyActivity.class, intent).setup().destroy();
        }
        assertEquals(4, closed.size());
        open().destroy();
        assertEquals(5, closed.size());
    }
}
