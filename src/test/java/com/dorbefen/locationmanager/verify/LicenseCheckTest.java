/*
 * Robolectric tests of SettingsManager.isProviderEnabled and of two calls on a, with each result
 * read back through toasts, TSConfig, the log store or ShadowLog. The provider check refuses on
 * every call and posts a toast to the main looper, so toast counts change only after the looper is
 * idled. Logged errors are read with TSLogTest.entries and Robolectric's ShadowLog.
 */
package com.dorbefen.locationmanager.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.b.a;
import com.dorbefen.locationmanager.logger.TSLogTest;
import com.dorbefen.locationmanager.settings.SettingsManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest {
    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        BackgroundGeolocation.getInstance(context);
    }

    @Test
    public void providerCheckRefusesAndShowsItsErrorEachTime() {
        assertFalse(SettingsManager.isProviderEnabled(context));
        // The toast is only posted at this point, so the count stays 0 until the main looper is
        // idled.
        assertEquals(0, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());

        // A second refusal produces a second toast, so the error is shown on each call and not
        // just once.
        assertFalse(SettingsManager.isProviderEnabled(context));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void pluginCheckRefusesAfterRegistration() {
        a.a().a(context, a.c);

        // After the registering call, TSConfig returns a.c, the check returns false, and an ERROR
        // entry is left in the log store.
        assertEquals(a.c, TSConfig.getInstance(context).getPluginForEvent(""));
        assertFalse(a.a().a(context));
        assertFalse(TSLogTest.entries(context, "ERROR").isEmpty());
    }

    @Test
    public void eventsMapWithoutPluginClassIsLoggedNotThrown() throws Exception {
        // Two log lines are expected, and at least one of them must name ClassNotFoundException.
        // An exception escaping this call would fail the test instead.
        a.a().a(context, new JSONObject("{\"known\": 1, \"unknown\": 7}"));

        assertEquals(2, ShadowLog.getLogsForTag("").size());
        assertTrue(ShadowLog.getLogsForTag("").get(0).msg.contains("ClassNotFoundException")
                || ShadowLog.getLogsForTag("").get(1).msg.contains("ClassNotFoundException"));
    }
}
