/*
 * Launches MainActivity without signing in. It checks for two tabs, Sign In then Sign Up, with the
 * sign-in fields present, and that the text links move the pager between the two pages.
 */
package com.mimemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void opensOnSignInAndSignUpTabs() {
        MainActivity activity = launch(MainActivity.class);
        TabLayout tabs = activity.findViewById(R.id.TabSignInSignUp);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Sign In", tabs.getTabAt(0).getText().toString());
        assertEquals("Sign Up", tabs.getTabAt(1).getText().toString());
        assertNotNull(activity.findViewById(R.id.editMobile));
        assertNotNull(activity.findViewById(R.id.editPassword));

        ViewPager2 pager = activity.findViewById(R.id.viewPagerSignInSignUp);
        ((TextView) activity.findViewById(R.id.signUp)).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        ((TextView) activity.findViewById(R.id.singIn)).performClick();
        idle();
        assertEquals(0, pager.getCurrentItem());
    }
}
