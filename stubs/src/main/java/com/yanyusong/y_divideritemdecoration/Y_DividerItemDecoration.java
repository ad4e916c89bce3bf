/*
 * Stand-in for Y_DividerItemDecoration (com.yanyusong.y_divideritemdecoration), written for this
 * project: each item is offset by the widths of the side lines getDivider gives for its adapter
 * position, and lines with a non-transparent colour are painted in that gap.
 */
package com.yanyusong.y_divideritemdecoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public abstract class Y_DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final float mDensity;
    private final Paint mPaint = new Paint();

    public Y_DividerItemDecoration(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Nullable
    public abstract Y_Divider getDivider(int itemPosition);

    private int px(float dp) {
        return (int) (dp * mDensity + 0.5f);
    }

    private int width(Y_Divider.SideLine line) {
        return line != null && line.isHave ? px(line.widthDp) : 0;
    }

    @Nullable
    private Y_Divider dividerOf(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        return position == RecyclerView.NO_POSITION ? null : getDivider(position);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        Y_Divider divider = dividerOf(view, parent);
        if (divider == null) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        // Only the left and right lines give offsets and are drawn here; the library also handles
        // top and bottom lines.
        outRect.set(width(divider.leftSideLine), 0, width(divider.rightSideLine), 0);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            Y_Divider divider = dividerOf(child, parent);
            if (divider == null) {
                continue;
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            Y_Divider.SideLine left = divider.leftSideLine;
            if (left != null && left.isHave && left.color != 0) {
                int right = child.getLeft() - lp.leftMargin;
                drawVertical(c, left, right - px(left.widthDp), right, child);
            }
            Y_Divider.SideLine rightLine = divider.rightSideLine;
            if (rightLine != null && rightLine.isHave && rightLine.color != 0) {
                int start = child.getRight() + lp.rightMargin;
                drawVertical(c, rightLine, start, start + px(rightLine.widthDp), child);
            }
        }
    }

    private void drawVertical(Canvas c, Y_Divider.SideLine line, int left, int right, View child) {
        mPaint.setColor(line.color);
        int top = child.getTop() + px(line.startPaddingDp);
        int bottom = child.getBottom() - px(line.endPaddingDp);
        c.drawRect(left + child.getTranslationX(), top + child.getTranslationY(),
                right + child.getTranslationX(), bottom + child.getTranslationY(), mPaint);
    }
}
