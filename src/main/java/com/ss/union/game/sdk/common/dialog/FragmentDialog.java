/*
 * Wraps a BaseFragment in a full-window DialogFragment on the Activity that ActivityUtils reports
 * on top. The HostFragment builds a dialog with a transparent background and styles its window
 * from the root page's isShowStatusBar and isStatusBarDarkMode. It supplies an empty FrameLayout
 * with a generated id and adds the root page to it through its child fragment manager. Pages
 * reached through BaseFragment.navigation then replace one another in that same container, so they
 * share the dialog and its window style.
 */
package com.ss.union.game.sdk.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ss.union.game.sdk.shared.utils.ActivityUtils;

/**
 * Shows a {@link BaseFragment} in a dialog on the top Activity. The dialog hosts the page and the
 * pages it navigates to; the back key goes to the shown page first.
 */
public class FragmentDialog {

    /**
     * Created together with the FragmentDialog; setCancelable and show both act on this one
     * instance.
     */
    private final HostFragment hostFragment = new HostFragment();

    public FragmentDialog(BaseFragment fragment) {
        hostFragment.rootFragment = fragment;
    }

    public FragmentDialog setCancelable(boolean cancelable) {
        hostFragment.setCancelable(cancelable);
        return this;
    }

    public void show() {
        ActivityUtils.runOnTopActivity(new ActivityUtils.ActivityCallback() {
            @Override
            public void run(Activity activity) {
                hostFragment.show(activity.getFragmentManager(), "lg_fragment_dialog");
            }
        });
    }

    public static class HostFragment extends DialogFragment {

        private BaseFragment rootFragment;
        /**
         * Generated once per host, so the container built in onCreateView and the findFragmentById
         * lookups in onViewCreated and the back key all use the same id.
         */
        private final int containerId = View.generateViewId();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Material_Light_NoActionBar) {
                @Override
                public void onBackPressed() {
                    // The fragment in the container is the page now shown: the root page, or any
                    // page navigated to, because navigation replaces within this container.
                    BaseFragment shown = (BaseFragment) HostFragment.this.getChildFragmentManager()
                            .findFragmentById(containerId);
                    if (shown != null && shown.onBackPressed()) {
                        return;
                    }
                    // When the dialog is not cancelable, the back key does nothing unless the page
                    // handled it. Otherwise back() pops one page, or dismisses this host when the
                    // root page is shown.
                    if (HostFragment.this.isCancelable() && shown != null) {
                        shown.back();
                    }
                }
            };
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Only the root page chooses the window style; pages navigated to later keep it.
            if (rootFragment.isShowStatusBar()) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
                int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                if (rootFragment.isStatusBarDarkMode()) {
                    // LIGHT_STATUS_BAR draws dark status bar icons, for light content drawn under
                    // the bar.
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                window.getDecorView().setSystemUiVisibility(flags);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout content = new FrameLayout(inflater.getContext());
            content.setId(containerId);
            return content;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // After recreation the child manager restores the page already in the container.
            // Adding only when the container is empty keeps a second root page from being stacked
            // on it.
            if (getChildFragmentManager().findFragmentById(containerId) == null) {
                getChildFragmentManager().beginTransaction().add(containerId, rootFragment).commit();
            }
        }
    }
}
