/* Stand-in for MagicIndicator (net.lucode.hackware.magicindicator), written for this project: the mark under the titles (implementations are Views). */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.view.View;

import java.util.List;

public interface IPagerIndicator {
    /** The title views in order, laid out in the same parent as the indicator. */
    void onTitlesProvided(List<View> titles);

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);
}
