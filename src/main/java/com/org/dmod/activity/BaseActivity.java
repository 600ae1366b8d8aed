package com.org.dmod.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The app's base activity, which its screens extend.
 */
public class BaseActivity extends AppCompatActivity {
}
