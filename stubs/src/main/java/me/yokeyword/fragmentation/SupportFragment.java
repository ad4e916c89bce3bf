/*
 * Stand-in for Fragmentation (fragmentationx, me.yokeyword.fragmentation) written for this project:
 * a Fragment with stack navigation (see Nav), results between fragments and "support visibility"
 * (onLazyInitView / onSupportVisible / onSupportInvisible). Animations are not played.
 */
package me.yokeyword.fragmentation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class SupportFragment extends Fragment implements ISupportFragment {
    protected FragmentActivity _mActivity;

    // Stack bookkeeping, used by Nav.
    SupportFragment fxFrom;
    int fxRequestCode = -1;
    int fxResultCode = RESULT_CANCELED;
    Bundle fxResultData;

    private boolean fxVisible;
    private boolean fxLazyDone;
    private boolean fxResumed;
    private Bundle fxSavedState;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Any FragmentActivity host is accepted here without a check, whereas the library's
        // SupportFragment throws at attach when the activity does not implement ISupportActivity.
        _mActivity = context instanceof FragmentActivity ? (FragmentActivity) context : getActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fxSavedState = savedInstanceState;
    }

    @Override
    public void onResume() {
        super.onResume();
        fxResumed = true;
        fxUpdateVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();
        fxResumed = false;
        fxUpdateVisibility();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        fxUpdateVisibility();
    }

    /** ViewPager adapters in BEHAVIOR_SET_USER_VISIBLE_HINT mode mark the current page this way. */
    @Override
    @SuppressWarnings("deprecation")
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        fxUpdateVisibility();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        fxResumed = false;
        fxUpdateVisibility();
        fxLazyDone = false; // a new view gets its own onLazyInitView
    }

    @SuppressWarnings("deprecation")
    private boolean fxShouldBeVisible() {
        if (!isAdded() || isHidden() || !getUserVisibleHint() || getView() == null || !fxResumed) return false;
        for (Fragment p = getParentFragment(); p != null; p = p.getParentFragment()) {
            if (p instanceof SupportFragment) return ((SupportFragment) p).isSupportVisible();
            if (p.isHidden() || !p.getUserVisibleHint() || !p.isResumed()) return false;
        }
        return true;
    }

    void fxUpdateVisibility() {
        boolean visible = fxShouldBeVisible();
        if (visible == fxVisible) return;
        fxVisible = visible;
        if (visible) {
            if (!fxLazyDone) {
                fxLazyDone = true;
                onLazyInitView(fxSavedState);
            }
            onSupportVisible();
        } else {
            onSupportInvisible();
        }
        if (isAdded()) {
            for (Fragment c : getChildFragmentManager().getFragments()) {
                if (c instanceof SupportFragment) ((SupportFragment) c).fxUpdateVisibility();
            }
        }
    }

    // ---- ISupportFragment ----

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onSupportVisible() {
    }

    @Override
    public void onSupportInvisible() {
    }

    @Override
    public boolean isSupportVisible() {
        return fxVisible;
    }

    @Override
    public void setFragmentResult(int resultCode, Bundle bundle) {
        fxResultCode = resultCode;
        fxResultData = bundle;
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
    }

    @Override
    public boolean onBackPressedSupport() {
        return false;
    }

    @Override
    public FragmentAnimator onCreateFragmentAnimator() {
        // This stub returns an animator whose enter and exit ids are both zero, whereas the
        // library returns a copy of the host activity's animator, which by default is a vertical
        // slide.
        return new FragmentAnimator();
    }

    // ---- navigation in this fragment's own container ----

    public void start(ISupportFragment toFragment) {
        startForResult(toFragment, -1);
    }

    public void startForResult(final ISupportFragment toFragment, final int requestCode) {
        if (Nav.postIfOffMain(() -> startForResult(toFragment, requestCode))) return;
        Nav.start(this, Nav.cast(toFragment), requestCode);
    }

    public void startWithPop(final ISupportFragment toFragment) {
        if (Nav.postIfOffMain(() -> startWithPop(toFragment))) return;
        Nav.startWithPop(this, Nav.cast(toFragment), null, false);
    }

    public void startWithPopTo(final ISupportFragment toFragment, final Class<?> targetFragmentClass, final boolean includeTargetFragment) {
        if (Nav.postIfOffMain(() -> startWithPopTo(toFragment, targetFragmentClass, includeTargetFragment))) return;
        Nav.startWithPop(this, Nav.cast(toFragment), targetFragmentClass, includeTargetFragment);
    }

    public void pop() {
        if (Nav.postIfOffMain(this::pop)) return;
        if (isAdded()) Nav.pop(getParentFragmentManager(), getId());
    }

    public void popTo(final Class<?> targetFragmentClass, final boolean includeTargetFragment) {
        if (Nav.postIfOffMain(() -> popTo(targetFragmentClass, includeTargetFragment))) return;
        Nav.popTo(this, targetFragmentClass, includeTargetFragment);
    }

    /** Top of the stack this fragment is in. */
    public ISupportFragment getTopFragment() {
        return isAdded() ? Nav.top(Nav.stack(getParentFragmentManager(), getId())) : null;
    }

    // ---- child fragments ----

    public void loadRootFragment(final int containerId, final ISupportFragment toFragment) {
        if (Nav.postIfOffMain(() -> loadRootFragment(containerId, toFragment))) return;
        Nav.loadRoot(getChildFragmentManager(), containerId, Nav.cast(toFragment));
    }

    public void loadMultipleRootFragment(final int containerId, final int showPosition, final ISupportFragment... toFragments) {
        if (Nav.postIfOffMain(() -> loadMultipleRootFragment(containerId, showPosition, toFragments))) return;
        Nav.loadMultiple(getChildFragmentManager(), containerId, showPosition, toFragments);
    }

    /** Shows showFragment and hides hideFragment (or, when null, every other fragment in its container). */
    public void showHideFragment(final ISupportFragment showFragment, final ISupportFragment hideFragment) {
        if (Nav.postIfOffMain(() -> showHideFragment(showFragment, hideFragment))) return;
        SupportFragment show = Nav.cast(showFragment);
        if (!show.isAdded()) return;
        Nav.showHide(show.getParentFragmentManager(), show, hideFragment == null ? null : Nav.cast(hideFragment));
    }

    public <T extends ISupportFragment> T findChildFragment(Class<T> fragmentClass) {
        return isAdded() ? Nav.find(getChildFragmentManager(), fragmentClass, false) : null;
    }

    // ---- keyboard ----

    public void hideSoftInput() {
        Activity activity = getActivity();
        if (activity == null) return;
        View focus = activity.getCurrentFocus();
        if (focus == null) focus = getView();
        if (focus == null) focus = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public void showSoftInput(final View view) {
        if (view == null || getActivity() == null) return;
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
