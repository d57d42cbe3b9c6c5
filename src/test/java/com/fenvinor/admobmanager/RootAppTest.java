/*
 * Checks that RootApp records itself as the instance, schedules its own run twelve hours ahead,
 * persists its ad settings and posts or cancels delayed callbacks on the main looper.
 */
package com.fenvinor.admobmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RootAppTest {

    @Test
    public void startLoadsSettingsAndRequeuesInit() {
        // Robolectric creates the manifest's application class, so this instance is the one
        // RootApp's onCreate registered.
        RootApp app = (RootApp) RuntimeEnvironment.getApplication();
        assertSame(app, RootApp.getInstance());
        // run() posted itself 12 hours ahead when the app started.
        assertEquals(Duration.ofMillis(SystemClock.uptimeMillis()).plusHours(12),
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        app.setAds("ads");
        app.setInterstitialCounter(3);
        // A second RootApp on the same base context reads back the stored values when its onCreate
        // runs.
        RootApp restarted = new RootApp() {{ attachBaseContext(app.getBaseContext()); }};
        restarted.onCreate();
        assertEquals("ads", restarted.getAds());
        assertEquals(3, restarted.getInterstitialCounter());
        assertSame(restarted, RootApp.getInstance());

        boolean[] ran = new boolean[2];
        // Both callbacks are due after 1000 ms. Removing one before the looper advances keeps it
        // from running.
        restarted.addCallback(() -> ran[0] = true, 1000);
        Runnable removed = () -> ran[1] = true;
        restarted.addCallback(removed, 1000);
        restarted.removeCallback(removed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ran[0]);
        assertFalse(ran[1]);
    }
}
