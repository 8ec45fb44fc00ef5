/*
 * Shows one sticker pack at a time in a replaceable fragment, with a slide-in menu and a settings
 * panel, and sells each pack through in-app billing. onCreate builds the UI, picks the pack from
 * the launch extra (falling back to "cats"), and starts IabHelper setup asynchronously. Once setup
 * succeeds, it registers a purchases-updated receiver and queries the inventory. The inventory
 * listener caches the Inventory and sets or clears each pack's full-version flag in ImagesConfig,
 * depending on whether a purchase with a matching developer payload exists. Purchases go through
 * buyFullVer and the purchase listener. The _isRequestingInventory flag and the cached
 * _iabInventory are shared by all these paths, and the cache is dropped in onStop so that onResume
 * queries again.
 */
package ru.bravevan.advancestickers.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.commonsware.cwac.provider.StreamProvider;

import java.util.ArrayList;
import java.util.List;

import ru.bravevan.advancestickers.R;
import ru.bravevan.advancestickers.iab_utils.IabBroadcastReceiver;
import ru.bravevan.advancestickers.iab_utils.IabHelper;
import ru.bravevan.advancestickers.iab_utils.IabResult;
import ru.bravevan.advancestickers.iab_utils.Inventory;
import ru.bravevan.advancestickers.iab_utils.Purchase;
import ru.bravevan.advancestickers.iab_utils.SkuDetails;
import ru.bravevan.advancestickers.model.ImagesConfig;
import ru.bravevan.advancestickers.utils.AnalyticsHelper;

/**
 * Acts as the callback target of the pack, menu and settings fragments, and routes their events to
 * pack switching, sharing, purchasing and purchase restoring.
 */
