package com.ss.union.game.sdk.common.dialog;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ss.union.game.sdk.lib.utils.ResourceUtils;

/**
 * A page of the SDK: shown in a {@link FragmentDialog}, or added straight to an Activity. Its layout
 * is looked up by name; once inflated, initArgument, initView, initData, initListener and loadData
 * run in that order.
 */
public abstract class BaseFragment extends Fragment {

    private FrameLayout pageView;
    private View loadingView;

    protected abstract String getLayoutId();

    protected abstract boolean initArgument(Bundle arguments);

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void initListener();

    protected abstract void loadData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageView = new FrameLayout(inflater.getContext());
        pageView.addView(inflater.inflate(ResourceUtils.getLayout(getLayoutId()), pageView, false));
        return pageView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!initArgument(getArguments())) {
            back();
            return;
        }
        initView();
        initData();
        initListener();
        loadData();
    }

    public View findViewById(String idName) {
        return pageView.findViewById(ResourceUtils.getId(idName));
    }

    /**
     * Closes this page: returns to the previous page, or closes the dialog when this is the first
     * one. In an Activity the page just removes itself.
     */
    protected void back() {
        if (getFragmentManager() == null) {
            return;
        }
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else if (getParentFragment() instanceof FragmentDialog.HostFragment) {
            ((FragmentDialog.HostFragment) getParentFragment()).dismissAllowingStateLoss();
        } else {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    /**
     * Shows the next page in the place of this one; back() returns here.
     */
    protected void navigation(BaseFragment next) {
        getFragmentManager().beginTransaction()
                .replace(getId(), next)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    protected void showLoading() {
        if (loadingView == null) {
            FrameLayout overlay = new FrameLayout(getActivity());
            // Swallows touches while loading.
            overlay.setClickable(true);
            overlay.addView(new ProgressBar(getActivity()), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            loadingView = overlay;
            pageView.addView(loadingView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        loadingView.setVisibility(View.VISIBLE);
    }

    protected void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Pads the view's top by the status bar's height, for pages drawn under the status bar.
     */
    protected void fitStatusBar(View view) {
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = resId > 0 ? getResources().getDimensionPixelSize(resId) : 0;
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + height,
                view.getPaddingRight(), view.getPaddingBottom());
    }

    protected boolean isShowStatusBar() {
        return false;
    }

    protected boolean isStatusBarDarkMode() {
        return false;
    }

    /**
     * @return true when the page handled the back key itself
     */
    protected boolean onBackPressed() {
        return false;
    }
}
