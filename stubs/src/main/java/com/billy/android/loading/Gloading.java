/*
 * Stand-in for Gloading (com.billy.android.loading) written for this project: a loading / empty /
 * failed status layer over a view.
 *
 * API (what an Adapter such as com.dramerix.utils.gloading.GlobalAdapter codes against):
 *   Gloading.debug(boolean), Gloading.initDefault(Adapter), Gloading.getDefault(): Gloading,
 *   gloading.wrap(View): Holder.
 *   interface Gloading.Adapter { View getView(Holder holder, View convertView, int status); }
 *     status is one of STATUS_LOADING, STATUS_LOAD_FAILED, STATUS_EMPTY_DATA (and STATUS_LOAD_SUCCESS,
 *     see below). convertView is the view this adapter returned for the same status last time (null
 *     the first time): return it again to reuse it, or a new view. Returning null shows no status view.
 *     A retry button in a failed/empty view should call holder.getRetryTask().run() (null-check it).
 *   Holder: withRetry(Runnable): Holder, withData(Object): Holder, getData(), getRetryTask(),
 *     getContext(), getWrapper() (the FrameLayout), getWrappedView(), getCurStatus(),
 *     showLoading(), showLoadSuccess(), showLoadFailed(), showEmpty(), showLoadingStatus(int).
 * Behaviour: wrap(view) puts a FrameLayout in the view's place in its parent (same index and layout
 * params) and moves the view into it. A status other than LOAD_SUCCESS asks the adapter for its view,
 * adds it over the wrapped view (MATCH_PARENT), shows it and hides (INVISIBLE) the wrapped view and
 * the other status views. STATUS_LOAD_SUCCESS shows the wrapped view and hides every status view; the
 * adapter is asked for it too, and a non-null view it returns is shown on top as with other statuses.
 */
package com.billy.android.loading;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Gloading {
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_LOAD_SUCCESS = 2;
    public static final int STATUS_LOAD_FAILED = 3;
    public static final int STATUS_EMPTY_DATA = 4;

    private static volatile Gloading defaultInstance;
    private static boolean debug;

    private final Adapter adapter;

    public interface Adapter {
        View getView(Holder holder, View convertView, int status);
    }

    private Gloading(Adapter adapter) {
        this.adapter = adapter;
    }

    public static void debug(boolean debug) {
        Gloading.debug = debug;
    }

    public static Gloading from(Adapter adapter) {
        return new Gloading(adapter);
    }

    public static void initDefault(Adapter adapter) {
        defaultInstance = new Gloading(adapter);
    }

    public static Gloading getDefault() {
        if (defaultInstance == null) {
            synchronized (Gloading.class) {
                if (defaultInstance == null) {
                    defaultInstance = new Gloading(null);
                }
            }
        }
        return defaultInstance;
    }

    public Holder wrap(View view) {
        FrameLayout wrapper = new FrameLayout(view.getContext());
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            int index = parent.indexOfChild(view);
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            parent.removeViewAt(index);
            if (lp != null) {
                parent.addView(wrapper, index, lp);
            } else {
                parent.addView(wrapper, index);
            }
        }
        wrapper.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new Holder(adapter, view.getContext(), wrapper, view);
    }

    public static class Holder {
        private final Adapter adapter;
        private final Context context;
        private final FrameLayout wrapper;
        private final View wrappedView;
        private final SparseArray<View> statusViews = new SparseArray<>();
        private Runnable retryTask;
        private Object data;
        private int curStatus;

        Holder(Adapter adapter, Context context, FrameLayout wrapper, View wrappedView) {
            this.adapter = adapter;
            this.context = context;
            this.wrapper = wrapper;
            this.wrappedView = wrappedView;
        }

        public Holder withRetry(Runnable task) {
            retryTask = task;
            return this;
        }

        public Holder withData(Object data) {
            this.data = data;
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> T getData() {
            return (T) data;
        }

        public Runnable getRetryTask() {
            return retryTask;
        }

        public Context getContext() {
            return context;
        }

        public FrameLayout getWrapper() {
            return wrapper;
        }

        public View getWrappedView() {
            return wrappedView;
        }

        public int getCurStatus() {
            return curStatus;
        }

        public void showLoading() {
            showLoadingStatus(STATUS_LOADING);
        }

        public void showLoadSuccess() {
            showLoadingStatus(STATUS_LOAD_SUCCESS);
        }

        public void showLoadFailed() {
            showLoadingStatus(STATUS_LOAD_FAILED);
        }

        public void showEmpty() {
            showLoadingStatus(STATUS_EMPTY_DATA);
        }

        public void showLoadingStatus(int status) {
            if (debug) {
                Log.d("Gloading", "status " + curStatus + " -> " + status + " on " + wrappedView);
            }
            curStatus = status;
            View old = statusViews.get(status);
            View view = adapter == null ? null : adapter.getView(this, old, status);
            if (old != null && old != view) {
                wrapper.removeView(old);
                statusViews.remove(status);
            }
            if (view != null) {
                statusViews.put(status, view);
                if (view.getParent() != wrapper) {
                    if (view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    wrapper.addView(view, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                view.bringToFront();
            }
            for (int i = 0; i < statusViews.size(); i++) {
                View v = statusViews.valueAt(i);
                v.setVisibility(v == view ? View.VISIBLE : View.GONE);
            }
            boolean contentShown = status == STATUS_LOAD_SUCCESS;
            wrappedView.setVisibility(contentShown ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
