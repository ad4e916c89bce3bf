/* Stand-in for XPopup (com.lxj.xpopup) written for this project: the confirm callback. */
package com.lxj.xpopup.interfaces;

public interface OnConfirmListener {
    void onConfirm();
}
