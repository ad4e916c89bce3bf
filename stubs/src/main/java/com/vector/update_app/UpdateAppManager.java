/*
 * Stand-in for update-app (com.vector.update_app) written for this project.
 * checkNewApp(callback): onBefore(), then HttpManager.asyncGet/asyncPost(updateUrl, an empty param map, ...);
 * on the answer onAfter() and parseJson(json): a bean with update "Yes" goes to hasNewApp(bean, this),
 * anything else to noNewApp(reason); a network error gives onAfter() and noNewApp(error); an exception
 * thrown by parseJson goes to the ExceptionHandler and then noNewApp(message). All on the main thread.
 * showDialogFragment() shows an AlertDialog (title: the bean's updateDefDialogTitle, else
 * "是否升级到<version>版本？"; message: new version and update log). "升级" downloads the APK with
 * HttpManager.download into the app's external (else internal) cache dir; "暂不升级" (absent when the
 * bean is a forced update, which also makes the dialog not cancelable) calls the
 * IUpdateDialogFragmentListener. Installing the downloaded APK is not rebuilt: a toast gives its path.
 */
package com.vector.update_app;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.vector.update_app.listener.ExceptionHandler;
import com.vector.update_app.listener.IUpdateDialogFragmentListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UpdateAppManager {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Activity activity;
    private final HttpManager httpManager;
    private final String updateUrl;
    private final boolean post;
    private final Map<String, String> params;
    private final ExceptionHandler exceptionHandler;
    private final IUpdateDialogFragmentListener dialogListener;
    private UpdateAppBean updateApp;
    private AlertDialog dialog;

    private UpdateAppManager(Builder b) {
        activity = b.activity;
        httpManager = b.httpManager;
        updateUrl = b.updateUrl;
        post = b.post;
        // This map is always empty because this Builder has no setParams, unlike the library's, so
        // the check request never carries parameters.
        params = new HashMap<>();
        exceptionHandler = b.exceptionHandler;
        dialogListener = b.dialogListener;
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }

    private void report(Exception e) {
        if (exceptionHandler != null) {
            exceptionHandler.onException(e);
        }
    }

    public void checkNewApp(final UpdateCallback callback) {
        if (activity == null || httpManager == null || TextUtils.isEmpty(updateUrl)) {
            report(new IllegalStateException("UpdateAppManager needs an activity, an HttpManager and an update url"));
            return;
        }
        callback.onBefore();
        HttpManager.Callback http = new HttpManager.Callback() {
            @Override
            public void onResponse(final String result) {
                onMain(() -> {
                    callback.onAfter();
                    UpdateAppBean bean;
                    try {
                        bean = callback.parseJson(result);
                    } catch (Exception e) {
                        report(e);
                        callback.noNewApp(e.getMessage());
                        return;
                    }
                    if (bean != null && bean.isUpdate()) {
                        updateApp = bean;
                        callback.hasNewApp(bean, UpdateAppManager.this);
                    } else {
                        callback.noNewApp("没有新版本");
                    }
                });
            }

            @Override
            public void onError(final String error) {
                onMain(() -> {
                    callback.onAfter();
                    callback.noNewApp(error);
                });
            }
        };
        if (post) {
            httpManager.asyncPost(updateUrl, params, http);
        } else {
            httpManager.asyncGet(updateUrl, params, http);
        }
    }

    /** The bean of the last check that found a new version (null before). */
    public UpdateAppBean getUpdateApp() {
        return updateApp;
    }

    /** The dialog shown by showDialogFragment() (null before). */
    public AlertDialog getDialog() {
        return dialog;
    }

    public void showDialogFragment() {
        final UpdateAppBean bean = updateApp;
        if (bean == null || activity.isFinishing()) {
            return;
        }
        String version = bean.getNewVersion() == null ? "" : bean.getNewVersion();
        String title = !TextUtils.isEmpty(bean.getUpdateDefDialogTitle())
                ? bean.getUpdateDefDialogTitle() : "是否升级到" + version + "版本？";
        StringBuilder msg = new StringBuilder("新版本：").append(version);
        if (!TextUtils.isEmpty(bean.getUpdateLog())) {
            msg.append("\n\n").append(bean.getUpdateLog());
        }
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(!bean.isConstraint())
                .setPositiveButton("升级", (d, w) -> download(bean));
        if (!bean.isConstraint()) {
            b.setNegativeButton("暂不升级", (d, w) -> {
                if (dialogListener != null) {
                    dialogListener.onUpdateNotifyDialogCancel(bean);
                }
            });
        }
        dialog = b.show();
    }

    private void download(UpdateAppBean bean) {
        String url = bean.getApkFileUrl();
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(activity, "下载地址为空", Toast.LENGTH_SHORT).show();
            return;
        }
        File dir = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
        String name = Uri.parse(url).getLastPathSegment();
        if (TextUtils.isEmpty(name) || !name.endsWith(".apk")) {
            name = "update_" + (bean.getNewVersion() == null ? "new" : bean.getNewVersion()) + ".apk";
        }
        httpManager.download(url, dir.getAbsolutePath(), name, new HttpManager.FileCallback() {
            // Progress and start are dropped and nothing displays them, whereas the library shows
            // download progress while the APK loads.
            @Override
            public void onProgress(float progress, long total) {
            }

            @Override
            public void onError(final String error) {
                onMain(() -> Toast.makeText(activity, "下载失败：" + error, Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(final File file) {
                onMain(() -> Toast.makeText(activity, "下载完成：" + file.getAbsolutePath(), Toast.LENGTH_LONG).show());
            }

            @Override
            public void onBefore() {
            }
        });
    }

    public static class Builder {
        private Activity activity;
        private HttpManager httpManager;
        private String updateUrl;
        private boolean post;
        private ExceptionHandler exceptionHandler;
        private IUpdateDialogFragmentListener dialogListener;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setHttpManager(HttpManager httpManager) {
            this.httpManager = httpManager;
            return this;
        }

        public Builder setUpdateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
            return this;
        }

        public Builder setPost(boolean post) {
            this.post = post;
            return this;
        }

        public Builder handleException(ExceptionHandler exceptionHandler) {
            this.exceptionHandler = exceptionHandler;
            return this;
        }

        public Builder setUpdateDialogFragmentListener(IUpdateDialogFragmentListener listener) {
            this.dialogListener = listener;
            return this;
        }

        public UpdateAppManager build() {
            return new UpdateAppManager(this);
        }
    }
}
