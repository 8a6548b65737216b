/*
 * Replacement for ActionBar-PullToRefresh's PullToRefreshAttacher, which no registry serves: only
 * the members the app calls. A downward pull on a registered list that is scrolled to its top
 * starts a refresh; a refresh runs until setRefreshComplete. No header is drawn.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import java.util.WeakHashMap;

public class PullToRefreshAttacher {

    static final float PULL_DISTANCE_DP = 80;
    static final WeakHashMap<Activity, PullToRefreshAttacher> ATTACHERS = new WeakHashMap<>();

    final float pullDistance;
    boolean refreshing;

    PullToRefreshAttacher(Activity activity) {
        pullDistance = PULL_DISTANCE_DP * activity.getResources().getDisplayMetrics().density;
    }

    /**
     * The activity's one attacher.
     */
    public static PullToRefreshAttacher get(Activity activity) {
        PullToRefreshAttacher attacher = ATTACHERS.get(activity);
        if (attacher == null) {
            attacher = new PullToRefreshAttacher(activity);
            ATTACHERS.put(activity, attacher);
        }
        return attacher;
    }

    public void addRefreshableView(final View view, final OnRefreshListener listener) {
        view.setOnTouchListener(new View.OnTouchListener() {
            float startY = Float.NaN;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        startY = isScrolledToTop(v) ? event.getY() : Float.NaN;
                        break;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:
                        if (!refreshing && event.getY() - startY >= pullDistance) {
                            startY = Float.NaN;
                            refreshing = true;
                            listener.onRefreshStarted(view);
                        }
                        break;
                    default:
                        startY = Float.NaN;
                }
                return false;
            }
        });
    }

    public void setRefreshComplete() {
        refreshing = false;
    }

    static boolean isScrolledToTop(View view) {
        if (!(view instanceof AbsListView)) return view.getScrollY() == 0;
        AbsListView list = (AbsListView) view;
        return list.getChildCount() == 0
                || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
    }

    public interface OnRefreshListener {
        void onRefreshStarted(View view);
    }
}
