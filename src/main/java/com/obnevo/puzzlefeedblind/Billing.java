/*
 * Wraps the Play Billing client for one activity. The constructor builds the client and connects;
 * once connected, product details are loaded into mSkuDetails and the owned purchases are queried.
 * Purchases reach handlePurchases from three places: the two owned-purchase queries and
 * onPurchasesUpdated after a purchase flow. A subscription sets the shared subscription flag and
 * time in Game and is acknowledged, while a hint pack is consumed and its hints are credited only
 * once consumption succeeds. purchase can start a flow only for a product whose details have
 * already arrived, so it depends on setup having finished.
 */
package com.obnevo.puzzlefeedblind;

import android.app.Activity;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.obnevo.puzzlefeedblind.activity.PuzzleFeedActivity;
import com.obnevo.puzzlefeedblind.model.MagazineInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Play Billing: the subscription and the hint packs ("hints_<count>"). Only what the billing
 * library reports as bought counts; where no store answers, nothing is offered or bought.
 */
public class Billing implements PurchasesUpdatedListener {
    public static final String SKU_SUBSCRIBE = "purchase_subscribe_500";
    private static final List<String> HINTS_SKUS = Arrays.asList("hints_10", "hints_30", "hints_50");

    /**
     * Static, so it is shared by every Billing instance; isAllPurchased ORs it with the
     * subscription flag.
     */
    private static boolean mPlayFree;

    /**
     * In-app purchases the store still holds (old shop).
     */
    public int purchases_count;

    private final Activity mActivity;
    private final BillingClient mBillingClient;
    /**
     * Filled asynchronously by querySkuDetails and empty until the store answers, so lookups
     * before then return null; findSkuDetails returns the first entry with a matching id.
     */
    private final ArrayList<SkuDetails> mSkuDetails = new ArrayList<>();

    public Billing(Activity activity) {
        mActivity = activity;
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        setup();
    }

    /**
     * Connects to the store; once connected, asks for the offers and the purchases.
     */
    public void setup() {
        // Skips a second connection while connected; onBillingServiceDisconnected does nothing, so
        // reconnecting takes another call to setup.
        if (mBillingClient.isReady()) return;
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                Log.v(Game.TAG, "Billing setup: " + result.getResponseCode() + " " + result.getDebugMessage());
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                // The two detail queries and the purchase query run concurrently, and their
                // callbacks can arrive in any order.
                querySkuDetails(BillingClient.SkuType.INAPP, HINTS_SKUS);
                querySkuDetails(BillingClient.SkuType.SUBS, Collections.singletonList(SKU_SUBSCRIBE));
                queryPurchases();
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void querySkuDetails(String type, List<String> skus) {
        mBillingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build(),
                (result, list) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) addSkuDetails(list);
                });
    }

    /**
     * The offers the store answered with. Package-visible so that a test can hand in offers.
     */
    void addSkuDetails(List<SkuDetails> list) {
        // A null list from the store adds nothing.
        if (list != null) mSkuDetails.addAll(list);
    }

    public ArrayList<SkuDetails> getmSkuDetails() {
        return mSkuDetails;
    }

    private SkuDetails findSkuDetails(String sku) {
        for (SkuDetails d : mSkuDetails) {
            if (d.getSku().equals(sku)) return d;
        }
        return null;
    }

    public String getSubscibePrice() {
        SkuDetails d = findSkuDetails(SKU_SUBSCRIBE);
        // Empty when the subscription's details have not arrived or the store gave none.
        return d == null ? "" : d.getPrice();
    }

    public void subscribe(String sku) {
        purchase(sku);
    }

    /**
     * Starts the store's purchase flow for an offered product; the result comes to
     * onPurchasesUpdated.
     */
    public void purchase(String sku) {
        SkuDetails d = findSkuDetails(sku);
        // A product without details yields a null result, which is handled like a failed launch:
        // it is logged and the toast is shown.
        BillingResult result = d == null ? null
                : mBillingClient.launchBillingFlow(mActivity, BillingFlowParams.newBuilder().setSkuDetails(d).build());
        if (result == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.v(Game.TAG, "No purchase flow for " + sku + (result == null ? "" : ": " + result.getResponseCode()));
            // Posted to the UI thread so a caller on another thread can still show the toast.
            mActivity.runOnUiThread(() -> Toast.makeText(mActivity, R.string.cant_connect, Toast.LENGTH_SHORT).show());
        }
    }

    public void buyMagazine(MagazineInfo mi) {
        // Only the hint packs and the subscription are queried, so a magazine id has details only
        // if they were handed in through addSkuDetails; otherwise purchase shows the toast.
        purchase("magazine_" + mi.id);
    }

    /**
     * Asks the store what is owned; the subscription flag follows its answer.
     */
    public void queryPurchases() {
        if (!mBillingClient.isReady()) return;
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, list) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
            // Cleared before handling so a lapsed subscription turns the flag off; only a
            // purchased subscription in the list sets it again.
            Game.HAS_SUBSCRIBE = false;
            handlePurchases(list);
        });
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, list) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
            // Counts every returned in-app purchase, pending ones included, before handlePurchases
            // filters them.
            purchases_count = list.size();
            handlePurchases(list);
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        Log.v(Game.TAG, "Purchases updated: " + result.getResponseCode());
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
            handlePurchases(purchases);
    }

    /**
     * A bought subscription sets HAS_SUBSCRIBE; a bought hint pack is consumed and credited.
     */
    private void handlePurchases(List<Purchase> purchases) {
        for (final Purchase p : purchases) {
            // Pending purchases are skipped; they come back through onPurchasesUpdated or a later
            // query once they are purchased.
            if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            for (String sku : p.getSkus()) {
                if (SKU_SUBSCRIBE.equals(sku)) {
                    Game.HAS_SUBSCRIBE = true;
                    Game.SUBSCRIBE_TIME = p.getPurchaseTime();
                    if (!p.isAcknowledged()) {
                        mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(p.getPurchaseToken()).build(), result -> { });
                    }
                } else if (sku.startsWith("hints_")) {
                    // The pack size follows the underscore and is multiplied by the quantity:
                    // "hints_30" bought twice gives 30 * 2 = 60. It is computed here so the
                    // asynchronous callback can use it.
                    final int count = Integer.parseInt(sku.split("_")[1]) * p.getQuantity();
                    mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(),
                            (result, token) -> {
                                // A failed consume credits nothing and leaves the purchase owned,
                                // so the next queryPurchases handles it again.
                                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                    purchaseHintsProcess(count, true);
                            });
                }
            }
        }
    }

    /**
     * Adds hints to the stored count.
     */
    public void purchaseHintsProcess(int count, boolean notify) {
        // Read-modify-write on the stored count: the new hints are added to what is already there.
        Game.setHintsCount(mActivity, Game.getHintsCount(mActivity) + count);
        // Refreshes the hint display only when the host activity is a PuzzleFeedActivity.
        if (mActivity instanceof PuzzleFeedActivity) ((PuzzleFeedActivity) mActivity).updateTickets();
        if (notify) {
            mActivity.runOnUiThread(() -> Toast.makeText(mActivity, R.string.bought, Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Remote config's "everything free" switch.
     */
    public void setAllPurchased(boolean free) {
        mPlayFree = free;
    }

    public static boolean isAllPurchased() {
        // True when the remote switch makes everything free or a subscription is active.
        return mPlayFree || Game.HAS_SUBSCRIBE;
    }
}
