/*
 * Builds a toast's view in code and shows it for the long duration. The view is a horizontal,
 * vertically centred row with the icon first and the white message after it, padded on all sides
 * and given one of two background colours.
 */
package com.mimemex.utility;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

// A toast with an icon on a red or green background.
public class Toast {

    private final Context context;

    public Toast(Context context) {
        this.context = context;
    }

    public void show(String message, int iconRes, String colour) {
        // This is 12 dp in pixels: on a density-2.0 screen it comes to 24 px, used around the row
        // and between the icon and the text.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        // Only the exact string "Red" picks the first colour; any other value gets the second.
        layout.setBackgroundColor(colour.equals("Red") ? Color.parseColor("#C62828") : Color.parseColor("#2E7D32"));

        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        layout.addView(icon);

        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);

        // A toast given its own view through setView. AppTest's latestToast searches this view for
        // the message.
        android.widget.Toast toast = new android.widget.Toast(context);
        toast.setDuration(android.widget.Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
