/*
 * Hosts a DiversionV2Fragment full-screen, passing along the "key_url" intent extra as the page
 * address, and routes back presses to that fragment first. If any step of reading the extra or
 * adding the fragment throws, the activity finishes instead of showing an empty screen.
 */
package com.ss.union.game.sdk.core.diversion.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.ss.union.game.sdk.lib.utils.ResourceUtils;

public class DiversionActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayout("activity_diversion"));

        try {
            // When the intent or its extras are missing, nothing is added and the activity stays
            // open with an empty container.
            if (getIntent() != null) {
                if (getIntent().getExtras() != null) {
                    String url = getIntent().getExtras().getString("key_url");

                    getFragmentManager().beginTransaction().add(ResourceUtils.getId("lg_diversion_fragment_container"), DiversionV2Fragment.newInstance(url)).commit();
                }
            }
        } catch (Exception e) {
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        Fragment page = getFragmentManager().findFragmentById(ResourceUtils.getId("lg_diversion_fragment_container"));
        // The fragment gets first claim on back; only when it is absent, of another type, or
        // returns false does the activity close normally.
        if (!(page instanceof DiversionV2Fragment) || !((DiversionV2Fragment) page).onBackPressed()) {
            super.onBackPressed();
        }
    }
}
