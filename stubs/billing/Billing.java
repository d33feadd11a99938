package billing;

import java.util.HashSet;
import java.util.Set;

/**
 * Plain stand-in for the app store's billing service, which is not rebuilt: nothing can be bought
 * through it, so every product (and the VIP) stays unpaid unless a test marks it paid.
 */
public final class Billing {

    private static final Set<String> paid = new HashSet<>();

    /** Whether the product has been bought. */
    public static synchronized boolean isPurchased(String productId) {
        return paid.contains(productId);
    }

    /** Whether any product, and with it the VIP, has been bought. */
    public static synchronized boolean isVip() {
        return !paid.isEmpty();
    }

    /** Asks the store to buy the product; there is no store, so it stays unpaid: false. */
    public static boolean purchase(String productId) {
        return false;
    }

    /** For tests only: marks the product paid, or unpaid again. */
    public static synchronized void setPaidForTest(String productId, boolean isPaid) {
        if (isPaid) {
            paid.add(productId);
        } else {
            paid.remove(productId);
        }
    }
}
