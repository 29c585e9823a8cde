package com.dalnonia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part, not a test: starts the app's launcher Activity under Robolectric with the
 * commands given as -Dcommands, lets the command queue run and prints the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws InterruptedException {
        ShadowLog.stream = System.out;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (System.getProperty("commands") != null) {
            intent.putExtra(MainActivity.EXTRA_COMMANDS, System.getProperty("commands"));
        }
        Robolectric.buildActivity(MainActivity.class, intent).setup();

        ThreadPoolExecutor pool = (ThreadPoolExecutor) BackgroundGeolocation.getThreadPool();
        for (int idle = 0; idle < 50; idle = pool.getActiveCount() == 0 ? idle + 1 : 0) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
