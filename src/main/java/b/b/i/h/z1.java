package b.b.i.h;

import android.view.View;

import b.b.i.g.i.a;

// Reports a click on the navigation view to the window callback as a "home" menu item.
public class z1 implements View.OnClickListener {
    public final a2 c;
    public final a b;

    public z1(a2 c) {
        this.c = c;
        // Built once so every click passes the same home item with id android.R.id.home.
        b = new a(
                c.a_4.getContext(),
                0,
                android.R.id.home,
                0, 0,
                c.i);
    }

    @Override
    public void onClick(View view) {
        // The item is only reported while m is set and a callback exists; otherwise the click is
        // ignored.
        if (c.l != null && c.m) {
            c.l.onMenuItemSelected(0, b);
        }
    }
}
