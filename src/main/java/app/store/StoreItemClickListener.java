package app.store;

import android.view.View;

import billing.Billing;

import app.main.core.store.feature.ProductConfig;

import com.chad.library.adapter.base.BaseQuickAdapter;

/**
 * Row click handler: the tapped product is asked of the store.
 */
public class StoreItemClickListener implements BaseQuickAdapter.OnItemClickListener{

    public final StoreDialogFragment dialog;

    public StoreItemClickListener(StoreDialogFragment storeDialogFragment) {
        dialog = storeDialogFragment;
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        ProductConfig.ProductEntry item = (ProductConfig.ProductEntry) dialog.adapter.getItem(position);
        // The store is asked to buy it; its stand-in answers unpaid, so nothing unlocks.
        Billing.purchase(item.productId);

    }
}
