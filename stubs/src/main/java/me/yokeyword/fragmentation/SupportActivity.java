/*
 * Stand-in for Fragmentation (fragmentationx, me.yokeyword.fragmentation) written for this project:
 * an AppCompatActivity hosting a stack of SupportFragments (see Nav) and routing the back key to them.
 */
package me.yokeyword.fragmentation;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

public class SupportActivity extends AppCompatActivity {
    private int fxContainerId;

    public void loadRootFragment(final int containerId, final ISupportFragment toFragment) {
        if (Nav.postIfOffMain(() -> loadRootFragment(containerId, toFragment))) return;
        fxContainerId = containerId;
        Nav.loadRoot(getSupportFragmentManager(), containerId, Nav.cast(toFragment));
    }

    private SupportFragment fxTop() {
        return Nav.topOf(getSupportFragmentManager());
    }

    /** Starts toFragment on top of the activity's top fragment (or loads it as the root when there is none). */
    public void start(final ISupportFragment toFragment) {
        if (Nav.postIfOffMain(() -> start(toFragment))) return;
        SupportFragment top = fxTop();
        if (top != null) Nav.start(top, Nav.cast(toFragment), -1);
        else if (fxContainerId != 0) loadRootFragment(fxContainerId, toFragment);
        else throw new IllegalStateException("start(): no fragment loaded yet, call loadRootFragment first");
    }

    public void startWithPop(final ISupportFragment toFragment) {
        if (Nav.postIfOffMain(() -> startWithPop(toFragment))) return;
        SupportFragment top = fxTop();
        if (top != null) Nav.startWithPop(top, Nav.cast(toFragment), null, false);
        else start(toFragment);
    }

    public void startWithPopTo(final ISupportFragment toFragment, final Class<?> targetFragmentClass, final boolean includeTargetFragment) {
        if (Nav.postIfOffMain(() -> startWithPopTo(toFragment, targetFragmentClass, includeTargetFragment))) return;
        SupportFragment top = fxTop();
        if (top != null) Nav.startWithPop(top, Nav.cast(toFragment), targetFragmentClass, includeTargetFragment);
        else start(toFragment);
    }

    public void pop() {
        if (Nav.postIfOffMain(this::pop)) return;
        SupportFragment top = fxTop();
        if (top != null) Nav.pop(getSupportFragmentManager(), top.getId());
    }

    public void popTo(final Class<?> targetFragmentClass, final boolean includeTargetFragment) {
        if (Nav.postIfOffMain(() -> popTo(targetFragmentClass, includeTargetFragment))) return;
        SupportFragment top = fxTop();
        if (top != null) Nav.popTo(top, targetFragmentClass, includeTargetFragment);
    }

    public ISupportFragment getTopFragment() {
        return fxTop();
    }

    /** The fragment of exactly that class in the activity's FragmentManager (then in child managers). */
    public <T extends ISupportFragment> T findFragment(Class<T> fragmentClass) {
        return Nav.find(getSupportFragmentManager(), fragmentClass, true);
    }

    /** The visible fragments get the back key first (deepest child first); then onBackPressedSupport(). */
    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        SupportFragment top = fxTop();
        if (top != null && Nav.dispatchBack(top)) return;
        onBackPressedSupport();
    }

    /** Pops the activity's stack, or finishes the activity when one fragment (or none) is left. */
    public void onBackPressedSupport() {
        FragmentManager fm = getSupportFragmentManager();
        SupportFragment top = fxTop();
        if (top != null && Nav.stack(fm, top.getId()).size() > 1) Nav.pop(fm, top.getId());
        else finish();
    }
}
