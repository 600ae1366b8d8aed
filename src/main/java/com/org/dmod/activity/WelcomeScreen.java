package com.org.dmod.activity;

import android.os.Bundle;

import com.org.dmod.R;

/**
 * The screen that a created account leads to.
 */
public class WelcomeScreen extends BaseActivity {

    /**
     * Only sets the layout; nothing is read from the launching intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_screen);
    }
}
