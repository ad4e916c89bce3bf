/* Stand-in for youth Banner 1.4 (com.youth.banner), written for this project. */
package com.youth.banner.listener;

public interface OnBannerListener {
    /** position: index into the list given to Banner.setImages. */
    void OnBannerClick(int position);
}
