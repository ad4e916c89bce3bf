/*
 * Stand-in for RxPermissions 2 (com.tbruyelle.rxpermissions2) written for this project, over the
 * platform runtime-permission request.
 * requestEach(perms) emits one Permission per name, in the order given, then completes. When every
 * permission is already granted (ContextCompat.checkSelfPermission) they are emitted at once.
 * Otherwise a headless fragment (tag RxPermissionsFragment.TAG, in the activity's support fragment
 * manager or the fragment's child fragment manager) calls requestPermissions for the missing ones and
 * the answers are emitted from its onRequestPermissionsResult. Subscribe on the main thread.
 */
package com.tbruyelle.rxpermissions2;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

public class RxPermissions {
    private final FragmentActivity activity;
    private final Fragment fragment;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public RxPermissions(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.defer(() -> {
            Context context = activity != null ? activity : fragment.requireContext();
            List<Permission> granted = new ArrayList<>();
            List<String> missing = new ArrayList<>();
            for (String p : permissions) {
                if (ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED) {
                    granted.add(new Permission(p, true, false));
                } else {
                    missing.add(p);
                }
            }
            if (missing.isEmpty()) {
                return Observable.fromIterable(granted);
            }
            RxPermissionsFragment headless = headlessFragment();
            return Observable.<Permission>create(emitter ->
                    headless.request(permissions, missing.toArray(new String[0]), emitter));
        });
    }

    private RxPermissionsFragment headlessFragment() {
        FragmentManager fm = activity != null ? activity.getSupportFragmentManager() : fragment.getChildFragmentManager();
        RxPermissionsFragment f = (RxPermissionsFragment) fm.findFragmentByTag(RxPermissionsFragment.TAG);
        if (f == null) {
            f = new RxPermissionsFragment();
            fm.beginTransaction().add(f, RxPermissionsFragment.TAG).commitNowAllowingStateLoss();
        }
        return f;
    }
}
