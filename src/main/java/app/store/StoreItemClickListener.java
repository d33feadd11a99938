package app.store;

import android.view.View;

import app.main.core.store.feature.ProductConfig;

import com.chad.library.adapter.base.BaseQuickAdapter;

/**
 * Row click handler; it looks up the tapped entry but does not use it.
 */
public class StoreItemClickListener implements BaseQuickAdapter.OnItemClickListener{

    public final StoreDialogFragment dialog;

    public StoreItemClickListener(StoreDialogFragment storeDialogFragment) {
        dialog = storeDialogFragment;
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        ProductConfig.ProductEntry item = (ProductConfig.ProductEntry) dialog.adapter.getItem(position);

    }
}
