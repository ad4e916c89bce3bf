/* Stand-in for MagicIndicator (net.lucode.hackware.magicindicator), written for this project: a title (implementations are Views). */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

public interface IPagerTitleView {
    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);
}
