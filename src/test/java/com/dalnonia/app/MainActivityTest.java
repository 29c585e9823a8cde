/*
 * Launches MainActivity with one queued command under Robolectric and checks the outcome once the
 * command queue has drained and the main looper has run. The command ["", null] is the stop
 * action, so enabled, set to true beforehand, must end false. The test expects exactly one toast
 * and the package name com.dalnonia.app.
 */
package com.dalnonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.command.CommandTaskTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRunsLicenceCheckAndQueuedCommands() {
        TSConfig config = TSConfig.getInstance(RuntimeEnvironment.getApplication());
        config.setEnabled(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_COMMANDS, "[[\"\", null]]");

        Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Waits until stop has cleared the flag and the thread pool is idle; idle() then runs what
        // was posted to the main looper, so toasts posted from the queue are shown before they are
        // counted.
        CommandTaskTest.awaitTrue(() -> !config.getEnabled());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("com.dalnonia.app", RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(config.getEnabled());
    }
}
