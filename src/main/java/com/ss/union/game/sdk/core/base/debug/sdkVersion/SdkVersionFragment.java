/*
 * Shows a dialog listing fixed, labelled version strings for the SDK and its bundled components in
 * a scrollable text view, with a close button that goes back. show() wraps a new instance in a
 * FragmentDialog. initData and initListener use the views that initView looks up, so initView has
 * to run before either of them.
 */
package com.ss.union.game.sdk.core.base.debug.sdkVersion;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.ss.union.game.sdk.common.dialog.BaseFragment;
import com.ss.union.game.sdk.common.dialog.FragmentDialog;

public class SdkVersionFragment extends BaseFragment {

    /**
     * Static entry point. Each call builds a new fragment and a new dialog around it.
     */
    public static void show() {
        FragmentDialog dialog = new FragmentDialog(new SdkVersionFragment());
        dialog.show();
    }

    View closeButton;
    TextView contentView;

    @Override
    protected void initData() {
        // Every value is a hard-coded literal, so the list changes only with this code. The last
        // entry has no trailing newline, so the text ends without an empty line.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("LightGameSDK：").append("2.7.2.0").append("\n");
        stringBuilder.append("穿山甲M：").append("3.7.0.3").append("\n");
        stringBuilder.append("穿山甲：").append("4.6.1.8").append("\n");
        stringBuilder.append("深度转化：").append("6.8.0-rc.2").append("\n");
        stringBuilder.append("安全GPSDK：").append("1.6.3").append("\n");
        stringBuilder.append("游戏保护CGSDK：").append("1.0.3").append("\n");
        stringBuilder.append("Push SDK：").append("3.4.8-rc.7-compileOnly-ug_sdk_bus-0.0.3-rc.4").append("\n");
        stringBuilder.append("APM SDK：").append("1.4.4").append("\n");
        stringBuilder.append("手机一键登录 SDK：").append("0.0.1.8-rc.8").append("\n");
        stringBuilder.append("抖音登录 SDK：").append("null").append("\n");
        stringBuilder.append("滑块验证 SDK：").append("1.1.1-alpha.0");

        contentView.setText(stringBuilder.toString());
    }

    @Override
    protected void initListener() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    @Override
    protected void initView() {
        closeButton = findViewById("id_lg_fragment_sdk_version_close");
        contentView = (TextView) findViewById("id_lg_fragment_sdk_version_content");
        // Lets the TextView scroll its own text when the lines are taller than the view.
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    @Override
    protected String getLayoutId() {
        return "lg_fragment_sdk_version";
    }

    @Override
    protected boolean initArgument(Bundle bundle) {
        // Returns true whatever the bundle holds, because the fragment reads no arguments.
        return true;
    }

    @Override
    protected void loadData() {

    }
}
