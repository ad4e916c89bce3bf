/*
 * Stand-in for XPopup (com.lxj.xpopup) written for this project: a popup backed by a platform
 * android.app.Dialog that subclasses create on first show().
 */
package com.lxj.xpopup.core;

import android.app.Dialog;
import android.content.Context;

public abstract class BasePopupView {
    protected final Context context;
    private Dialog dialog;

    protected BasePopupView(Context context) {
        this.context = context;
    }

    protected abstract Dialog createDialog();

    public BasePopupView show() {
        if (dialog == null) {
            dialog = createDialog();
        }
        dialog.show();
        return this;
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public boolean isShow() {
        return dialog != null && dialog.isShowing();
    }

    /** The platform dialog behind this popup (null before show()). */
    public Dialog getDialog() {
        return dialog;
    }
}
