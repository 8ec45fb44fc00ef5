// Stand-in for the in-app billing helper and the store behind it (no real Play store here):
// the answer to an inventory query, SKU details and owned purchases by SKU.
package ru.bravevan.advancestickers.iab_utils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> _details = new HashMap<>();
    final Map<String, Purchase> _purchases = new HashMap<>();

    Inventory() {
    }

    public SkuDetails getSkuDetails(String sku) {
        return _details.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return _purchases.get(sku);
    }

    public boolean hasDetails(String sku) {
        return _details.containsKey(sku);
    }
}
