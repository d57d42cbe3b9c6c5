package com.bradafen;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Runs while the lock screen is enabled and listens for screen on and off through a
 * LockScreenReceiver that knows the lock screen's class name.
 */
public class LockScreenService extends Service {

    private LockScreenReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();

        receiver = new LockScreenReceiver();
        // Set before registering, so even the first broadcast knows which lock screen to start.
        receiver.className = LockScreen.getClassName(this);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen on and off reach only receivers registered in code, so this lasts while the
        // service runs.
        registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
