/*
 * Stand-in for update-app (com.vector.update_app) written for this project: the network layer the
 * app supplies (com.dramerix.utils.OkGoUpdateHttpUtil). The manager hops back to the main thread
 * itself, so the callbacks may be called from any thread.
 */
package com.vector.update_app;

import java.io.File;
import java.util.Map;

public interface HttpManager {
    void asyncGet(String url, Map<String, String> params, Callback callBack);

    void asyncPost(String url, Map<String, String> params, Callback callBack);

    /** Downloads url to the file path/fileName (path is a directory). */
    void download(String url, String path, String fileName, FileCallback callback);

    interface Callback {
        void onResponse(String result);

        void onError(String error);
    }

    interface FileCallback {
        void onProgress(float progress, long total);

        void onError(String error);

        void onResponse(File file);

        void onBefore();
    }
}
