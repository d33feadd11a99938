package app.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import b.b.h.a.b_2;
import b.b.h.a.f_2;
import b.b.h.a.k_2;
import b.b.h.a.s;
import b.b.h.j.l;

import java.util.List;

/**
 * Fragment pager adapter that gathers removals into one transaction and commits it in
 * finishUpdate.
 */
public class StillPagerAdapter extends l {

    public final k_2 fragmentManager;
    public s currentTransaction = null;
    public f_2 currentFragment = null;
    public List<f_2> fragments;
    public List<String> titles;

    public StillPagerAdapter(k_2 fragmentManager, List<f_2> fragments, List<String> titles) {
        this.fragmentManager = fragmentManager;
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public void b(ViewGroup container) {
        if (this.currentTransaction != null) {
            // commit the pending transaction right away, allowing state loss
            b_2 transaction = (b_2) this.currentTransaction;
            // A transaction already on the back stack cannot be committed here.
            if (transaction.i) {
                throw new IllegalStateException("This transaction is already being added to the back stack");
            }
            b.b.h.a.l manager = transaction.a_4;
            // The commit is skipped when there is no host or the manager is destroyed, but the
            // pending transaction is still dropped.
            if (manager.m != null && !manager.t) {
                manager.R(true);
                // The flags are reset in finally, so a failing operation leaves the manager
                // usable.
                if (transaction.a(manager.v, manager.w)) {
                    manager.c = true;
                    try {
                        manager.j0(manager.v, manager.w);
                    } finally {
                        manager.j();
                    }
                }
                manager.P();
                manager.h();
            }
            this.currentTransaction = null;
        }
    }

    @Override
    public void d(ViewGroup container) {
        // Fragments are found by container id, so the ViewPager needs a real id.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this
                    + " requires a view id");
        }
    }

    @Override
    public int c() {
        // Page count follows titles, so titles and fragments must be the same length.
        return titles.size();
    }

    public static String makeFragmentName(int viewId, long id) {
        // Tag format combines the view id and item id, e.g. 'android:switcher:12:3'.
        return "android:switcher:" + viewId + ":" + id;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        // One transaction gathers every op in an update pass and is committed later in b.
        if (this.currentTransaction == null) {
            this.currentTransaction = new b_2((b.b.h.a.l) fragmentManager);
        }
        ((b_2) this.currentTransaction).d(new b_2.a(6, (f_2) object));
    }

}
