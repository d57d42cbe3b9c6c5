/*
 * Turns screen and boot broadcasts into LockScreen.show calls.
 */
package com.bradafen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LockScreenReceiver extends BroadcastReceiver {

    /**
     * Set by LockScreenService for screen on and off broadcasts, and on boot from the stored class
     * name.
     */
    String className;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        boolean screenOn = LockScreen.isScreenOn(context);

        // Each broadcast is checked against the live screen state, so a stale screen-on that
        // arrives after the screen went off again is ignored.
        if (Intent.ACTION_SCREEN_ON.equals(action) && screenOn
                || Intent.ACTION_SCREEN_OFF.equals(action) && !screenOn) {
            LockScreen.show(context, className);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action) && LockScreen.isEnabled(context)) {
            className = LockScreen.getClassName(context);
            LockScreen.show(context, className);
            LockScreen.startService(context);
        }
    }
}
