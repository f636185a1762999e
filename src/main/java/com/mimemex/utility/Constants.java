/*
 * Global static state shared between screens. The view fields stay null until assigned, and amount
 * starts as the empty string.
 */
package com.mimemex.utility;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

public class Constants {

    // MainActivity's pager and tabs, which the sign-in and sign-up pages switch between.
    public static ViewPager2 viewPagerSignInSignUp;
    public static TabLayout TabSignInSignUp;

    // The amount of the payment in progress, read back when the gateway answers.
    public static String amount = "";
}
