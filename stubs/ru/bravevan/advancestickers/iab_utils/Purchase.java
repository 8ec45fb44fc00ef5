// Stand-in for the in-app billing helper and the store behind it (no real Play store here):
// an item the stand-in store reports as owned.
package ru.bravevan.advancestickers.iab_utils;

public class Purchase {
    private final String _sku;
    private final String _developerPayload;

    Purchase(String sku, String developerPayload) {
        _sku = sku;
        _developerPayload = developerPayload;
    }

    public String getSku() {
        return _sku;
    }

    public String getDeveloperPayload() {
        return _developerPayload;
    }
}
