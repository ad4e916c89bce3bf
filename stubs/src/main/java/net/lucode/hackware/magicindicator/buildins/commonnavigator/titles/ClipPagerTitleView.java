/*
 * Stand-in for MagicIndicator (net.lucode.hackware.magicindicator), written for this project:
 * a centred one-line TextView title drawn in textColor, and in clipColor while selected.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.titles;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

public class ClipPagerTitleView extends TextView implements IPagerTitleView {

    private int mTextColor = 0xFF000000;
    private int mClipColor = 0xFFFFFFFF;
    private boolean mTitleSelected;

    public ClipPagerTitleView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setSingleLine();
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        applyColor();
    }

    public int getTextColor() {
        return mTextColor;
    }

    @Override
    public void setTextColor(int textColor) {
        mTextColor = textColor;
        applyColor();
    }

    public int getClipColor() {
        return mClipColor;
    }

    public void setClipColor(int clipColor) {
        mClipColor = clipColor;
        applyColor();
    }

    private void applyColor() {
        // In this stub the whole text swaps colour on selection, whereas the library's
        // ClipPagerTitleView is a plain View that paints its text, sweeps clipColor across it by
        // the scroll fraction and ignores selection.
        super.setTextColor(mTitleSelected ? mClipColor : mTextColor);
    }

    @Override
    public void onSelected(int index, int totalCount) {
        mTitleSelected = true;
        setSelected(true);
        applyColor();
    }

    @Override
    public void onDeselected(int index, int totalCount) {
        mTitleSelected = false;
        setSelected(false);
        applyColor();
    }
}