public class PackDisplayActivity extends AddStickerPackActivity
        implements PackDisplayFragment.InteractionListener,
        MenuFragment.InteractionListener,
        SettingsFragment.InteractionListener
{
    // Debug tag, for logging
    private static final String TAG = "StickersMain";

    /**
     * Intent extra key carrying the pack id; written by getLaunchIntent and read in onCreate.
     */
    private static final String EXTRA_PACK_NAME = "extra_pack_name";

    /**
     * Provider authority used both for PROVIDER and for the StreamProvider prefix in getUri, so
     * both parts of a share URI name the same provider.
     */
    private static final String AUTHORITY = "ru.bravevan.advancestickers.provider";

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    /**
     * Base URI for share links; getUri appends the StreamProvider prefix, "assets", a directory
     * and a file name.
     */
    private static final Uri PROVIDER = Uri.parse("content://" + AUTHORITY);

    // The helper object
    private IabHelper _iabHelper;

    private boolean _isCancelTouch = false;

    /**
     * Container of the menu fragment; toggleMenu makes it visible before showing the menu, and
     * onMenuClosed hides it again.
     */
    private View _menuHolder = null;
    private MenuFragment _menuFragment = new MenuFragment();
    private SettingsFragment _settingsFragment = new SettingsFragment();

    /**
     * Fragment currently showing _currentPackId, or null before the first updatePackFragment; it
     * is used to skip needless replaces and to refresh the grid after billing changes.
     */
    private PackDisplayFragment _currentPackFragment = null;

    /**
     * True while a queryInventoryAsync started by tryRequestPurchasePrices is pending. It is
     * cleared by the inventory listener, by the async-in-progress exception and in onStop, and it
     * keeps queries from overlapping.
     */
    private boolean _isRequestingInventory = false;
    /**
     * Id of the pack on screen; set from the launch extra, the menu, or next/previous navigation.
     */
    private String _currentPackId = "";

    // cached inventory, dropped in onStop
    private Inventory _iabInventory = null;

    /**
     * Builds the intent that opens this screen at a given pack; a null packName ends up as "cats"
     * in onCreate.
     */
    public static Intent getLaunchIntent(Context context, String packName) {
        Intent intent = new Intent(context, PackDisplayActivity.class);
        intent.putExtra(EXTRA_PACK_NAME, packName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pack_viewer);

        ImagesConfig.setupLocked(this);

        ImageButton btnMenu = findViewById(R.id.pack_viewer_btn_menu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
            }
        });

        _menuHolder = findViewById(R.id.pack_viewer_menu_holder);

        // Both fragments are added once and kept for the activity's life; settings are shown or
        // hidden only by the visibility of their container.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.pack_viewer_menu_holder, _menuFragment, "menu_fragment")
                .add(R.id.pack_viewer_settings, _settingsFragment, "settigns_fragment")
                .commit();

        String pack = getIntent().getStringExtra(EXTRA_PACK_NAME);

        // A missing extra falls back to the "cats" pack.
        _currentPackId = ( pack != null ) ? pack : "cats";

        // Title and fragment both read _currentPackId, so they must follow its assignment; true
        // makes the first fragment slide in from the left.
        updateTitle();

        updatePackFragment(true);

        String base64EncodedPublicKey = computePublicKey();

        // Create the helper, passing it our context and the public key to verify signatures with
        _iabHelper = new IabHelper(this, base64EncodedPublicKey);

        _iabHelper.enableDebugLogging(false);

        // Cleared before setup so that tryRequestPurchasePrices, buyFullVer and testResetPurchases
        // refuse to use billing until the setup listener sets it to true.
        _iabHelper.isSetup = false;
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        _iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (_iabHelper == null) return;

                _iabHelper.isSetup = true;

                // The receiver is registered only after a successful setup; onDestroy tolerates
                // the unregister failing when this line never ran.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(_iabBroadcastReceiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                tryRequestPurchasePrices();
            }
        });
    }

    /**
     * Showing makes the holder visible and relays it out before showMenu, so the menu appears in a
     * measured container; hiding is left to the fragment, which reports back through onMenuClosed.
     */
    private void toggleMenu() {
        if (_menuFragment.isMenuShown()) {
            _menuFragment.hideMenu();
        } else {
            _menuFragment.prepareShow();
            _menuHolder.setVisibility(View.VISIBLE);
            _menuHolder.requestLayout();
            _menuFragment.showMenu();
        }
    }

    private void showSettings() {
        findViewById(R.id.pack_viewer_settings).setVisibility(View.VISIBLE);
    }

    private void hideSettings() {
        findViewById(R.id.pack_viewer_settings).setVisibility(View.GONE);
    }

    /**
     * Back first closes an open menu. It then closes the settings panel only while a purchase
     * restore is running, and otherwise falls through to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (_menuFragment.isMenuShown()) {
            _menuFragment.hideMenu();
        } else if (isRestoringPurchasesFromSettings()) {
            if (null != _settingsFragment)
                _settingsFragment.onNeedToHideWaiter();
            hideSettings();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Hook from AddStickerPackActivity: refreshes the current fragment's send button and records
     * the added pack for analytics; does nothing if no fragment exists yet.
     */
    @Override
    protected void onPackAdded() {
        if (null != _currentPackFragment) {
            _currentPackFragment.updateSendButton();
            AnalyticsHelper.registerPackAddedToWhatsApp(this, _currentPackFragment.getPackId());
        }
    }

    /**
     * Replaces the fragment only when none exists or its pack id differs from _currentPackId, so
     * selecting the same pack again changes nothing. isLeft picks the animations: true enters from
     * the left and exits to the right, false does the reverse.
     */
    private void updatePackFragment(boolean isLeft) {

        if (_currentPackFragment == null || ! _currentPackFragment.getPackId().contentEquals(_currentPackId) ) {
            // pack just changed

            final PackDisplayFragment pdf = new PackDisplayFragment();

            Bundle args = new Bundle();
            // The new fragment receives its pack id in its arguments under the "pack_id" key.
            args.putString("pack_id", _currentPackId);
            pdf.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(isLeft ? R.anim.in_from_left : R.anim.in_from_right,
                            isLeft ? R.anim.out_to_right : R.anim.out_to_left)
                    .replace(R.id.pack_viewer_pack_holder, pdf).commit();

            // Assigned right after commit, which runs later, so that the next call already
            // compares against the new pack.
            _currentPackFragment = pdf;
        }
    }

    private void updateTitle() {
        TextView tvTitle = findViewById(R.id.pack_viewer_title);
        tvTitle.setText(ImagesConfig.getNameForPack(this, _currentPackId));
    }

    /**
     * Sets the new pack, then refreshes the title and fragment in that order, sliding in the
     * direction given by isLeft.
     */
    private void relaunch(final String nextPackId, boolean isLeft) {
        _currentPackId = nextPackId;

        updateTitle();
        updatePackFragment(isLeft);
    }

    /**
     * Consumes each owned purchase in the cached inventory so that its SKU becomes buyable again.
     * It requires finished setup and a cached inventory that is not being refreshed. SKUs without
     * details are skipped silently; SKUs with details but no purchase produce a message.
     */
    private void testResetPurchases() {
        if (_iabHelper == null || !_iabHelper.isSetup)
            return;

        if (_iabInventory == null || _isRequestingInventory)
            return;

        List<String> skus = getAllSkus();

        for (String sku : skus) {
            SkuDetails details = _iabInventory.getSkuDetails(sku);

            if (details != null) {
                Purchase coinsPurchase = _iabInventory.getPurchase(sku);

                // Final copy so the anonymous listener can use the SKU of this iteration.
                final String skuFinal = sku;

                if (coinsPurchase != null) {
                    try {
                        _iabHelper.consumeAsync(coinsPurchase, new IabHelper.OnConsumeFinishedListener() {
                            @Override
                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                // The consume callback is not assumed to run on the UI thread, so
                                // the dialog and grid refresh are posted there; the grid is
                                // repopulated only when the reset SKU belongs to the pack on
                                // screen.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        complain("Покупка сброшена : " + skuFinal);
                                        ImagesConfig.resetFullVersion(PackDisplayActivity.this, skuFinal);
                                        if (null != _currentPackId && skuFinal.contentEquals(ImagesConfig.getSkuForPack(_currentPackId))) {
                                            populateGrid();
                                        }
                                    }
                                });
                            }
                        });
                    } catch (IabHelper.IabAsyncInProgressException iape) {
                        // The loop continues with the next SKU after this message.
                        complain("Error consuming purchase. Another async operation in progress. Try again later");
                    }
                } else {
                    complain("no purchase for sku " + sku);
                }
            }
        } //all skus
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, but returns at once while a cached inventory exists, so a real
        // query happens only after onStop or first setup.
        tryRequestPurchasePrices();
        _menuFragment.prepareShow();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing both lets the next onResume start a fresh query even if one was pending when
        // the activity stopped.
        _isRequestingInventory = false;
        _iabInventory = null;
    }

    @Override
    protected void onDestroy() {
        if (_iabBroadcastReceiver != null) {
            try {
                unregisterReceiver(_iabBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                // not registered: billing setup never finished
            }
        }
        super.onDestroy();
    }

    /**
     * Guards are checked in order: billing ready, cache present, query pending. The cache is
     * bypassed only during a restore started from settings, so a restore always gets fresh data.
     */
    private void tryRequestPurchasePrices() {

        if (_iabHelper == null || !_iabHelper.isSetup)
            return;

        if (_iabInventory != null && !isRestoringPurchasesFromSettings()) {
            //cached
            return;
        }

        if (_isRequestingInventory) {
            return;
        }

        try {
            _isRequestingInventory = true;
            // true asks for item details, which carry the prices, for every pack SKU; the result
            // arrives in _iabInventoryListener.
            _iabHelper.queryInventoryAsync(true, getAllSkus(), null, _iabInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.d(TAG, "Problem getting in-app inventory: " + e.getLocalizedMessage());
            e.printStackTrace();
            _isRequestingInventory = false;

            // During a restore no listener will follow this failure, so the user gets a message
            // and the settings waiter is hidden here.
            if (isRestoringPurchasesFromSettings()) {
                complain(getResources().getString(R.string.restore_purchases_already_requested));
                _settingsFragment.onNeedToHideWaiter();
            }
        }
    }

    private boolean isRestoringPurchasesFromSettings() {
        return (_settingsFragment != null && _settingsFragment.isRestoringPurchases());
    }

    /**
     * One SKU per pack, in the order of ImagesConfig.PACKS; duplicate SKUs are kept.
     */
    private List<String> getAllSkus() {
        ArrayList<String> result = new ArrayList<String>();
        for (String id : ImagesConfig.PACKS) {
            result.add(ImagesConfig.getSkuForPack(id));
        }
        return result;
    }

    /**
     * Key given to IabHelper in onCreate for verifying purchase signatures.
     */
    private String computePublicKey() {
        return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    }

    private void performSendToWhatsapp() {
        // Sends the current pack with its display name through the base class's add-pack flow;
        // onPackAdded follows once the pack is added.
        addStickerPackToWhatsApp(_currentPackId, ImagesConfig.getNameForPack(this, _currentPackId));
    }

    private void populateGrid() {
        if (_currentPackFragment != null) {
            _currentPackFragment.populateGrid();
        }
    }

    private void switchToShare(String stickerId) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        Uri uri = getUri(stickerId.replace(".webp", ".png"), _currentPackId + "/png512");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String chooserTitle = getResources().getString(R.string.pack_share_chooser_title);
        startActivity(Intent.createChooser(shareIntent, chooserTitle));
    }

    /**
     * Builds the purchase dialog from the cached inventory. With a known price it offers Purchase
     * and Later buttons; otherwise it shows the "price unknown" text and only an OK button. The
     * message format receives the pack's substitute name first and the price second.
     */
    private void switchToPurchase() {

        String stickiesSubst = ImagesConfig.getSubstituteNameForPack(this, _currentPackId);

        String stickersPrice = getResources().getString(R.string.pack_purchase_price_unknown);

        boolean gotPrice = false;

        String currentSku = ImagesConfig.getSkuForPack(_currentPackId);

        if (_iabInventory != null && _iabInventory.hasDetails(currentSku)) {

            SkuDetails dets = _iabInventory.getSkuDetails(currentSku);

            gotPrice = (dets.getPrice() != null);

            String roubles = getResources().getString(R.string.pack_purchase_roubles);

            if (gotPrice) {
                stickersPrice = dets.getPrice().replace("\u20BD", roubles);
            }
        }

        String messageFormat = getResources().getString(R.string.pack_purchase_message_format);

        String message = String.format(messageFormat, stickiesSubst, stickersPrice);
        String strPurchase = getResources().getString(R.string.pack_purchase_btn_purchase);
        String strLater = getResources().getString(R.string.pack_purchase_btn_later);

        AlertDialog.Builder bldr = new AlertDialog.Builder(this).setMessage(message);

        if (gotPrice) {
            bldr.setPositiveButton(strPurchase, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Reads _currentPackId when the button is clicked, not when the dialog was
                    // built.
                    buyFullVer(_currentPackId);
                }
            });
            bldr.setNegativeButton(strLater, null);
        } else {
            bldr.setNeutralButton("OK", null);
        }
        bldr.create().show();
    }

    private Uri getUri(String resourceName, String resourceDir) {
        return PROVIDER
                .buildUpon()
                .appendPath(StreamProvider.getUriPrefix(AUTHORITY))
                .appendPath("assets")
                .appendPath(resourceDir)
                .appendPath(resourceName)
                .build();
    }

    // The developer payload of the purchase must match the one sent when initiating the purchase.
    boolean verifyDeveloperPayload(Purchase p) {
        // A purchase counts only if its payload equals generatePayload(), the same value
        // buyFullVer sends; a null payload fails. Both the purchase listener and every inventory
        // query apply this check, so a purchase with a different payload is treated as not owned.
        String payload = p.getDeveloperPayload();

        return (payload != null && payload.contentEquals(generatePayload()));
    }

    // functions for developer payload generation and validation, they must be the same
    private String generatePayload() {
        // Android's Base64.DEFAULT output ends with a newline; since both sending and checking go
        // through this method, the comparison still matches.
        byte[] bytes = "h6678p032".getBytes();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
    // end of functions

    // Called when a consumption finishes
    IabHelper.OnConsumeFinishedListener _iabConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // if we were disposed of in the meantime, quit.
            if (_iabHelper == null) return;

            if (result.isSuccess()) {
            }
            updateUi();
            showWaiter(false);
        }
    };

    /**
     * The helper gets the first look so the RC_REQUEST purchase result reaches
     * _iabPurchaseFinishedListener; results it does not handle, or any result after disposal, go
     * to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (_iabHelper == null || !_iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Logs the message and posts the alert to the UI thread, so billing callbacks on any thread
     * can call it.
     */
    private void complain(final String message) {
        Log.d(TAG, message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alert(message);
            }
        });

    }

    /**
     * Shows the waiter before launching the flow. Each exception path hides it again here;
     * otherwise the purchase listener hides it when the flow ends.
     */
    private void buyFullVer(String packId) {

        String messagePurchaseFailed = getResources().getString(R.string.pack_purchase_failed);

        if (_iabHelper == null || !_iabHelper.isSetup) {
            alert(messagePurchaseFailed);
            return;
        }

        showWaiter(true);

        String payload = generatePayload();
        String sku = ImagesConfig.getSkuForPack(packId);

        try {
            _iabHelper.launchPurchaseFlow(this, sku, RC_REQUEST, _iabPurchaseFinishedListener, payload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain(messagePurchaseFailed);
            showWaiter(false);
        } catch (IllegalStateException ies) {
            complain(messagePurchaseFailed);
            showWaiter(false);
        }
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener _iabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A failure hides the waiter, and any failure except response -1005 also shows a message.
        // A successful result whose payload fails validation is reported and abandoned. A valid
        // one marks the SKU as full version, records analytics, and then refreshes the grid and
        // confirms on the UI thread.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (_iabHelper == null) return;

            String messagePurchaseFailed = getResources().getString(R.string.pack_purchase_failed_prompt);
            String messagePurchaseValidationFailed = getResources().getString(R.string.pack_purchase_validation_failed);
            String messagePurchaseSucceeded = getResources().getString(R.string.pack_purchase_succeeded);

            if (result.isFailure()) {
                if (result.getResponse() != -1005) {
                    complain(messagePurchaseFailed + result);
                }
                showWaiter(false);
                return;
            }

            if (!verifyDeveloperPayload(purchase)) {
                complain(messagePurchaseValidationFailed);
                showWaiter(false);
                return;
            }

            String purchasedSku = purchase.getSku();

            Log.d(TAG, "Purchase successful for " + purchasedSku);

            // Uses the SKU returned in the purchase, not the current pack's SKU.
            ImagesConfig.setFullVersion(PackDisplayActivity.this, purchasedSku);

            AnalyticsHelper.registerPackPurchased(PackDisplayActivity.this, purchasedSku);

            PackDisplayActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    populateGrid();
                    alert(messagePurchaseSucceeded);
                }
            });
            showWaiter(false);
        }
    };

    /**
     * Posted to the UI thread so any caller can use it. While the waiter is visible the grid is
     * made unclickable, and each view that findViewById cannot find is skipped.
     */
    public void showWaiter(final boolean doShow) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View waiter = findViewById(R.id.store_waiter);
                if (null != waiter) {
                    if (doShow) {
                        waiter.setVisibility(View.VISIBLE);
                    } else {
                        waiter.setVisibility(View.GONE);
                    }
                }
                View grid = findViewById(R.id.pack_display_grid);
                if (null != grid) {
                    grid.setClickable(!doShow);
                }
            }
        });
    }

    private void updateUi() {
    }

    /**
     * Builds and shows a dialog directly, so it must run on the UI thread; complain wraps it for
     * other threads.
     */
    private void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    /**
     * On a purchases-updated broadcast, queries the inventory again with the default arguments.
     * Unlike tryRequestPurchasePrices, this neither sets _isRequestingInventory nor asks for item
     * details; the result still goes to _iabInventoryListener and replaces the cache.
     */
    private IabBroadcastReceiver _iabBroadcastReceiver = new IabBroadcastReceiver(new IabBroadcastReceiver.IabBroadcastListener() {
        @Override
        public void receivedBroadcast() {
            // Received a broadcast notification that the inventory of items has changed
            try {
                _iabHelper.queryInventoryAsync(_iabInventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                String messageInventory = getResources().getString(R.string.pack_purchase_inventory_failed);
                complain(messageInventory);
            }
        }
    });

    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener _iabInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            // Cleared first so that even an early return below leaves room for a new query.
            _isRequestingInventory = false;

            // Have we been disposed of in the meantime? If so, quit.
            if (_iabHelper == null) return;

            showWaiter(false);

            // Is it a failure?
            if (result.isFailure() || inv == null) {

                // On failure the previous cache, if any, is kept.
                Log.d(TAG, "Failed to query inventory: " + result);

                if (isRestoringPurchasesFromSettings()) {
                    notifyRestorePurchasesFailed();
                }

                return;
            }

            // Cached until onStop; switchToPurchase and testResetPurchases read prices and
            // purchases from here.
            _iabInventory = inv;

            List<String> skus = getAllSkus();
            // Set only for the SKU of the pack on screen. In the purchased branch it becomes true
            // only when that pack was not yet full version before setFullVersion, e.g. a first
            // restore of a bought pack, which then triggers a grid refresh.
            boolean needToUpdateCurrentPack = false;
            for (String sku : skus) {
                SkuDetails details = inv.getSkuDetails(sku);
                if (null != details) {
                    Log.d(TAG, "got price " + details.getPrice() + " for sku " + sku);
                    Purchase coinsPurchase = inv.getPurchase(sku);
                    // A purchase with a failing payload falls to the else branch and clears the
                    // flag, just like a missing purchase.
                    if (coinsPurchase != null && verifyDeveloperPayload(coinsPurchase)) {
                        //mark as purchased
                        Log.d(TAG, "got a purchase for sku " + sku);
                        if (null != _currentPackId && sku.contentEquals(ImagesConfig.getSkuForPack(_currentPackId))) {
                            needToUpdateCurrentPack = !ImagesConfig.isFullVersion(PackDisplayActivity.this, _currentPackId);
                        }
                        ImagesConfig.setFullVersion(PackDisplayActivity.this, sku);

                    } else {
                        //mark as not purchased
                        Log.d(TAG, "got no purchase for sku " + sku);
                        ImagesConfig.resetFullVersion(PackDisplayActivity.this, sku);
                        if (null != _currentPackId && sku.contentEquals(ImagesConfig.getSkuForPack(_currentPackId))) {
                            needToUpdateCurrentPack = ImagesConfig.isFullVersion(PackDisplayActivity.this, _currentPackId);
                        }
                    }
                } else {
                    // A SKU without details keeps its current flag.
                    Log.w(TAG, "no details for sku " + sku);
                }
            }

            if (needToUpdateCurrentPack) {
                PackDisplayActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        populateGrid();
                    }
                });
            }

            Log.d(TAG, "restoring purchases done");

            // A restore from settings is confirmed to the user and the settings waiter is hidden.
            if (isRestoringPurchasesFromSettings()) {
                Log.d(TAG, "restoring purchases done - will notify settings fragment");
                notifyRestorePurchasesSucceeded();
            }
        }
    };

    /**
     * Reports a failed restore with the already-requested message and hides the settings waiter.
     */
    private void notifyRestorePurchasesFailed() {
        complain(getResources().getString(R.string.restore_purchases_already_requested));

        if (null != _settingsFragment)
            _settingsFragment.onNeedToHideWaiter();
    }

    private void notifyRestorePurchasesSucceeded () {

        complain(getResources().getString(R.string.restore_purchases_done));

        if (null != _settingsFragment)
            _settingsFragment.onNeedToHideWaiter();
    }

    @Override
    public void onResetPurchasesPressed() {
        // Consumes all owned purchases through testResetPurchases.
        testResetPurchases();
    }

    @Override
    public void onSendToWhatsappPressed() {
        performSendToWhatsapp();
    }

    /**
     * Next and previous are posted to the UI thread; next slides in from the left (true), previous
     * from the right (false), using ImagesConfig's pack order.
     */
    @Override
    public void onShowNextPack() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                relaunch(ImagesConfig.nextPackId(_currentPackId), true);
            }
        });
    }

    @Override
    public void onShowPrevPack() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                relaunch(ImagesConfig.prevPackId(_currentPackId), false);
            }
        });
    }

    @Override
    public void onSwitchToPurchase(String packId) {
        switchToPurchase();
    }

    @Override
    public void onSwitchToShare(String stickerId) {
        switchToShare(stickerId);
    }

    @Override
    public void onMenuClosed() {
        _menuHolder.setVisibility(View.GONE);
    }

    /**
     * Called while the menu is open, so the toggleMenu at the end hides it after the pack changes.
     */
    @Override
    public void onMenuWantsToSwitchToPack(String pack) {
        _currentPackId = pack;
        updateTitle();
        updatePackFragment(true);
        toggleMenu();
    }

    /**
     * Closes the open menu and reveals the settings container on the UI thread.
     */
    @Override
    public void onMenuWantsToSwitchToSettings() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toggleMenu();
                showSettings();
            }
        });
    }

    @Override
    public void onSettingsWantsToClose() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideSettings();
            }
        });
    }

    /**
     * Refuses when billing is not ready or a query is pending. Otherwise it relies on
     * _settingsFragment already reporting isRestoringPurchases() as true, so that
     * tryRequestPurchasePrices bypasses the cache and the listener confirms the restore.
     */
    @Override
    public void onSettingsWantsToRestorePurchases() {

        if (_iabHelper == null || !_iabHelper.isSetup || _isRequestingInventory) {

            notifyRestorePurchasesFailed();

            return;
        }

        tryRequestPurchasePrices();
    }
}
