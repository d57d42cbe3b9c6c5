/*
 * Robolectric tests that drive LockScreen through the launcher check box, LockScreenService's
 * screen broadcasts, LockScreenActivity's overlay, phone call state and boot. All tests share one
 * application and its shadow, which records started activities and services as queues. Each
 * getNext call consumes one entry, so the assertions must read requests in the order the code
 * makes them.
 */
package com.bradafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.bradafen.zipperlockscreen.butterflyzipperlockscreen.AppLockScreen;
import com.bradafen.zipperlockscreen.butterflyzipperlockscreen.MainActivity;
import com.bradafen.zipperlockscreen.butterflyzipperlockscreen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    /**
     * The shadow queues every startActivity and startService made through the application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    /**
     * The receiver reads this flag, so a screen-off broadcast acts only when the device is really
     * non-interactive.
     */
    private void setScreenOn(boolean on) {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    /**
     * Receivers run on the main looper, so it is idled to deliver the broadcast before the
     * assertions.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The overlay window that holds the app's lock screen, or null. */
    private View lockScreenView() {
        // Searches every view added through WindowManager and picks the one that contains the
        // Unlock button.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windowManager.getViews()) {
            if (view.findViewById(R.id.unlock) != null) return view;
        }
        return null;
    }

    /**
     * Consumes the next started activity. A null className means a hide request, which carries no
     * class-name extra.
     */
    private void assertShowRequest(String className) {
        Intent intent = shadowApp.getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(className, intent.getStringExtra(LockScreen.CLASS_NAME_KEY));
    }

    private CheckBox openLauncher() {
        // setupActivity runs create, start and resume. The first child of the content root is the
        // CheckBox passed to setContentView.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        return (CheckBox) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launcherCheckBoxTurnsLockScreenOnAndOff() {
        CheckBox checkBox = openLauncher();
        // In a fresh state the flag is off and nothing has started the service.
        assertFalse(checkBox.isChecked());
        assertNull(shadowApp.getNextStartedService());

        // The click checks the box and fires onCheckedChanged, which enables the lock screen and
        // starts the service.
        checkBox.performClick();
        assertTrue(LockScreen.isEnabled(app));
        assertEquals(LockScreenService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        // Enabling again changes nothing.
        LockScreen.setEnabled(app, true);
        assertNull(shadowApp.getNextStartedService());

        // Opened again, the screen shows the stored state and restarts the service.
        checkBox = openLauncher();
        assertTrue(checkBox.isChecked());
        assertEquals(LockScreenService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        checkBox.performClick();
        assertFalse(LockScreen.isEnabled(app));
        assertEquals(LockScreenService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void screenOffShowsLockScreenAndUnlockHidesIt() {
        // initialize stores the class name that LockScreenService's onCreate reads through
        // getClassName.
        LockScreen.initialize(app, AppLockScreen.class);
        Robolectric.setupService(LockScreenService.class);

        // A stale screen-off broadcast, with the screen still on, starts nothing.
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertNull(shadowApp.getNextStartedActivity());

        setScreenOn(false);
        broadcast(Intent.ACTION_SCREEN_OFF);
        Intent intent = shadowApp.getNextStartedActivity();
        assertEquals(AppLockScreen.class.getName(), intent.getStringExtra(LockScreen.CLASS_NAME_KEY));

        // With overlay permission granted, the activity adds its overlay window instead of asking
        // for the permission.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<LockScreenActivity> controller = Robolectric.buildActivity(LockScreenActivity.class, intent).setup();
        View view = lockScreenView();
        // The overlay uses the system error window type, so it can sit above other windows.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, ((WindowManager.LayoutParams) view.getLayoutParams()).type);
        assertTrue(view.isAttachedToWindow());

        setScreenOn(true);
        view.findViewById(R.id.unlock).performClick();
        Intent hide = shadowApp.getNextStartedActivity();
        assertNull(hide.getStringExtra(LockScreen.CLASS_NAME_KEY));
        // The hide request reaches the running activity through newIntent, and the activity then
        // finishes.
        controller.newIntent(hide);
        assertTrue(controller.get().isFinishing());
        // The overlay is removed only once the activity is torn down, so the full lifecycle runs
        // before checking.
        controller.pause().stop().destroy();
        assertNull(lockScreenView());
        assertFalse(view.isAttachedToWindow());
    }

    @Test
    public void overlayRefusedAsksThenFinishes() {
        ShadowSettings.setCanDrawOverlays(false);
        Intent intent = new Intent(app, LockScreenActivity.class).putExtra(LockScreen.CLASS_NAME_KEY, AppLockScreen.class.getName());
        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class, intent).setup().get();

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertFalse(activity.isFinishing());

        // Cancelling finishes the activity without adding any overlay.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertNull(lockScreenView());
    }

    @Test
    public void ringingCallHidesAndIdleShowsAgain() {
        TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        LockScreen.show(app, AppLockScreen.class);
        assertShowRequest(AppLockScreen.class.getName());

        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertShowRequest(null);
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertShowRequest(AppLockScreen.class.getName());

        // The cast picks the String overload of show, so null means hide.
        LockScreen.show(app, (String) null);
        assertShowRequest(null);
        // The listener is removed: further calls show and hide nothing.
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertNull(shadowApp.getNextStartedActivity());
        // Hiding again still hides, and hands TelephonyManager no null listener (a device throws).
        LockScreen.show(app, (String) null);
        assertShowRequest(null);
        assertNotNull(shadowOf(telephonyManager).getListener());
    }

    @Test
    public void bootShowsLockScreenOnlyWhenEnabled() {
        LockScreen.initialize(app, AppLockScreen.class);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowApp.getNextStartedActivity());
        assertNull(shadowApp.getNextStartedService());

        LockScreen.setEnabled(app, true);
        // Enabling already started the service once, so that entry is cleared to test the start
        // made by boot.
        shadowApp.clearStartedServices();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertShowRequest(AppLockScreen.class.getName());
        assertEquals(LockScreenService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        // Hides the lock screen again, so the show that boot made does not stay in place.
        LockScreen.show(app, (String) null);
    }
}
