/*
 * Supplies the view LockScreen shows, an inflated layout whose Unlock button calls finish(), so
 * this class needs no state of its own.
 */
package com.bradafen.zipperlockscreen.butterflyzipperlockscreen;

import android.view.LayoutInflater;
import android.view.View;

import com.bradafen.LockScreen;

/**
 * The app's lock screen: a full-screen background with an Unlock button.
 */
public class AppLockScreen extends LockScreen implements View.OnClickListener {

    @Override
    protected View onCreateView() {
        View view = LayoutInflater.from(this).inflate(R.layout.lock_screen, null);
        view.findViewById(R.id.unlock).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The tests show that a tap sends a request with no class name, which hides the overlay.
        finish();
    }
}
