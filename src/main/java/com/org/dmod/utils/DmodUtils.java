/*
 * Static helpers for screens: a progress dialog the user can't cancel, show and hide calls guarded
 * by isShowing, a short toast, an email check and event logging.
 */
package com.org.dmod.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

public class DmodUtils {

    public static ProgressDialog getProgressDialog(Context context) {
        ProgressDialog pDialog = new ProgressDialog(context);
        pDialog.setMessage("Please wait...");
        pDialog.setCancelable(false);
        return pDialog;
    }

    public static void showpDialog(ProgressDialog pDialog) {
        // Checking isShowing first means a repeated show or hide call does nothing the second
        // time.
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    public static void hidepDialog(ProgressDialog pDialog) {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    public static Toast getErrorToast(Context context, String message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Stand-in for the analytics service that the app reports to, which can't be had here: the
     * event is logged.
     */
    public static void trackEvent(String category, String action, String label) {
        Log.i("DmodUtils", "Event: " + category + ", " + action + ", " + label);
    }
}
