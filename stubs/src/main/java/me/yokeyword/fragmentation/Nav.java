/*
 * Stand-in for Fragmentation (fragmentationx, me.yokeyword.fragmentation) written for this project:
 * the stack operations. A "stack" is the SupportFragments added to one container of one
 * FragmentManager, in the order they were added (FragmentManager.getFragments()). Every operation is
 * one transaction, committed and executed at once; the FragmentManager back stack is not used.
 */
package me.yokeyword.fragmentation;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Nav {
    private static final String TAG = "Fragmentation";

    private Nav() {
    }

    /** Posts r to the main thread when called from another thread; returns true when posted. */
    static boolean postIfOffMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) return false;
        new Handler(Looper.getMainLooper()).post(r);
        return true;
    }

    static SupportFragment cast(ISupportFragment f) {
        if (f instanceof SupportFragment) return (SupportFragment) f;
        throw new IllegalArgumentException("Not a SupportFragment: " + f);
    }

    static List<SupportFragment> stack(FragmentManager fm, int containerId) {
        List<SupportFragment> out = new ArrayList<>();
        for (Fragment f : fm.getFragments()) {
            if (f instanceof SupportFragment && f.getId() == containerId && !f.isRemoving()) out.add((SupportFragment) f);
        }
        return out;
    }

    /** The shown fragment added last, else the last one. */
    static SupportFragment top(List<SupportFragment> stack) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).isHidden()) return stack.get(i);
        }
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    static SupportFragment topOf(FragmentManager fm) {
        List<SupportFragment> all = new ArrayList<>();
        for (Fragment f : fm.getFragments()) {
            if (f instanceof SupportFragment && !f.isRemoving()) all.add((SupportFragment) f);
        }
        return top(all);
    }

    static <T> T find(FragmentManager fm, Class<T> cls, boolean deep) {
        for (Fragment f : fm.getFragments()) {
            if (f.getClass() == cls) return cls.cast(f);
        }
        if (deep) {
            for (Fragment f : fm.getFragments()) {
                if (!f.isAdded()) continue;
                T t = find(f.getChildFragmentManager(), cls, true);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static boolean usable(FragmentManager fm) {
        if (fm.isDestroyed()) {
            Log.w(TAG, "FragmentManager destroyed, navigation dropped");
            return false;
        }
        return true;
    }

    private static void commit(FragmentManager fm, FragmentTransaction ft) {
        ft.commitAllowingStateLoss();
        try {
            fm.executePendingTransactions();
        } catch (IllegalStateException e) {
            // Already executing transactions: the one just committed runs in that same pass.
        }
    }

    private static void hideShown(FragmentTransaction ft, List<SupportFragment> list, Fragment except) {
        for (SupportFragment f : list) {
            if (f != except && !f.isHidden()) ft.hide(f);
        }
    }

    static void loadRoot(FragmentManager fm, int containerId, SupportFragment to) {
        if (!usable(fm)) return;
        List<SupportFragment> s = stack(fm, containerId);
        for (SupportFragment f : s) {
            // A fragment of the same class already in the container makes this a no-op, whereas
            // Fragmentation's loadRootFragment adds the fragment regardless.
            if (f.getClass() == to.getClass()) return; // restored with its host: already there
        }
        to.fxFrom = null;
        FragmentTransaction ft = fm.beginTransaction().add(containerId, to, to.getClass().getName());
        hideShown(ft, s, null);
        commit(fm, ft);
    }

    static void loadMultiple(FragmentManager fm, int containerId, int showPosition, ISupportFragment... fragments) {
        if (!usable(fm)) return;
        List<SupportFragment> s = stack(fm, containerId);
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            SupportFragment f = cast(fragments[i]);
            if (s.contains(f) || f.isAdded()) continue;
            f.fxFrom = null;
            ft.add(containerId, f, f.getClass().getName());
            if (i != showPosition) ft.hide(f);
        }
        commit(fm, ft);
    }

    static void showHide(FragmentManager fm, SupportFragment show, SupportFragment hide) {
        if (!usable(fm) || show == hide) return;
        FragmentTransaction ft = fm.beginTransaction();
        // With no hide fragment given, only the shown fragments of show's own container are
        // hidden, whereas Fragmentation hides every other fragment of the FragmentManager.
        if (hide != null) ft.hide(hide);
        else hideShown(ft, stack(fm, show.getId()), show);
        commit(fm, ft.show(show));
    }

    static void start(SupportFragment from, SupportFragment to, int requestCode) {
        if (!from.isAdded()) {
            Log.w(TAG, "start() from a detached fragment dropped: " + from);
            return;
        }
        FragmentManager fm = from.getParentFragmentManager();
        if (!usable(fm)) return;
        int id = from.getId();
        to.fxFrom = from;
        to.fxRequestCode = requestCode;
        to.fxResultCode = ISupportFragment.RESULT_CANCELED;
        to.fxResultData = null;
        // This transaction sets no animations, whereas Fragmentation animates start and pop with
        // the fragment's FragmentAnimator, which is vertical by default.
        FragmentTransaction ft = fm.beginTransaction().add(id, to, to.getClass().getName());
        hideShown(ft, stack(fm, id), null);
        commit(fm, ft);
    }

    static void pop(FragmentManager fm, int containerId) {
        if (!usable(fm)) return;
        List<SupportFragment> s = stack(fm, containerId);
        if (s.size() < 2) {
            Log.w(TAG, "pop() with " + s.size() + " fragment(s) in the stack ignored");
            return;
        }
        popAndStart(fm, containerId, Collections.singletonList(top(s)), null);
    }

    /** Removes target's stack from target (or just above it) to the top; null when target is absent. */
    static List<SupportFragment> above(FragmentManager fm, int containerId, Class<?> target, boolean includeTarget) {
        List<SupportFragment> s = stack(fm, containerId);
        for (int i = s.size() - 1; i >= 0; i--) {
            if (s.get(i).getClass() == target) return new ArrayList<>(s.subList(includeTarget ? i : i + 1, s.size()));
        }
        return null;
    }

    static void popTo(SupportFragment in, Class<?> target, boolean includeTarget) {
        if (!in.isAdded()) return;
        FragmentManager fm = in.getParentFragmentManager();
        if (!usable(fm)) return;
        List<SupportFragment> removed = above(fm, in.getId(), target, includeTarget);
        if (removed == null) {
            Log.w(TAG, "popTo(): no " + target.getName() + " in the stack");
            return;
        }
        if (!removed.isEmpty()) popAndStart(fm, in.getId(), removed, null);
    }

    /** startWithPop when target is null, else startWithPopTo (falls back to startWithPop if target is absent). */
    static void startWithPop(SupportFragment from, SupportFragment to, Class<?> target, boolean includeTarget) {
        if (!from.isAdded()) {
            Log.w(TAG, "startWithPop() from a detached fragment dropped: " + from);
            return;
        }
        FragmentManager fm = from.getParentFragmentManager();
        if (!usable(fm)) return;
        List<SupportFragment> removed = target == null ? null : above(fm, from.getId(), target, includeTarget);
        if (removed == null) {
            if (target != null) Log.w(TAG, "startWithPopTo(): no " + target.getName() + " in the stack, popping the caller only");
            removed = Collections.singletonList(from);
        }
        to.fxRequestCode = -1;
        popAndStart(fm, from.getId(), removed, to);
    }

    /**
     * Removes `removed` (stack order) from the container; then adds `add` on top, or else shows the
     * fragment that the lowest removed one was started from (the last remaining one if unknown).
     * Results of removed fragments started for result go to their starters.
     */
    private static void popAndStart(FragmentManager fm, int containerId, List<SupportFragment> removed, SupportFragment add) {
        List<SupportFragment> rest = stack(fm, containerId);
        rest.removeAll(removed);
        SupportFragment below = removed.isEmpty() ? null : removed.get(0).fxFrom;
        if (below == null || !rest.contains(below)) below = rest.isEmpty() ? null : rest.get(rest.size() - 1);
        FragmentTransaction ft = fm.beginTransaction();
        for (SupportFragment f : removed) ft.remove(f);
        if (add != null) {
            add.fxFrom = below;
            ft.add(containerId, add, add.getClass().getName());
            hideShown(ft, rest, null);
        } else if (below != null && below.isHidden()) {
            ft.show(below);
        }
        commit(fm, ft);
        for (int i = removed.size() - 1; i >= 0; i--) {
            SupportFragment f = removed.get(i);
            SupportFragment starter = f.fxFrom;
            int requestCode = f.fxRequestCode;
            f.fxRequestCode = -1;
            if (requestCode >= 0 && starter != null && starter.isAdded() && !starter.isRemoving()) {
                starter.onFragmentResult(requestCode, f.fxResultCode, f.fxResultData);
            }
        }
    }

    /** Deepest visible child first, then f itself; true when one of them consumed the back press. */
    static boolean dispatchBack(SupportFragment f) {
        if (f.isAdded()) {
            List<Fragment> children = f.getChildFragmentManager().getFragments();
            for (int i = children.size() - 1; i >= 0; i--) {
                Fragment c = children.get(i);
                if (c instanceof SupportFragment && ((SupportFragment) c).isSupportVisible()) {
                    if (dispatchBack((SupportFragment) c)) return true;
                    break;
                }
            }
        }
        return f.onBackPressedSupport();
    }
}
