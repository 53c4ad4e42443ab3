/*
 * Robolectric tests of the purchase flow and the level rules of the main activity. The level is
 * read from the savedUserLevel preference, defaulting to 1. The purchase dialog opens through the
 * toolbar's action view, and BillingStore.setPurchasedForTest decides which products the store
 * reports as paid. Each test resets that list afterwards, and the static
 * MainActivityFragment.appState shows the resulting ads and statistics mode.
 */
package com.jallevo.timemanianumbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.jallevo.educatednumbers.AppState;
import com.jallevo.educatednumbers.LevelUtil;
import com.jallevo.stubs.BillingStore;
import com.jallevo.educatednumbers.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private static int level(MainActivityFragment a) {
        return PrefsUtil.getPreferences(a).getInt("savedUserLevel", 1);
    }

    private static Dialog purchaseMenu(MainActivityFragment a) throws Exception {
        Toolbar bar = a.findViewById(R.id.toolbar);
        // The purchase item is an action view, so the click goes to the view and not through the
        // menu item.
        bar.getMenu().findItem(R.id.actionBar_purchase_choise).getActionView().performClick();
        TestApp.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static LinearLayout products(Dialog d) {
        return d.findViewById(R.id.purchaseDialogProducts);
    }

    private static void tap(View v) throws Exception {
        v.performClick();
        TestApp.settle();
    }

    /**
     * Sets the products the store reports as paid, then requests the first one. The finally block
     * clears the list so later calls start with nothing paid.
     */
    private static void buy(MainActivityFragment a, String... paid) throws Exception {
        BillingStore.setPurchasedForTest(paid);
        try {
            a.onPurchaseRequested(paid[0], null, null, false);
            TestApp.settle();
        } finally {
            BillingStore.setPurchasedForTest();
        }
    }

    // Menu dialog at level 1, unpaid answer, no video, no billing, test-verified level 3.
    @Test
    public void purchaseMenuAtLevelOne() throws Exception {
        MainActivityFragment a = TestApp.startWithData();
        assertEquals(View.VISIBLE, a.findViewById(R.id.adsLayout).getVisibility());
        LinearLayout p = products(purchaseMenu(a));
        // At level 1 the dialog lists three product buttons.
        assertEquals(3, p.getChildCount());
        assertEquals("Extended statistics, no ads", ((Button) p.getChildAt(1)).getText().toString());
        // The store reports nothing paid, so the level stays at 1 and a toast explains why.
        tap(p.getChildAt(1));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The store did not confirm a payment for Extended statistics"));
        assertEquals(1, level(a));

        tap(purchaseMenu(a).findViewById(R.id.purchaseDialogVideo));
        assertEquals(a.getString(R.string.purchaseWatchRewardedVideoAdNOVideoAdAvailable), ShadowToast.getTextOfLatestToast());

        // With in-app billing unavailable, the dialog shows its note, and a product tap only shows
        // IABFailure.
        a.setIabAvailable(false);
        Dialog d = purchaseMenu(a);
        assertEquals(View.VISIBLE, d.findViewById(R.id.purchaseDialogNote).getVisibility());
        tap(products(d).getChildAt(0));
        assertEquals(a.getString(R.string.IABFailure), ShadowToast.getTextOfLatestToast());
        a.setIabAvailable(true);

        // Once the store confirms enable_extended_stats, the level rises to 3, ads are off,
        // statistics mode is on, and the upgrade message on screen 4 is hidden.
        BillingStore.setPurchasedForTest("enable_extended_stats");
        try {
            tap(products(purchaseMenu(a)).getChildAt(1));
        } finally {
            BillingStore.setPurchasedForTest();
        }
        assertEquals(3, level(a));
        assertFalse(MainActivityFragment.appState.screen.adsEnabled);
        assertTrue(MainActivityFragment.appState.screen.statsMode);
        assertEquals(View.GONE, a.findViewById(R.id.adsLayout).getVisibility());
        TestApp.open(a, 4);
        assertEquals(View.GONE, a.findViewById(R.id.upgradeMsgContainer).getVisibility());
    }

    // Level rules of LevelUtil.getScreen, and how verified products rank into the stored level.
    @Test
    public void levelRules() throws Exception {
        MainActivityFragment a = TestApp.start();
        AppState.FilterSettings s = MainActivityFragment.appState.settings;
        // ads, upgradeVersion, statsMode, locked fragment controls, locked filter controls, column limit
        int[][] rules = {{1, 3, 0, 1, 5, 10}, {0, 3, 0, 1, 5, 10}, {0, 0, 1, 0, 5, 50}, {0, 0, 1, 0, 0, 50}};
        // Levels 1 and 2 differ only in ads. Level 3 unlocks the fragment controls and raises the
        // column limit to 50, and level 4 also unlocks the filter controls.
        for (int level = 1; level <= 4; level++) {
            AppState.Screen sc = LevelUtil.getScreen(level, s);
            int[] r = rules[level - 1];
            assertEquals("level " + level, r[0] == 1, sc.adsEnabled);
            assertEquals(r[1], sc.upgradeVersion);
            assertEquals(r[2] == 1, sc.statsMode);
            assertEquals(r[3], sc.fragmentControlIds.size());
            assertEquals(r[4], sc.activityControlIds.size());
            assertEquals(r[5], sc.columnLimit);
            assertEquals(7, sc.maxSelectedNumbers);
        }
        assertEquals(View.GONE, a.findViewById(R.id.filterRowCouples).getVisibility());
        // The stored level never drops: ads removal alone keeps level 3, and extended filters
        // raise it to 4 and show the couples filter row.
        buy(a, "remove_ads_simple", "enable_extended_stats");
        assertEquals(3, level(a));
        buy(a, "remove_ads_simple");
        assertEquals(3, level(a));
        buy(a, "enable_extended_filters");
        assertEquals(4, level(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.filterRowCouples).getVisibility());
        assertNull(MainActivityFragment.adManager);
        // At level 4, with no ad manager, a start with a reward count left opens the generate screen.
        PrefsUtil.getPreferences(a).edit().putBoolean("usrChooseStats", false).putInt("rewardedVideoCount", 1).commit();
        MainActivityFragment b = TestApp.start();
        assertEquals(GenerateFragment.class, b.getFragmentManager().findFragmentById(R.id.frame_container).getClass());
    }

    // The upgrade block of a statistics screen opens the purchase dialog.
    @Test
    public void statisticsUpgradeButton() throws Exception {
        MainActivityFragment a = TestApp.startWithData();
        TestApp.open(a, 5);
        assertEquals("Available in version 3. Upgrade to see it.",
                ((TextView) a.findViewById(R.id.popupWindowTvUpgrade)).getText().toString());
        // The statistics screen at position 5 opens the same three-product dialog from its upgrade
        // button.
        TestApp.click(a, R.id.popupWindowBtnUpgrade);
        assertEquals(3, products(ShadowDialog.getLatestDialog()).getChildCount());
    }
}
