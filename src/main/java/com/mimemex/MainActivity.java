/*
 * Shows a two-tab pager with sign-in and sign-up fragments. The pager and its tab layout are kept
 * in static Constants fields while this activity lives and are set to null in onDestroy, so those
 * references do not outlive it. The tabs are linked to the pager through a TabLayoutMediator.
 */
package com.mimemex;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.mimemex.utility.Constants;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Constants.viewPagerSignInSignUp = findViewById(R.id.viewPagerSignInSignUp);

        Constants.TabSignInSignUp = findViewById(R.id.TabSignInSignUp);

        Constants.viewPagerSignInSignUp.setAdapter(new ViewPagerFragmentAdapter(MainActivity.this));

        // Position 0 is labelled "Sign In" and every other position "Sign Up"; the labels line up
        // with createFragment, which uses the same position split.
        new TabLayoutMediator(Constants.TabSignInSignUp, Constants.viewPagerSignInSignUp, true, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {

                if (position == 0) {
                    tab.setText("Sign In");
                } else {
                    tab.setText("Sign Up");
                }

            }
        }).attach();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Constants.viewPagerSignInSignUp = null;
        Constants.TabSignInSignUp = null;
    }

    public class ViewPagerFragmentAdapter extends FragmentStateAdapter {

        ViewPagerFragmentAdapter(FragmentActivity fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {

            Fragment fragment = null;

            if (position == 0) {
                fragment = new FragmentSignIn();
            } else {
                fragment = new FragmentSignUp();

            }

            return fragment;

        }

        @Override
        public int getItemCount() {
            // The fixed count of 2 limits createFragment to positions 0 and 1, so its else branch
            // only ever builds FragmentSignUp.
            return 2;
        }
    }
}
