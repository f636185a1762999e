/*
 * Static helpers for screens: a connectivity check, a no-network notice shown as a long toast, and
 * an e-mail format check using Android's Patterns.
 */
package com.mimemex.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

public class Common {

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and a missing active network both read as not connected.
        NetworkInfo networkInfo = manager != null ? manager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    // Callers pass the application context too, which can't hold a dialog window: a toast can.
    public static void NoInternetDialog(Context context) {
        android.widget.Toast.makeText(context, "No internet connection, please check your network", android.widget.Toast.LENGTH_LONG).show();
    }

    public static boolean validateEmail(String email) {
        // matches() needs the whole string to fit the pattern, not just part of it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
