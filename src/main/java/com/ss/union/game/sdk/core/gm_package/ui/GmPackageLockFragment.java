/*
 * A BaseFragment page built from the layout named lg_gm_package_lock_fragment, whose only
 * behaviour is going back when the view with id name gm_package_lock_close is clicked.
 */
package com.ss.union.game.sdk.core.gm_package.ui;

import android.os.Bundle;
import android.view.View;

import com.ss.union.game.sdk.common.dialog.BaseFragment;

/**
 * Page saying the GM package is locked; its close button closes it.
 */
public class GmPackageLockFragment extends BaseFragment {

    private View closeView;

    public static GmPackageLockFragment newInstance() {
        return new GmPackageLockFragment();
    }

    @Override
    protected String getLayoutId() {
        return "lg_gm_package_lock_fragment";
    }

    @Override
    protected boolean initArgument(Bundle arguments) {
        // Returns true for any arguments, including none, since the page reads none.
        return true;
    }

    @Override
    protected void initView() {
        // initListener dereferences this view, so it must be found here before the listener is
        // set.
        closeView = findViewById("gm_package_lock_close");
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListener() {
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    @Override
    protected void loadData() {

    }
}
