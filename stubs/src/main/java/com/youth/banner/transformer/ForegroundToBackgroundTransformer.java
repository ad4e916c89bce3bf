/*
 * Stand-in for youth Banner 1.4 (com.youth.banner), written for this project: a page transformer
 * where the page coming in grows from the back to full size while the page going out keeps its size.
 */
package com.youth.banner.transformer;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class ForegroundToBackgroundTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(@NonNull View page, float position) {
        float distance = Math.min(1f, Math.abs(position));
        float scale = position > 0 ? 1f - 0.5f * distance : 1f;
        page.setPivotX(page.getWidth() / 2f);
        page.setPivotY(page.getHeight() / 2f);
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - 0.5f * distance);
    }
}
