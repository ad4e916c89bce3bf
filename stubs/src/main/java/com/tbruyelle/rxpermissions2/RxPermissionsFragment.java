/*
 * Stand-in for RxPermissions 2 (com.tbruyelle.rxpermissions2) written for this project: the headless
 * fragment that asks the platform for permissions and hands the answers to the waiting emitters.
 */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import io.reactivex.ObservableEmitter;

public class RxPermissionsFragment extends Fragment {
    public static final String TAG = "com.tbruyelle.rxpermissions2.RxPermissions";

    private static final class Pending {
        final String[] all;
        final ObservableEmitter<Permission> emitter;

        Pending(String[] all, ObservableEmitter<Permission> emitter) {
            this.all = all;
            this.emitter = emitter;
        }
    }

    private final SparseArray<Pending> pending = new SparseArray<>();
    private int nextCode = 1;

    public RxPermissionsFragment() {
        setRetainInstance(true);
    }

    /** Asks for {@code missing}; emits an answer for each name of {@code all} (granted ones as granted). */
    void request(String[] all, String[] missing, ObservableEmitter<Permission> emitter) {
        final int code = nextCode;
        nextCode = nextCode >= 0xffff ? 1 : nextCode + 1;
        pending.put(code, new Pending(all, emitter));
        emitter.setCancellable(() -> pending.remove(code));
        requestPermissions(missing, code);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Pending p = pending.get(requestCode);
        if (p == null) {
            return;
        }
        pending.remove(requestCode);
        if (permissions.length == 0) {
            // Cancelled (e.g. another request was in flight): no answer, as with the library.
            p.emitter.onComplete();
            return;
        }
        for (String name : p.all) {
            boolean asked = false;
            boolean granted = false;
            for (int i = 0; i < permissions.length; i++) {
                if (name.equals(permissions[i])) {
                    asked = true;
                    granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
            }
            if (!asked) {
                // Granted before the request: ask the platform.
                granted = androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), name)
                        == PackageManager.PERMISSION_GRANTED;
            }
            boolean rationale = !granted && shouldShowRequestPermissionRationale(name);
            p.emitter.onNext(new Permission(name, granted, rationale));
        }
        p.emitter.onComplete();
    }
}
