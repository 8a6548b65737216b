package library.turboclient.android.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import library.turboclient.fragments.LocalFragment;

/**
 * The phone's two pages, as platform fragments: page 0 the remote panel given, page 1 the local
 * panel. Pages are kept in the fragment manager under a tag per position. A new adapter shows
 * its own remote panel, never one kept from the adapter before it, and takes over the local
 * panel already there. Only the current page's fragment puts items in the options menu.
 */
public class MyPagerAdapter extends PagerAdapter {

    final FragmentManager fragmentManager;
    final Fragment[] pages;
    FragmentTransaction transaction;

    public MyPagerAdapter(Activity activity, Fragment remoteFragment) {
        fragmentManager = activity.getFragmentManager();
        pages = new Fragment[]{remoteFragment, null};
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // One transaction collects every add, attach and detach until finishUpdate commits them.
        if (transaction == null) transaction = fragmentManager.beginTransaction();
        String tag = "page:" + position;
        Fragment kept = fragmentManager.findFragmentByTag(tag);
        // Only page 1 can be null here. A kept local panel is reused; page 0 always keeps the
        // fragment given.
        if (pages[position] == null) pages[position] = kept != null ? kept : new LocalFragment();
        Fragment page = pages[position];
        // Off until setPrimaryItem picks the current page, so a page being built adds no menu
        // items.
        page.setMenuVisibility(false);
        if (page == kept) {
            transaction.attach(page);
        } else {
            // A remote panel kept from an earlier adapter is removed, so the tag names only one
            // fragment.
            if (kept != null) transaction.remove(kept);
            transaction.add(container.getId(), page, tag);
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) transaction = fragmentManager.beginTransaction();
        // Detach, not remove: the fragment stays in the manager under its tag for the next attach.
        transaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        for (Fragment page : pages) if (page != null) page.setMenuVisibility(page == object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            // Runs now so the pages' views exist before isViewFromObject compares them.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
