/* Stand-in for Y_DividerItemDecoration (com.yanyusong.y_divideritemdecoration), written for this project: the lines beside one item. */
package com.yanyusong.y_divideritemdecoration;

public class Y_Divider {

    /** One side's line: colour, width and the paddings at its two ends, all sizes in dp. */
    public static class SideLine {
        public final boolean isHave;
        public final int color;
        public final float widthDp;
        public final float startPaddingDp;
        public final float endPaddingDp;

        public SideLine(boolean isHave, int color, float widthDp, float startPaddingDp, float endPaddingDp) {
            this.isHave = isHave;
            this.color = color;
            this.widthDp = widthDp;
            this.startPaddingDp = startPaddingDp;
            this.endPaddingDp = endPaddingDp;
        }
    }

    final SideLine leftSideLine;
    final SideLine rightSideLine;

    Y_Divider(SideLine leftSideLine, SideLine rightSideLine) {
        this.leftSideLine = leftSideLine;
        this.rightSideLine = rightSideLine;
    }
}
