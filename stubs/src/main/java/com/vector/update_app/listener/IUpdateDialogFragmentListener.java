/* Stand-in for update-app (com.vector.update_app) written for this project: told when the user dismisses the update dialog. */
package com.vector.update_app.listener;

import com.vector.update_app.UpdateAppBean;

public interface IUpdateDialogFragmentListener {
    void onUpdateNotifyDialogCancel(UpdateAppBean updateApp);
}
