package com.ss.union.game.sdk.core.init.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;

import com.ss.union.game.sdk.core.base.init.callback.LGRequestPermissionCallback;
import com.ss.union.game.sdk.shared.utils.ActivityUtils;
import com.ss.union.game.sdk.support.util.AppContextHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A view-less fragment that asks the top Activity for permissions and answers once.
 */
public class PermissionFragment extends Fragment {

    private static final int REQUEST_CODE = 1;

    private String[] permissions;
    private LGRequestPermissionCallback callback;

    /**
     * Answers at once when all are granted or there is no Activity to ask; otherwise asks the
     * user first. The first argument is not used.
     */
    public static void requestPermissions(boolean unused, String[] permissions, LGRequestPermissionCallback callback) {
        Activity activity = ActivityUtils.getTopActivity();
        if (activity == null || deniedOf(permissions).isEmpty()) {
            answer(permissions, callback);
            return;
        }
        PermissionFragment fragment = new PermissionFragment();
        fragment.permissions = permissions;
        fragment.callback = callback;
        activity.getFragmentManager().beginTransaction().add(fragment, "lg_permission").commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept over configuration changes so the answer still reaches the callback.
        setRetainInstance(true);
        requestPermissions(permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        // Read the grants again: an interrupted request reports no results.
        answer(this.permissions, callback);
    }

    private static void answer(String[] permissions, LGRequestPermissionCallback callback) {
        List<String> denied = deniedOf(permissions);
        List<String> granted = new ArrayList<>(Arrays.asList(permissions));
        granted.removeAll(denied);
        callback.onRequestPermissionResult(granted, denied);
    }

    private static List<String> deniedOf(String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (AppContextHolder.getContext().checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }
}
