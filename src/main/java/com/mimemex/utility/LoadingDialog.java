/*
 * Wraps one ProgressDialog that the user can't cancel. Calling show again only changes the text,
 * and hide does nothing when the dialog isn't showing.
 */
package com.mimemex.utility;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog {

    private final ProgressDialog dialog;

    public LoadingDialog(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
    }

    public void show(String message) {
        dialog.setMessage(message);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void hide() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
