/*
 * Lets an app register a LockScreen subclass, saved by class name in default shared preferences,
 * and shows or dismisses it by launching LockScreenActivity with that name as an extra or with
 * null. A named show is routed through a call-state listener held in one static field. An idle
 * call state launches the screen, ringing launches it with null so the activity closes, and a null
 * name unregisters the listener. The synchronized static methods lock on the class. Instances
 * receive lifecycle callbacks from LockScreenActivity and hold the view they create.
 */
package com.bradafen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.view.View;

public abstract class LockScreen extends ContextThemeWrapper {

    /**
     * Keeps the application context rather than the caller's, because the listener lives in a
     * static field and would otherwise keep that caller context alive.
     */
    private static class StateListener extends PhoneStateListener {

        private Context context;
        private String className;

        StateListener(Context context, String className) {
            this.context = context.getApplicationContext();
            this.className = className;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing sends a null class name, which makes LockScreenActivity finish, so an
            // incoming call dismisses the screen. Idle relaunches it with the stored name, and
            // off-hook changes nothing.
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    LockScreen.showInStateListener(context, null);
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    LockScreen.showInStateListener(context, className);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                default:
                    break;
            }
        }
    }

    static final String CLASS_NAME_KEY = "com.bradafen.CLASS_NAME_KEY";
    private static final String ENABLED_KEY = "com.bradafen.IS_ENABLED_KEY";

    private static PhoneStateListener stateListener;

    /**
     * The class name is stored before the service starts, so getClassName can read it back later,
     * for example in LockScreenReceiver after boot.
     */
    public static synchronized void initialize(@NonNull Context context, @NonNull Class<? extends LockScreen> lockScreenClass) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString(CLASS_NAME_KEY, lockScreenClass.getName()).apply();
        if (isEnabled(context)) startService(context);
    }

    static String getClassName(@NonNull Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(CLASS_NAME_KEY, null);
    }

    static void startService(@NonNull Context context) {
        context.startService(new Intent(context, LockScreenService.class));
    }

    /**
     * Loads the class by name and calls its public no-argument constructor. Any failure, such as a
     * missing class or constructor, is swallowed and null is returned. The new instance wraps the
     * application context.
     */
    static LockScreen instantiate(@NonNull Context context, @NonNull String className) {
        LockScreen lockScreen = null;
        try {
            Class<? extends LockScreen> lockScreenClass = (Class<? extends LockScreen>) Class.forName(className, true, LockScreen.class.getClassLoader());
            lockScreen = lockScreenClass.getConstructor().newInstance();
            lockScreen.attachBaseContext(context.getApplicationContext());
        } catch (Exception ignored) {
        }
        return lockScreen;
    }

    public static synchronized void setEnabled(@NonNull Context context, boolean enabled) {
        // Acts only on a change, so repeated calls with the same value neither rewrite the
        // preference nor start or stop the service again.
        if (isEnabled(context) != enabled) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPreferences.edit().putBoolean(ENABLED_KEY, enabled).apply();

            if (enabled) {
                startService(context);
            } else {
                context.stopService(new Intent(context, LockScreenService.class));
            }
        }
    }

    public static boolean isEnabled(@NonNull Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ENABLED_KEY, false);
    }

    public static boolean isScreenOn(@NonNull Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
        // isInteractive replaces isScreenOn from API 20 on.
        return Build.VERSION.SDK_INT >= 20 ? powerManager.isInteractive() : powerManager.isScreenOn();
    }

    static synchronized void show(@NonNull Context context, String className) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);

        // A non-null name registers the listener only once, and while it exists later named calls
        // do nothing. The activity is launched from the listener's callback, not from here.
        if (className != null && stateListener == null) {
            stateListener = new StateListener(context, className);
            telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } else if (className == null) {
            showInStateListener(context, null);
            if (stateListener != null) telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_NONE);
            stateListener = null;
        }
    }

    private static synchronized void showInStateListener(Context context, String className) {
        Intent intent = new Intent(context, LockScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(LockScreen.CLASS_NAME_KEY, className);
        context.startActivity(intent);
    }

    public static void show(@NonNull Context context, @NonNull Class<? extends LockScreen> lockScreenClass) {
        show(context, lockScreenClass.getName());
    }

    private View view;

    protected abstract View onCreateView();

    protected void onCreate() {
    }

    protected void onAttachToWindow() {
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    protected void onDetachFromWindow() {
    }

    protected void onDestroyView() {
    }

    protected void onDestroy() {
    }

    void createView() {
        view = onCreateView();
    }

    /**
     * The reference is cleared before onDestroyView runs, so getView already returns null inside
     * that callback.
     */
    void destroyView() {
        view = null;
        onDestroyView();
    }

    /**
     * Dismisses through the same null-name path as show, using this instance as the context.
     */
    public void finish() {
        show(this, (String) null);
    }

    public View getView() {
        return view;
    }
}
