/*
 * start marks billing available and checks stored purchases; purchase re-verifies a paid product
 * or shows a not-paid message; dispose drops pending posts and marks billing unavailable. The
 * listener hears of purchases only when the store returns at least one.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.jallevo.stubs.BillingStore;
import com.jallevo.timemanianumbers.R;

import java.text.MessageFormat;
import java.util.Arrays;

/**
 * The app's connection to the billing store (the stand-in BillingStore here): it connects, offers
 * AppState.productIds and verifies the products the store reports paid.
 */
public class ListenerHolder {

    private final Activity activity;
    private final MainActivityListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ListenerHolder(Activity activity, MainActivityListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void start() {
        // Posted to the main looper, so the listener runs on the main thread after start has
        // returned.
        handler.post(() -> {
            listener.setIabAvailable(true);
            verifyPurchases();
        });
    }

    public void purchase(String productId) {
        if (BillingStore.isPaid(productId)) {
            verifyPurchases();
        } else {
            // The title is taken at productId's index in AppState.productIds, so productTitles
            // must list products in the same order; an id not in productIds gives index -1 and an
            // ArrayIndexOutOfBoundsException.
            MessageHelper.show(activity, MessageFormat.format(activity.getString(R.string.purchaseNotPaid),
                    activity.getResources().getStringArray(R.array.productTitles)[Arrays.asList(AppState.productIds).indexOf(productId)]));
        }
    }

    public void dispose() {
        // Removes a start post still pending, so it cannot mark billing available after disposal.
        handler.removeCallbacksAndMessages(null);
        listener.setIabAvailable(false);
    }

    private void verifyPurchases() {
        String[] purchases = BillingStore.getPurchases();
        // An empty purchase list sends no callback.
        if (purchases.length > 0) {
            listener.onPurchasesVerified(purchases);
        }
    }
}
