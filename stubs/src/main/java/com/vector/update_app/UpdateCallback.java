/*
 * Stand-in for update-app (com.vector.update_app) written for this project: the check's callbacks,
 * all called on the main thread. onBefore before the request, onAfter when the answer (or error) is in,
 * then hasNewApp when parseJson's bean says "Yes", else noNewApp.
 */
package com.vector.update_app;

public class UpdateCallback {
    protected UpdateAppBean parseJson(String json) {
        return new UpdateAppBean();
    }

    protected void hasNewApp(UpdateAppBean updateApp, UpdateAppManager updateAppManager) {
        updateAppManager.showDialogFragment();
    }

    protected void noNewApp(String error) {
    }

    protected void onBefore() {
    }

    protected void onAfter() {
    }
}
