package app.store;

import android.view.View;

import app.main.core.store.feature.ProductConfig;

import d.c.a.c.a.b_2;

/**
 * Row click handler; it looks up the tapped entry but does not use it.
 */
public class StoreItemClickListener implements b_2.b_3{

    public final StoreDialogFragment dialog;

    public StoreItemClickListener(StoreDialogFragment storeDialogFragment) {
        dialog = storeDialogFragment;
    }

    @Override
    public void a(b_2 adapter, View view, int position) {
        ProductConfig.ProductEntry item = (ProductConfig.ProductEntry) dialog.adapter.k(position);

    }
}
