package com.jallevo.educatednumbers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.jallevo.timemanianumbers.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's connection to the billing store, which answers on the main thread like a store
 * client. The store is a STAND-IN (these machines have no store service): it connects, offers the
 * products of AppState.productIds and answers every purchase request unpaid. It knows a purchase
 * only when a test records one with setPurchasedForTest; no path of the app records one.
 */
public class ListenerHolder {

    private static final ArrayList<String> purchased = new ArrayList<String>();

    private final Activity activity;
    private final MainActivityListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ListenerHolder(Activity activity, MainActivityListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Test entry of the store stand-in: the products the store reports as paid (none when called
     * without arguments).
     */
    public static void setPurchasedForTest(String... productIds) {
        purchased.clear();
        purchased.addAll(Arrays.asList(productIds));
    }

    /**
     * Connects to the store; once connected, billing is reported available and the paid products
     * are verified.
     */
    public void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.setIabAvailable(true);
                verifyPurchases();
            }
        });
    }

    /**
     * A product the store knows as paid is verified again; otherwise the store answers unpaid and
     * the level stays.
     */
    public void purchase(String productId) {
        if (purchased.contains(productId)) {
            verifyPurchases();
        } else {
            String title = activity.getResources().getStringArray(R.array.productTitles)[Arrays.asList(AppState.productIds).indexOf(productId)];
            Toast.makeText(activity, MessageFormat.format(activity.getString(R.string.purchaseNotPaid), title), Toast.LENGTH_LONG).show();
        }
    }

    public void dispose() {
        handler.removeCallbacksAndMessages(null);
        listener.setIabAvailable(false);
    }

    private void verifyPurchases() {
        if (!purchased.isEmpty()) {
            listener.onPurchasesVerified(purchased.toArray(new String[0]));
        }
    }
}
