/*
 * Hosts a LockScreen outside the activity's own window: it instantiates the class named in the
 * launch intent and adds that view as a full-screen system overlay through WindowManager. A null
 * name, whether at launch or in a later intent, finishes the activity, and onDestroy then removes
 * the overlay. From API 23 the overlay permission is checked first and requested from system
 * settings if it is missing. While the view is attached, screen on and off broadcasts become
 * onResume and onPause calls, so the two alternate.
 */
package com.bradafen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

public class LockScreenActivity extends Activity implements Runnable {

    private class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                lockScreen.onResume();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                lockScreen.onPause();
            }
        }
    }

    private static final int REQUEST_CODE = 12345;

    private String className;

    private LockScreen lockScreen;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;

    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        className = getIntent().getStringExtra(LockScreen.CLASS_NAME_KEY);

        if (className == null) {
            finish();
        } else {
            // MATCH_PARENT in both directions, with the show-when-locked and dismiss-keyguard
            // flags, lets the overlay cover the whole display above the keyguard. TRANSLUCENT lets
            // the view draw with transparency.
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);

            if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this)) {
                start();
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_CODE);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only a null name acts here. A new name while the activity runs leaves the current screen
        // in place.
        String className = intent.getStringExtra(LockScreen.CLASS_NAME_KEY);
        if (className == null) finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request and result codes are ignored. The permission itself is checked again, and
        // without it the activity closes.
        if (Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(this)) {
            start();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Teardown runs only if start ran and the permission still holds, because removeFromWindow
        // and unregisterReceiver expect the view and the receiver to exist.
        if (lockScreen != null && (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this))) {
            removeFromWindow();
            unregisterReceiver(receiver);
        }
    }

    private void start() {
        lockScreen = LockScreen.instantiate(this, className);
        lockScreen.onCreate();
        // Taken from the LockScreen, whose base context is the application context set in
        // instantiate, not from this activity.
        windowManager = (WindowManager) lockScreen.getSystemService(WINDOW_SERVICE);

        addToWindow();

        receiver = new ScreenReceiver();

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(receiver, intentFilter);
    }

    private void addToWindow() {
        lockScreen.createView();
        View view = lockScreen.getView();
        windowManager.addView(view, params);
        // Posting delays the attach and resume callbacks until the view's message queue runs,
        // after addView has attached the view.
        view.post(this);
    }

    private void removeFromWindow() {
        // Pause only if the screen is on, because the receiver already paused on screen off. This
        // keeps each onResume matched by exactly one onPause.
        if (LockScreen.isScreenOn(this)) lockScreen.onPause();
        windowManager.removeViewImmediate(lockScreen.getView());
        lockScreen.onDetachFromWindow();
        lockScreen.destroyView();
        lockScreen.onDestroy();
    }

    @Override
    public void run() {
        lockScreen.onAttachToWindow();
        lockScreen.onResume();

        // If the screen went off before this ran, pause at once so the state matches the screen.
        if (!LockScreen.isScreenOn(this)) {
            lockScreen.onPause();
        }
    }
}
