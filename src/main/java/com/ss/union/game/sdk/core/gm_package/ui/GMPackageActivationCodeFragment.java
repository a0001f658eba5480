/*
 * Presents a gift-package activation code screen inside a fragment dialog. initView limits input
 * to ASCII letters and digits and to six characters. The text watcher enables the commit button
 * only at exactly six characters, and a tap upper-cases the code and sends it to the activation
 * service. On success the optional callback runs, the code is recorded and the screen goes back.
 * Error 70101 shows the inline tip, and any other failure navigates to the lock screen.
 * initListener uses views found in initView.
 */
package com.ss.union.game.sdk.core.gm_package.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ss.union.game.sdk.common.dialog.BaseFragment;
import com.ss.union.game.sdk.common.dialog.FragmentDialog;
import com.ss.union.game.sdk.common.ui.CodeTransformationMethod;
import com.ss.union.game.sdk.core.activation.ActivationCodeRecorder;
import com.ss.union.game.sdk.core.activation.callback.ActivationSuccessCallback;
import com.ss.union.game.sdk.core.activation.callback.ActivationVerifyCallback;
import com.ss.union.game.sdk.core.activation.service.api.IActivationService;
import com.ss.union.game.sdk.core.activation.service.impl.ActivationServiceImpl;
import com.ss.union.game.sdk.core.log.AppLogger;

/**
 * GM礼包激活码兑换界面
 **/
public class GMPackageActivationCodeFragment extends BaseFragment {
    /**
     * 限制礼包激活码的有效字符
     */
    private static final String ACTIVATION_CODE_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * Serves both as the input length cap and as the exact length needed to enable commit.
     */
    private static final int MAX_CODE_LENGTH = 6;

    /**
     * 激活码校验成功后的回调
     */
    private ActivationSuccessCallback successCallback;

    /**
     * 输入激活码的视图
     */
    private EditText codeEditText;

    /**
     * 激活码校验失败时的提示文案
     */
    private TextView tipsView;

    /**
     * 提交激活码时的按钮
     */
    private TextView commitView;

    /**
     * 激活码的业务处理
     */
    private IActivationService activationService;

    /**
     * 显示激活码兑换界面
     *
     * @param successCallback 兑换成功后的回调
     */
    public static void showActivationDialog(ActivationSuccessCallback successCallback) {
        // 创建fragment
        GMPackageActivationCodeFragment fragment = new GMPackageActivationCodeFragment();
        // 设置成功回调
        fragment.setSuccessCallback(successCallback);

        new FragmentDialog(fragment).show();
    }

  
    /**
     * Loading is shown before the asynchronous verify, and both callback paths hide it again.
     */
    private void verifyCode(String code) {
        showLoading();
        // 校验激活码
        activationService.verify(code, new ActivationVerifyCallback() {
            @Override
            public void onSuccess() {
                hideLoading();
                // The success callback is optional; when present it runs before the code is
                // recorded and the screen goes back.
                AppLogger.log("activation verify success callback is null ? " + (successCallback == null));
                if (successCallback != null) {
                    successCallback.onSuccess();
                }
                // Here code is the String parameter of verifyCode, since onSuccess takes no
                // argument of its own.
                ActivationCodeRecorder.record(code);
                back();
            }

            @Override
            public void onFail(int code, String message) {
                hideLoading();
                AppLogger.log("activation verify fail " + (successCallback == null));
                // 错误码 70101 时显示提示文案
                if (code == 70101) {
                    setTipsVisible(true);
                } else {
                    // 其他失败跳转到锁定界面
                    navigation(GmPackageLockFragment.newInstance());
                }
            }
        });
    }

    /**
     * 更新提交按钮的态势
     *
     * @param enable 是否响应按钮的点击事件
     */
    private void updateCommitState(boolean enable) {
        // Enabled uses opaque black text; disabled uses "#80000000", black with alpha 0x80, about
        // half opacity.
        if (enable) {
            commitView.setEnabled(true);
            commitView.setTextColor(Color.parseColor("#000000"));
        } else {
            // Disabling also hides the failure tip, so editing the code away from six characters
            // clears an earlier 70101 message.
            commitView.setEnabled(false);
            // 失败提示文案隐藏
            setTipsVisible(false);
            commitView.setTextColor(Color.parseColor("#80000000"));
        }
    }

    /**
     * 设置激活码提示文案的是否可见
     *
     * @param visible 是否可见
     */
    private void setTipsVisible(boolean visible) {
        // Does nothing when tipsView is null.
        if (tipsView != null) {
            tipsView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void initData() {
        activationService = new ActivationServiceImpl();
    }

    @Override
    protected void initListener() {
        // 设置提交激活码的点击事件
        commitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upper-casing means the service always receives capital letters, even when
                // lower-case letters are typed.
                verifyCode(codeEditText.getText().toString().toUpperCase());
            }
        });

        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: typing the sixth character gives length 6 and enables commit; deleting
                // one gives 5, which disables commit and hides the tip.
                updateCommitState(s.length() == MAX_CODE_LENGTH);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // ignore
            }
        });
    }

    @Override
    protected void initView() {
        // The views are looked up by resource name strings through the base class helper.
        codeEditText = (EditText) findViewById("gm_package_activation_code_et");
        tipsView = (TextView) findViewById("gm_package_activation_code_tips");
        commitView = (TextView) findViewById("gm_package_activation_code_commit");

        // 限制可输入的字符和最大的激活码长度
        codeEditText.setKeyListener(DigitsKeyListener.getInstance(ACTIVATION_CODE_CHARS));
        // setFilters replaces any existing filters with just the six-character length cap.
        codeEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_CODE_LENGTH)});

        // 设置文本的显示转换
        codeEditText.setTransformationMethod(new CodeTransformationMethod());
    }

    /**
     * 设置激活码成功回调
     *
     * @param successCallback 兑换成功后的回调
     */
    public void setSuccessCallback(ActivationSuccessCallback successCallback) {
        this.successCallback = successCallback;
    }

    @Override
    protected String getLayoutId() {
        return "lg_gm_package_activation_code_fragment";
    }

    @Override
    protected boolean initArgument(Bundle b) {
        // Accepts any arguments bundle, since the screen needs no arguments.
        return true;
    }

    @Override
    protected void loadData() {

    }
}
