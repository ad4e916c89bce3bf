/* Stand-in for Y_DividerItemDecoration (com.yanyusong.y_divideritemdecoration), written for this project. */
package com.yanyusong.y_divideritemdecoration;

import androidx.annotation.ColorInt;

public class Y_DividerBuilder {

    private Y_Divider.SideLine mLeft;
    private Y_Divider.SideLine mRight;

    public Y_DividerBuilder setLeftSideLine(boolean isHave, @ColorInt int color, float widthDp, float startPaddingDp, float endPaddingDp) {
        mLeft = new Y_Divider.SideLine(isHave, color, widthDp, startPaddingDp, endPaddingDp);
        return this;
    }

    public Y_DividerBuilder setRightSideLine(boolean isHave, @ColorInt int color, float widthDp, float startPaddingDp, float endPaddingDp) {
        mRight = new Y_Divider.SideLine(isHave, color, widthDp, startPaddingDp, endPaddingDp);
        return this;
    }

    /**
     * Unlike the library, no top or bottom line can be set here.
     */
    public Y_Divider create() {
        return new Y_Divider(mLeft, mRight);
    }
}
