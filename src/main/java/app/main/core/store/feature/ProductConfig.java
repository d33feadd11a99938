package app.main.core.store.feature;

import java.util.List;

/**
 * The store's texts and products from feature_product.json: keys into its localized strings,
 * colours as "#rrggbb".
 */
public class ProductConfig {
    public String title1;
    public String title1Color;
    public String title2;
    public String title2Color;
    public String cancelText;
    public String subsInfoText;
    public String subsUrl;
    public List<ProductEntry> products;

    /**
     * One product row: the keys of its description and of its button text.
     */
    public static class ProductEntry {
        public String productId;
        public String title;
        public String buttonText;
    }
}
