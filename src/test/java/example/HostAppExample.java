/*
 * Runs as a single Robolectric test that acts as a host app: one Activity registers the context in
 * onCreate, then the test calls the library's entry points in turn, printing each result instead
 * of asserting it. BackendStub serves stubs/backend/sample.json on port 18480 for the whole run
 * and is started before the activity. The debug version page, the V2 icon, float view and main
 * page, the V1 entrance and dialog, and the activation dialog are each opened, read and closed in
 * turn; shownPage finds whichever page the library's shared dialog fragment currently holds.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ss.union.game.sdk.core.base.debug.sdkVersion.SdkVersionFragment;
import com.ss.union.game.sdk.core.base.diversionV2.DiversionFloatView;
import com.ss.union.game.sdk.core.diversion.callback.LGCrossDiversionShowCallback;
import com.ss.union.game.sdk.core.diversion.impl.CrossDiversionServiceImpl;
import com.ss.union.game.sdk.core.diversion.impl.CrossDiversionV2Impl;
import com.ss.union.game.sdk.core.gm_package.ui.GMPackageActivationCodeFragment;
import com.ss.union.game.sdk.lib.utils.ResourceUtils;
import com.ss.union.game.sdk.support.util.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.file.Paths;
import java.util.List;

import backend.BackendStub;

/**
 * The host app's part: one Activity that starts the library once and calls its entry points.
 * Run under Robolectric, with the backend stand-in serving stubs/backend/sample.json:
 * mvn -B test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Registers the context as the activity is created, before any entry point is called.
            AppContextHolder.init(this);
        }

        /**
         * The float view is shown only when the V2 config allows the icon.
         */
        void showEntrance() {
            if (CrossDiversionV2Impl.getInstance().isShowIcon()) {
                new DiversionFloatView().show(this);
            }
        }
    }

    @Test
    public void run() throws Exception {
        BackendStub backend = BackendStub.start(18480, Paths.get("stubs/backend/sample.json"));
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();

        SdkVersionFragment.show();
        View page = shownPage(activity);
        // The ids are looked up by name through ResourceUtils rather than through R fields.
        String versions = ((TextView) page.findViewById(ResourceUtils.getId("id_lg_fragment_sdk_version_content"))).getText().toString();
        print("SdkVersionFragment.show", versions.split("\n").length + " lines, first: " + versions.split("\n")[0]);
        page.findViewById(ResourceUtils.getId("id_lg_fragment_sdk_version_close")).performClick();

        CrossDiversionV2Impl v2 = CrossDiversionV2Impl.getInstance();
        print("V2 isShowIcon / isShowPopUp", v2.isShowIcon() + " / " + v2.isShowPopUp());
        activity.showEntrance();
        idle();
        // The float view is the last view added to the window manager; its layout params give its
        // position.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        WindowManager.LayoutParams floating = (WindowManager.LayoutParams) windows.get(windows.size() - 1).getLayoutParams();
        print("DiversionFloatView.show", "at x=" + floating.x + " y=" + floating.y);
        v2.showWebViewWithMainPageUrl();
        idle();
        // The main page opens as an activity whose URL is in the key_url extra.
        print("V2 showWebViewWithMainPageUrl", shadowOf(activity).getNextStartedActivity().getStringExtra("key_url"));

        CrossDiversionServiceImpl v1 = CrossDiversionServiceImpl.getInstance();
        final String[] entrance = new String[1];
        v1.requestShowEntranceIsActive(true, new LGCrossDiversionShowCallback() {
            @Override
            public void onResult(boolean isActive, String url) {
                entrance[0] = isActive + " " + url;
            }
        });
        // Waits up to 100 rounds of 20 ms, about 2 s, running the looper so the callback can land;
        // the result stays null if none came.
        for (int i = 0; i < 100 && entrance[0] == null; i++) {
            Thread.sleep(20);
            idle();
        }
        print("V1 requestShowEntranceIsActive(true)", entrance[0]);
        v1.activeShowWebViewWithURL("http://127.0.0.1:18480/diversion/entrance");
        WebView webView = (WebView) shownPage(activity).findViewById(ResourceUtils.getId("lg_diversion_web_view"));
        print("V1 activeShowWebViewWithURL loads", shadowOf(webView).getLastLoadedUrl());
        // Closes the V1 dialog so that the next shownPage finds the activation page instead.
        shownPage(activity).findViewById(ResourceUtils.getId("lg_diversion_close")).performClick();

        // A null callback is passed, since the result is read from the tip view instead.
        GMPackageActivationCodeFragment.showActivationDialog(null);
        page = shownPage(activity);
        ((EditText) page.findViewById(ResourceUtils.getId("gm_package_activation_code_et"))).setText("abc123");
        page.findViewById(ResourceUtils.getId("gm_package_activation_code_commit")).performClick();
        View tips = page.findViewById(ResourceUtils.getId("gm_package_activation_code_tips"));
        // Polls up to about 2 s for the refusal tip; the print reports "no answer" if it never
        // becomes visible.
        for (int i = 0; i < 100 && tips.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            idle();
        }
        print("activation code ABC123", tips.getVisibility() == View.VISIBLE ? "refused, tip shown: " + ((TextView) tips).getText() : "no answer");
        backend.stop();
    }

    private static View shownPage(Activity activity) {
        idle();
        // All these pages sit inside the fragment tagged lg_fragment_dialog, and the page is its
        // first child fragment; the looper runs first so that a page just shown is attached.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("lg_fragment_dialog");
        Fragment page = dialog.getChildFragmentManager().getFragments().get(0);
        return page.getView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String entryPoint, String result) {
        System.out.println("[example] " + entryPoint + " -> " + result);
    }
}
