/*
 * Stand-in for Fragmentation (fragmentationx, me.yokeyword.fragmentation) written for this project:
 * the fragment type the navigation calls take. SupportFragment is its only implementation.
 */
package me.yokeyword.fragmentation;

import android.os.Bundle;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public interface ISupportFragment {
    int RESULT_CANCELED = 0;
    int RESULT_OK = -1;

    void onSupportVisible();
    void onSupportInvisible();
    boolean isSupportVisible();
    void onLazyInitView(Bundle savedInstanceState);
    void setFragmentResult(int resultCode, Bundle bundle);
    void onFragmentResult(int requestCode, int resultCode, Bundle data);
    boolean onBackPressedSupport();
    FragmentAnimator onCreateFragmentAnimator();
}
