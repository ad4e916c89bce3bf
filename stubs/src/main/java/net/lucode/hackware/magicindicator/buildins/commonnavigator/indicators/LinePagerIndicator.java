/*
 * Stand-in for MagicIndicator (net.lucode.hackware.magicindicator), written for this project:
 * a line along the bottom edge under the selected title (its full width, or the width of its text
 * in MODE_WRAP_CONTENT) that slides between titles while the pager scrolls.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LinePagerIndicator extends View implements IPagerIndicator {

    public static final int MODE_MATCH_EDGE = 0;
    public static final int MODE_WRAP_CONTENT = 1;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Integer> mColors = new ArrayList<>();
    private List<View> mTitles = new ArrayList<>();
    private int mMode = MODE_MATCH_EDGE;
    private float mLineHeight;
    private int mPosition;
    private float mOffset;

    public LinePagerIndicator(Context context) {
        super(context);
        mLineHeight = 3 * context.getResources().getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setColors(Integer... colors) {
        mColors = Arrays.asList(colors);
        invalidate();
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        mMode = mode;
        invalidate();
    }

    public float getLineHeight() {
        return mLineHeight;
    }

    public void setLineHeight(float lineHeight) {
        mLineHeight = lineHeight;
        invalidate();
    }

    @Override
    public void onTitlesProvided(List<View> titles) {
        mTitles = new ArrayList<>(titles);
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mPosition = position;
        mOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        mPosition = position;
        mOffset = 0f;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /** Left and right of the line under title i, in this view's coordinates. */
    private float[] edges(int i) {
        View title = mTitles.get(i);
        View row = (View) title.getParent();
        float left = (row != null ? row.getLeft() : 0) + title.getLeft();
        float right = left + title.getWidth();
        if (mMode == MODE_WRAP_CONTENT) {
            float contentWidth = title instanceof TextView
                    ? ((TextView) title).getPaint().measureText(((TextView) title).getText().toString())
                    : title.getWidth() - title.getPaddingLeft() - title.getPaddingRight();
            float center = (left + right) / 2;
            left = center - contentWidth / 2;
            right = center + contentWidth / 2;
        }
        return new float[]{left, right};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mTitles.isEmpty() || mPosition < 0 || mPosition >= mTitles.size()) {
            return;
        }
        float[] from = edges(mPosition);
        float[] to = mPosition + 1 < mTitles.size() ? edges(mPosition + 1) : from;
        float left = from[0] + (to[0] - from[0]) * mOffset;
        float right = from[1] + (to[1] - from[1]) * mOffset;
        // The line colour changes in steps at whole positions in this stub, whereas the library
        // blends the current and next colours by positionOffset while the pager scrolls.
        mPaint.setColor(mColors.isEmpty() ? 0xFF000000 : mColors.get(mPosition % mColors.size()));
        canvas.drawRect(left, getHeight() - mLineHeight, right, getHeight(), mPaint);
    }
}
