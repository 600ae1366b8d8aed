package com.org.dmod.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's saved details. The mobile number and user id are saved by the app's mobile-number
 * registration.
 */
public class PrefManager {
    private final SharedPreferences pref;

    public PrefManager(Context context) {
        // Both getters give null until their keys are saved in this "dmod" file.
        pref = context.getSharedPreferences("dmod", Context.MODE_PRIVATE);
    }

    public String getMobileNumber() {
        return pref.getString("mobile_number", null);
    }

    public String getUserId() {
        return pref.getString("user_id", null);
    }

    public void addSignInFlag(String signInFlag) {
        // apply() writes to disk later, but later reads through this file see the value at once.
        pref.edit().putString("sign_in_flag", signInFlag).apply();
    }
}
