/* Stand-in for RWidgetHelper (com.ruffian.library.widget), written for this project: the corner radii of an RImageView. */
package com.ruffian.library.widget.helper;

import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public class RImageViewHelper {

    private final View mView;
    private final float[] mRadii = new float[8];
    private boolean mHasCorner;

    public RImageViewHelper(View view) {
        mView = view;
    }

    /** Radii in px, clockwise from the top-left corner. */
    public RImageViewHelper setCorner(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        float[] corners = {topLeft, topRight, bottomRight, bottomLeft};
        mHasCorner = false;
        for (int i = 0; i < 4; i++) {
            mRadii[2 * i] = corners[i];
            mRadii[2 * i + 1] = corners[i];
            mHasCorner |= corners[i] > 0;
        }
        mView.invalidate();
        return this;
    }

    /** The rounded outline of a width x height view, or null when no corner is rounded. */
    public Path clipPath(int width, int height) {
        if (!mHasCorner) {
            return null;
        }
        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, width, height), mRadii, Path.Direction.CW);
        return path;
    }
}
