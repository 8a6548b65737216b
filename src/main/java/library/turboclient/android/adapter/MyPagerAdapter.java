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
 * panel. Each adapter adds its own fragments and removes them when the pager lets them go, so a
 * new adapter never shows a fragment kept from the one before it. Only the current page's
 * fragment puts items in the options menu.
 */
public class MyPagerAdapter extends PagerAdapter {

    final FragmentManager fragmentManager;
    final Fragment[] pages;
    FragmentTransaction transaction;

    public MyPagerAdapter(Activity activity, Fragment remoteFragment) {
        fragmentManager = activity.getFragmentManager();
        pages = new Fragment[]{remoteFragment, new LocalFragment()};
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment page = pages[position];
        if (!page.isAdded()) {
            if (transaction == null) transaction = fragmentManager.beginTransaction();
            page.setMenuVisibility(false);
            transaction.add(container.getId(), page);
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) transaction = fragmentManager.beginTransaction();
        transaction.remove((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        for (Fragment page : pages) page.setMenuVisibility(page == object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
