/*
 * Hosts MyAccountFragment in a container layout with side navigation, adding it under a fixed tag
 * only if the fragment manager does not already hold one.
 */
package com.fennotra.news.view.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.fennotra.news.R;
import com.fennotra.news.view.fragment.MyAccountFragment;

public class MyAccountActivity extends ActionBarFragmentActivity {

    private static final String TAG_FRAGMENT = "TAG_FRAGMENT";
    private MyAccountFragment mMyAccountFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.layout_fragment_container_with_side_nav);
        setTitle(R.string.activity_account);

        // Checking by tag rather than saved state avoids a second copy after recreation; in that
        // case mMyAccountFragment is left null.
        if (getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT) == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            mMyAccountFragment = new MyAccountFragment();
            ft.replace(R.id.fragment_container, mMyAccountFragment, TAG_FRAGMENT);
            ft.commit();
        }
    }
}
