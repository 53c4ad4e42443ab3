/*
 * Robolectric tests of the main activity's life cycle: the first data import, later updates from
 * the test server, drawer navigation, preferences, push messages, broadcasts and back handling.
 * The helpers read the fragment in frame_container, count drawsnumbers rows with SQL on the app
 * database, read the app preferences, and count refresh requests seen by TestApp.server. Most
 * tests start through TestApp, so the database and preferences they check are the ones that the
 * start and import left behind.
 */
package com.jallevo.timemanianumbers;

import static com.jallevo.timemanianumbers.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.*;
import android.widget.*;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.jallevo.educatednumbers.DbSetup;
import com.jallevo.educatednumbers.PrefsUtil;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static Fragment frag(MainActivityFragment a) {
        return a.getFragmentManager().findFragmentById(R.id.frame_container);
    }

    static <T extends View> T v(MainActivityFragment a, int id) {
        return frag(a).getView().findViewById(id);
    }

    static void tap(MainActivityFragment a, int id) throws Exception {
        v(a, id).performClick();
        settle();
    }

    static void is(Class<?> c, MainActivityFragment a) {
        assertEquals(c, frag(a).getClass());
    }

    static SQLiteDatabase db(Context c) {
        return c.openOrCreateDatabase("jallevo.timemanianumbers.db", 0, null);
    }

    /**
     * Opens the database for each query and closes it through try-with-resources.
     */
    static long n(Context c, String sql) {
        try (var db = db(c)) {
            return DatabaseUtils.longForQuery(db, sql, null);
        }
    }

    static long rows(Context c, String where) {
        return n(c, "select count(*) from drawsnumbers" + where);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String t(MainActivityFragment a, int id) {
        return ((TextView) v(a, id)).getText().toString();
    }

    static SharedPreferences p(Context c) {
        return PrefsUtil.getPreferences(c);
    }

    /**
     * Counts only the requests whose path starts with /refresh.php.
     */
    static long refreshes() {
        return server.requests().stream().filter(r -> r.startsWith("/refresh.php")).count();
    }

    /**
     * Builds an FCM message with sender "x" whose data holds the JSON under the key jsonMessage.
     */
    static RemoteMessage push(String json) {
        return new RemoteMessage.Builder("x").addData("jsonMessage", json).build();
    }

    // The next start gets newer draws; below version 337 it imports again
    @Test
    public void importThenStartWithData() throws Exception {
        var a = startWithData();
        assertTrue(toast().contains("1083"));
        is(GenerateFragment.class, a);
        // 420 rows are 60 draws of 7 numbers, the line count of drawdata.txt that
        // drawRecordStoreRules relies on.
        assertEquals(420, rows(a, ""));
        is(GenerateFragment.class, start());
        // A second start fetches draws up to 1086.
        assertEquals(1086, n(a, "select max(draw_id) from drawsnumbers"));
        db(a).execSQL("delete from drawsnumbers where draw_id=1024");
        // A stored version below 337 forces a new import. It brings back the deleted draw, leaving
        // 63 draws × 7 = 441 rows.
        p(a).edit().putInt("storedVersionNumber", 300).commit();
        is(GenerateFragment.class, start());
        assertEquals(441, rows(a, ""));
    }

    // A rotation before the import's background work starts: the draws are still stored
    @Test
    public void rotationDuringImport() throws Exception {
        start();
        var c = Robolectric.buildActivity(MainActivityFragment.class).setup();
        settle();
        // The background work is held back until after the recreation, so the import runs after
        // the original activity is gone.
        var hold = holdBackground();
        c.get().findViewById(R.id.btnInsertInitialData).performClick();
        c.recreate();
        hold.countDown();
        settle();
        assertEquals(420, rows(c.get(), ""));
    }

    @Test
    public void firstStartWithoutData() throws Exception {
        var a = start();
        is(InsertDataFragment.class, a);
        click(a, R.id.btnUseWithoutData);
        // Choosing to go without data stores usrChooseStats as false.
        assertFalse(p(a).getBoolean("usrChooseStats", true));
        // Position 4 needs data, so it shows noDataChosenMsg and leaves the generate screen in
        // place.
        open(a, 4);
        assertEquals(a.getString(R.string.noDataChosenMsg), toast());
        is(GenerateFragment.class, a);
    }

    // Stored statistics agree with the draws before; a draw stored again replaces its rows
    @Test
    public void drawRecordStoreRules() throws Exception {
        var c = RuntimeEnvironment.getApplication();
        var db = db(c);
        DbSetup.createTables(db);
        var store = new DrawRecordStore(db);
        // A number with no earlier rows, after one that has some, gets no order of its own
        store.insertDrawFromJson(new JSONObject("{drawID:1,drawDate:'2000-01-01',drawNumbers:[1]}"));
        store.insertDrawFromJson(new JSONObject("{drawID:2,drawDate:'2000-01-08',drawNumbers:[1,2]}"));
        assertEquals(1, n(c, "select count(*) from drawsnumbers where draw_number=2 and delay_order='' and total_appear_order=''"));
        db.execSQL("delete from drawsnumbers");
        String[] lines = new String(c.getAssets().open("drawdata.txt").readAllBytes()).split("\n");
        for (String line : lines) store.insertDrawFromArray(line.split("#"));
        store.insertDrawFromArray(lines[59].split("#"));
        assertEquals(420, rows(c, ""));
        String b = " from drawsnumbers b where b.draw_number=a.draw_number and b.draw_id<a.draw_id", all = "(select count(*) from drawsnumbers b where b.draw_id";
        // Counts the rows that break a rule, so the assert expects 0. Each row's
        // total_appear_number must be its earlier appearances plus 1, and delay_number × 7 must
        // equal the rows stored since its last appearance. delay_avg must be the mean of its
        // earlier delays. total_percent, rounded to 7 places, must be its earlier appearances over
        // all earlier rows plus the smaller numbers of the same draw.
        String q = "select count(*) from drawsnumbers a where total_appear_number!=(select count(*)+1" + b + ") or delay_number*7!=" + all
                + "<a.draw_id and b.draw_id>coalesce((select max(draw_id)" + b + "),0)) or abs(delay_avg-coalesce((select avg(delay_number)" + b
                + "),0))>1e-4 or abs(total_percent-coalesce(round(100.0*(select count(*)" + b + ")/(" + all + "<a.draw_id)+" + all
                + "=a.draw_id and b.draw_number<a.draw_number)),7),0))>1e-4";
        assertEquals(0, n(c, q));
        var draw = new JSONObject("{drawID:1084,drawDate:'2024-07-30',drawNumbers:[5,9,11,14,19,22,28]}");
        store.insertDrawFromJson(draw);
        // Storing the same JSON draw twice still leaves exactly 7 rows for it.
        store.insertDrawFromJson(draw);
        assertEquals(7, rows(c, " where draw_id=1084"));
        assertEquals(0, n(c, q));
    }

    // Position 11 sends the refresh request, the screen stays
    @Test
    public void everyPositionShowsItsScreen() throws Exception {
        var a = startWithData();
        long sent = refreshes();
        // Positions 10 and 11 both open the preferences screen, so the names list UserPref twice.
        String[] screens = "Generate NumbersStats UserArchive DrawsList ExtendedStatistics Allocations Combinations UserSharedNumbers SuccessStats DataInfo UserPref UserPref Help PrivacyPolicy".split(" ");
        for (int i = 0; i < 14; i++) {
            open(a, i);
            assertEquals(screens[i], frag(a).getClass().getSimpleName().replace("Fragment", ""));
        }
        // Polls for up to 100 × 50 ms, because the refresh request is sent off the main thread.
        for (int t = 0; t < 100 && refreshes() == sent; t++) Thread.sleep(50);
        assertEquals(sent + 1, refreshes());
    }

    @Test
    public void preferences() throws Exception {
        var a = start();
        open(a, 10);
        ((SeekBar) v(a, R.id.sbUsrPrefHotColdDraws)).setProgress(25);
        tap(a, R.id.btnSaveUsrPref);
        assertEquals(30, p(a).getInt("hotColdNoOfDraws", 0));
        is(GenerateFragment.class, a);
        open(a, 10);
        assertEquals(25, ((SeekBar) v(a, R.id.sbUsrPrefHotColdDraws)).getProgress());
        tap(a, R.id.btnUseWithoutData);
        // Going without data asks for confirmation first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(p(a).getBoolean("usrChooseStats", true));
        open(a, 10);
        tap(a, R.id.btnInsertInitialData);
        is(InsertDataFragment.class, a);
    }

    @Test
    public void helpAndPrivacyShowText() throws Exception {
        var a = start();
        open(a, 12);
        assertTrue(t(a, R.id.helpText).contains(PrefsUtil.getVersionName(a)));
        // The help screen must not set the keep-screen-on window flag.
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        open(a, 13);
        assertTrue(t(a, R.id.privacyPolicyText).length() > 100);
    }

    // A message needs a title, a draw needs statistics on
    @Test
    public void pushMessages() throws Exception {
        var a = start();
        var s = Robolectric.buildService(MyFcmListenerService.class).create().get();
        var nm = shadowOf(a.getSystemService(NotificationManager.class));
        String draw = "{isDraw:true,generateNotification:true,drawDate:'2024-07-30',drawNumbers:[3,9,14,17,20,22,28],drawID:";
        // A draw message stores its seven numbers and posts notification id 1, which names the
        // draw and its numbers and opens the main activity.
        s.onMessageReceived(push(draw + "1084}"));
        assertEquals(7, rows(a, " where draw_id=1084"));
        var x = nm.getNotification(1);
        assertTrue(x.extras.getString("android.title").contains("1084"));
        assertTrue(x.extras.getString("android.text").contains("3,9,14,17"));
        assertEquals(MainActivityFragment.class.getName(), shadowOf(x.contentIntent).getSavedIntent().getComponent().getClassName());
        // A message with no title and a message with no data post nothing, so the notification
        // count stays at 1.
        s.onMessageReceived(push("{isMessage:true,messageBody:'B'}"));
        s.onMessageReceived(new RemoteMessage.Builder("x").build());
        assertEquals(1, nm.size());
        s.onMessageReceived(push("{isMessage:true,messageTitle:'T'}"));
        assertEquals("T", nm.getNotification(2).extras.getString("android.title"));
        // With statistics turned off, a draw message is no longer stored.
        p(a).edit().putBoolean("usrChooseStats", false).commit();
        s.onMessageReceived(push(draw + "1085}"));
        assertEquals(0, rows(a, " where draw_id=1085"));
        // A new token is registered with the test server as a device.
        s.onNewToken("tok-19");
        assertTrue(server.devices().contains("tok-19"));
    }

    @Test
    public void displayMessageReachesActivity() throws Exception {
        var a = start();
        click(a, R.id.btnUseWithoutData);
        new DrawRecordStore(db(a)).insertDrawFromArray("1090#2024-08-09#1,0,0,0,1,0,0".split("#"));
        // The broadcast carries the draw id as a string. The next-draw field then shows one more
        // than it, and drawer item 3 shows the count 1.
        a.sendBroadcast(new Intent("com.jallevo.timemanianumbers.DISPLAY_MESSAGE").setPackage(a.getPackageName())
                .putExtra("message", "{isDraw:true,drawID:'1090'}").putExtra("message_text", "M"));
        settle();
        assertEquals("1091", t(a, R.id.txtViewNextDrawId));
        assertEquals("1", MainActivityFragment.getDrawItems().get(3).getCount());
        assertEquals("M", toast());
    }

    @Test
    public void recreationAndBack() throws Exception {
        click(start(), R.id.btnUseWithoutData);
        var c = Robolectric.buildActivity(MainActivityFragment.class).setup();
        settle();
        c.get().refreshNumberFilters(10, 0, null);
        settle();
        View f = c.get().findViewById(R.id.filterControlsRoot);
        ((CheckBox) f.findViewWithTag("checkOddEven")).setChecked(true);
        ((SeekBar) f.findViewWithTag("minCountOddEven")).setProgress(5);
        var a = c.recreate().get();
        settle();
        f = a.findViewById(R.id.filterControlsRoot);
        assertTrue(((CheckBox) f.findViewWithTag("checkOddEven")).isChecked());
        assertEquals(5, ((SeekBar) f.findViewWithTag("minCountOddEven")).getProgress());
        DrawerLayout dl = a.findViewById(R.id.drawer_layout);
        dl.openDrawer(Gravity.START, false);
        // Back first closes the open left drawer.
        a.onBackPressed();
        settle();
        dl.computeScroll();
        settle();
        assertFalse(dl.isDrawerOpen(Gravity.START));
        open(a, 12);
        // Back from the help screen returns to generate, and a further back finishes the activity.
        a.onBackPressed();
        settle();
        is(GenerateFragment.class, a);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
