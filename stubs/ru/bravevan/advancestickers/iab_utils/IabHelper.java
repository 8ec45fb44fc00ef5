// Stand-in for the in-app billing helper and the store behind it (no real Play store here):
// every answer is posted to the main looper, and by default nothing is owned (unpaid).
package ru.bravevan.advancestickers.iab_utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    private static final String TAG = "IabHelper";

    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    private static final int RESPONSE_ITEM_NOT_OWNED = 8;

    // price the stand-in store lists for every SKU, written the way the store writes roubles
    private static final String PRICE = "149,00 \u20BD";

    // the stand-in store: whether purchases go through, and what is owned by SKU;
    // package-private so only code in this package (test helpers) can change them
    static boolean sPaid = false;
    static final Map<String, Purchase> sOwned = new HashMap<>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public boolean isSetup = false;

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private boolean _debugLog = false;
    private String _asyncOperation = null;
    private List<String> _lastSkus = new ArrayList<>();
    private boolean _purchasePending = false;
    private int _purchaseRequestCode = 0;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        _debugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreItemSkus,
                                    List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        final List<String> skus = new ArrayList<>();
        if (moreItemSkus != null) skus.addAll(moreItemSkus);
        if (moreSubsSkus != null) skus.addAll(moreSubsSkus);
        flagStartAsync("refresh inventory");
        _lastSkus = skus;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inv = new Inventory();
                if (querySkuDetails) {
                    for (String sku : skus) {
                        inv._details.put(sku, new SkuDetails(PRICE));
                    }
                }
                inv._purchases.putAll(sOwned);
                flagEndAsync();
                listener.onQueryInventoryFinished(
                        new IabResult(RESPONSE_OK, "Inventory refresh successful."), inv);
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        queryInventoryAsync(true, _lastSkus, null, listener);
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        _handler.post(new Runnable() {
            @Override
            public void run() {
                boolean owned = sOwned.remove(purchase.getSku()) != null;
                IabResult result = owned
                        ? new IabResult(RESPONSE_OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(RESPONSE_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
                flagEndAsync();
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * The activity and request screen are unused here: the outcome is posted straight to the
     * listener on the main looper, succeeding and recording ownership only when sPaid is set. The
     * billing helper this imitates starts the store's purchase screen and reports the outcome from
     * handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener,
                                   final String developerPayload)
            throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        _purchasePending = true;
        _purchaseRequestCode = requestCode;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                Purchase purchase = null;
                if (sPaid) {
                    purchase = new Purchase(sku, developerPayload);
                    sOwned.put(sku, purchase);
                    result = new IabResult(RESPONSE_OK, "Success");
                } else {
                    result = new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing unavailable");
                }
                _purchasePending = false;
                flagEndAsync();
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    /**
     * Only tells whether the code matches a purchase still pending and never calls the listener.
     * Once the posted purchase has run, it returns false for every code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return _purchasePending && requestCode == _purchaseRequestCode;
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (_asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + _asyncOperation + ") is in progress.");
        }
        _asyncOperation = operation;
        if (_debugLog) Log.d(TAG, "Starting async operation: " + operation);
    }

    private void flagEndAsync() {
        if (_debugLog) Log.d(TAG, "Ending async operation: " + _asyncOperation);
        _asyncOperation = null;
    }
}
