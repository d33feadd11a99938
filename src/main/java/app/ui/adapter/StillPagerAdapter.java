/*
 * PagerAdapter that shows a fixed list of fragments as ViewPager pages. Each update pass begins
 * with startUpdate and gathers the attach, add and detach operations for pages coming in and going
 * out into one FragmentTransaction. finishUpdate then commits it. Pages are tagged by container id
 * and position, so a detached fragment is found again and reattached instead of being added a
 * second time.
 */
package app.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;

import java.util.List;

public class StillPagerAdapter extends PagerAdapter {

    public final FragmentManager fragmentManager;
    public FragmentTransaction currentTransaction = null;
    public Fragment currentFragment = null;
    public List<Fragment> fragments;
    public List<String> titles;

    /**
     * The page count comes from titles, and page i uses fragments.get(i), so fragments must have
     * at least as many entries as titles.
     */
    public StillPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments, List<String> titles) {
        this.fragmentManager = fragmentManager;
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // There is nothing to commit when no page was added, attached or detached in this pass.
        if (this.currentTransaction != null) {
            // commit the pending transaction right away, allowing state loss
            this.currentTransaction.commitNowAllowingStateLoss();
            this.currentTransaction = null;
        }
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // The container id is part of every fragment tag and is the target of add, so a ViewPager
        // without an id is rejected here.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this
                    + " requires a view id");
        }
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    /**
     * The page's fragment is attached again when the manager still holds it under its tag, and
     * added otherwise.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (this.currentTransaction == null) {
            this.currentTransaction = fragmentManager.beginTransaction();
        }
        // Container id 7 at position 2 gives the tag android:switcher:7:2.
        String name = makeFragmentName(container.getId(), position);
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            this.currentTransaction.attach(fragment);
        } else {
            fragment = fragments.get(position);
            this.currentTransaction.add(container.getId(), fragment, name);
        }
        return fragment;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches a view when the fragment's root view is that same view.
        return ((Fragment) object).getView() == view;
    }

    public static String makeFragmentName(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // One transaction gathers every op in an update pass and is committed later in finishUpdate.
        if (this.currentTransaction == null) {
            this.currentTransaction = fragmentManager.beginTransaction();
        }
        // Detaching keeps the fragment in the manager under its tag, which is what lets
        // instantiateItem find it and attach it again.
        this.currentTransaction.detach((Fragment) object);
    }

}
