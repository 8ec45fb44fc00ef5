// Stand-in for the in-app billing helper and the store behind it (no real Play store here):
// the store's listing of one SKU, of which only the price is used.
package ru.bravevan.advancestickers.iab_utils;

public class SkuDetails {
    private final String _price;

    SkuDetails(String price) {
        _price = price;
    }

    public String getPrice() {
        return _price;
    }
}
