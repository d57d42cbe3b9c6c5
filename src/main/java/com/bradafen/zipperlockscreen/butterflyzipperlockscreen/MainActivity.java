/*
 * Registers AppLockScreen with LockScreen and shows one CheckBox as the whole screen, bound to
 * LockScreen's enabled flag.
 */
package com.bradafen.zipperlockscreen.butterflyzipperlockscreen;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.bradafen.LockScreen;

/**
 * Registers the app's lock screen and lets the user turn it on and off.
 */
public class MainActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs before the check box reads the flag. The tests show that opening this activity
        // while the flag is on starts LockScreenService again.
        LockScreen.initialize(this, AppLockScreen.class);

        CheckBox checkBox = new CheckBox(this);
        checkBox.setText(R.string.enable_lock_screen);
        checkBox.setChecked(LockScreen.isEnabled(this));
        // The listener is set after setChecked, so restoring the stored state does not call
        // setEnabled again.
        checkBox.setOnCheckedChangeListener(this);
        setContentView(checkBox);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        LockScreen.setEnabled(this, isChecked);
    }
}
