/* Stand-in for RWidgetHelper (com.ruffian.library.widget), written for this project: an ImageView whose drawing is clipped to the helper's rounded corners. */
package com.ruffian.library.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ruffian.library.widget.helper.RImageViewHelper;

/**
 * Corners come only from getHelper().setCorner in this stub, because the constructors pass attrs
 * straight to ImageView; the library's RImageView also reads its corner radii from XML attributes.
 */
public class RImageView extends ImageView {

    private final RImageViewHelper mHelper = new RImageViewHelper(this);

    public RImageView(Context context) {
        super(context);
    }

    public RImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RImageViewHelper getHelper() {
        return mHelper;
    }

    @Override
    public void draw(Canvas canvas) {
        Path clip = mHelper == null ? null : mHelper.clipPath(getWidth(), getHeight());
        if (clip == null) {
            super.draw(canvas);
            return;
        }
        int saved = canvas.save();
        canvas.clipPath(clip);
        super.draw(canvas);
        canvas.restoreToCount(saved);
    }
}
