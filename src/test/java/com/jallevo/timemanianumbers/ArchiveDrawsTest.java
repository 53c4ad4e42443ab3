/*
 * Drives the app through its screens under Robolectric and checks both the UI and the SQLite
 * tables. The tests cover user-archive columns, archive paging, the draws list, the data screen,
 * fetching new draws and server URL handling. The static helpers act on the activity held in a,
 * which each test sets first. Every UI action (menu, press, longPress) is followed by
 * TestApp.settle, so background work finishes before the assertions. q reads results straight from
 * the app database.
 */
package com.jallevo.timemanianumbers;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.jallevo.educatednumbers.DrawItem;
import com.jallevo.educatednumbers.ServerClient;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ArchiveDrawsTest {

    /**
     * Static so that the static helpers can reach it. Each test replaces it with a fresh activity.
     */
    static MainActivityFragment a;

    static SQLiteDatabase db() {
        // Mode 0 is Context.MODE_PRIVATE. The name matches the one the fragments pass.
        return a.openOrCreateDatabase("jallevo.timemanianumbers.db", 0, null);
    }

    /**
     * Joins the first column of each row with ";". For example, rows 1083, 1084 and 1085 give
     * "1083;1084;1085", and no rows give "".
     */
    static String q(String sql) {
        SQLiteDatabase db = db();
        Cursor c = db.rawQuery(sql, null);
        String s = "";
        while (c.moveToNext()) s += (s.isEmpty() ? "" : ";") + c.getString(0);
        db.close();
        return s;
    }

    static void menu(int id) throws Exception {
        shadowOf(a).clickMenuItem(id);
        TestApp.settle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks a button of the most recent AlertDialog, so a dialog must be open.
     */
    static void press(int which) throws Exception {
        dialog().getButton(which).performClick();
        TestApp.settle();
    }

    /**
     * Fills a field in the latest dialog without settling, because nothing runs until a button is
     * pressed.
     */
    static void enter(int field, String text) {
        ((EditText) dialog().findViewById(field)).setText(text);
    }

    static void longPress(ListView l, int i, int action) throws Exception {
        // The child index is the list position minus the first visible position, because ListView
        // only keeps children for visible rows.
        l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(i - l.getFirstVisiblePosition()), i, i);
        TestApp.settle();
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(action));
        TestApp.settle();
    }

    /**
     * Opens the add-column dialog, fills the draw id and numbers, and confirms.
     */
    static void addColumn(String id, String numbers) throws Exception {
        menu(R.id.actionBar_addNewUserColumn);
        enter(R.id.columnDrawId, id);
        enter(R.id.columnNumbers, numbers);
        press(BUTTON_POSITIVE);
    }

    static String first(ListView l) {
        // The first space-separated token of item 0's text, which the assertions compare with a
        // draw id.
        return l.getItemAtPosition(0).toString().split(" ")[0];
    }

    // Columns listed with matches; copy, delete, and sync of two selected columns to the stand-in,
    // which hands back a column another device left for this one
    @Test
    public void archive() throws Exception {
        a = TestApp.startWithData();
        TestApp.server.registerDevice("other-device");
        TestApp.open(a, 2);
        addColumn("1083", "2,4,8,9,10,11,12");
        ListView l = a.findViewById(R.id.user_archive_list_main_layout);
        // One stored column gives two list entries; later, 4 columns give 8 and 3 give 6.
        assertEquals(2, l.getCount());
        assertEquals(3, ((DrawItem) l.getItemAtPosition(1)).matches);
        longPress(l, 1, R.id.action_UserArchiveCopyColumn);
        Dialog copy = ShadowDialog.getLatestDialog();
        ((SeekBar) copy.findViewById(R.id.sbUserArciveMultipleDraws)).setProgress(2);
        copy.findViewById(R.id.saveUserArciveMultipleDrawsCount).performClick();
        TestApp.settle();
        assertEquals("1083;1084;1085;1086", q("select draw_id from userarchive order by draw_id"));
        assertEquals(8, l.getCount());
        // Position 1 now holds 1086, which is the column the next query no longer finds.
        longPress(l, 1, R.id.action_UserArchiveDeleteColumn);
        press(BUTTON_POSITIVE);
        assertEquals("1083;1084;1085", q("select draw_id from userarchive order by draw_id"));
        assertEquals(6, l.getCount());
        Menu m = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        // The last toolbar item's action view toggles selection. The first click starts it,
        // positions 1 and 3 are selected, and the second click sends.
        View sync = m.getItem(m.size() - 1).getActionView();
        sync.performClick();
        l.performItemClick(null, 1, 1);
        l.performItemClick(null, 3, 3);
        sync.performClick();
        // Registers this device and posts a column from "other-device", so the server has a column
        // waiting for this device when the sync finishes.
        TestApp.server.registerDevice(MainActivityFragment.getUserToken());
        ServerClient.postForJson(a, "https://lottery.example/syncusrcolumns.php", ServerClient.form("regID", "other-device",
                "columns", "[{\"drawID\":\"1080\",\"drawDate\":\"2024-01-05\",\"numbers\":\"13,1,3,5,7,9,11\",\"jokers\":\"\"}]"));
        press(BUTTON_NEGATIVE);
        assertEquals("2 columns sent to your devices, 1 received.", ShadowToast.getTextOfLatestToast());
        // The received column is stored with its numbers sorted (13 moves to the end) and marked
        // synced.
        assertEquals("1080:1", q("select draw_id || ':' || synced from userarchive where numbers = '1,3,5,7,9,11,13'"));
        // Only the two selected columns, 1084 and 1085, become synced; 1083 stays 0.
        assertEquals("1083:0;1084:1;1085:1", q("select draw_id || ':' || synced from userarchive where numbers = '2,4,8,9,10,11,12' order by draw_id"));
        // The drawer count is now 4: the three remaining columns plus the one received.
        assertEquals("4", MainActivityFragment.getDrawItems().get(2).getCount());
        String sent = "";
        // In each server row, c[0] is the token, c[1] the draw id and c[3] the numbers. The order
        // 1085 then 1084 follows the selected positions 1 and 3.
        for (String[] c : TestApp.server.columns()) {
            if (c[0].equals(MainActivityFragment.getUserToken()) && c[3].equals("2,4,8,9,10,11,12")) sent += c[1] + ";";
        }
        assertEquals("1085;1084;", sent);
    }

    // rule: 10 draws, then 5 more at the end of the list, trimmed to columnLimit, then the warning
    @Test
    public void archivePaging() throws Exception {
        a = TestApp.startWithData();
        SQLiteDatabase db = db();
        // Adds 20 columns, 1050 to 1069, directly in SQL, bypassing the UI.
        for (int i = 1050; i < 1070; i++) db.execSQL("insert into userarchive (draw_id, numbers) values (?, '1,2,3,4,5,6,7')", new Object[]{i});
        db.close();
        MainActivityFragment.appState.screen.columnLimit = 15;
        TestApp.open(a, 2);
        ListView l = a.findViewById(R.id.user_archive_list_main_layout);
        // Each scroll to the end loads more. The entry counts are 20, 30, 32 and then 32 again
        // once the limit of 15 is reached.
        for (int n : new int[]{10, 15, 16, 16}) {
            assertEquals(n * 2, l.getCount());
            l.setSelection(l.getCount() - 1);
            TestApp.settle();
        }
        assertEquals("You reached the limit of 15 stored columns.", ShadowToast.getTextOfLatestToast());
        // At the end of a list with nothing older to load, scrolling stops loading
        MainActivityFragment.appState.screen.columnLimit = 50;
        TestApp.open(a, 2);
        l = a.findViewById(R.id.user_archive_list_main_layout);
        for (int i = 0; i < 4; i++) {
            l.setSelection(l.getCount() - 1);
            TestApp.settle();
        }
        assertEquals(40, l.getCount());
    }

    // Newest first, search by id, add a draw (user_input 1), newer draws from the server, export
    @Test
    public void drawsList() throws Exception {
        a = TestApp.startWithData();
        TestApp.open(a, 3);
        ListView l = a.findViewById(R.id.drawsListMain);
        // Newest first: 1083, then 1082.
        assertEquals("1083;1082", first(l) + ";" + l.getItemAtPosition(1).toString().split(" ")[0]);
        menu(R.id.actionBar_search);
        ((EditText) shadowOf(dialog()).getView()).setText("1050");
        press(BUTTON_POSITIVE);
        assertEquals("1 1050", l.getCount() + " " + first(l));
        menu(R.id.actionBar_addNewDraw);
        enter(R.id.columnNumbers, "1,2,3,4,5,6,7");
        press(BUTTON_POSITIVE);
        // The new draw takes the next id, 1084, with all seven numbers flagged user_input 1.
        assertEquals("7", q("select count(*) from drawsnumbers where draw_id = 1084 and user_input = 1"));
        assertEquals("1084", first(l));
        menu(R.id.actionBar_checkRemoteForNewDraw);
        // The server adds 1085 and 1086; 1084 keeps its seven user numbers.
        assertEquals("1084:7;1085:7;1086:7", q("select draw_id || ':' || count(*) from drawsnumbers where draw_id > 1083 group by draw_id"));
        assertEquals("1086", first(l));
        menu(R.id.actionBar_exportData);
        assertEquals(63, Files.readAllLines(new File(a.getExternalFilesDir(null), "draws.csv").toPath()).size());
    }

    // Backup, delete archive, restore round-trip; internet update; re-insert runs the import again
    @Test
    public void dataInformation() throws Exception {
        a = TestApp.startWithData();
        TestApp.open(a, 2);
        addColumn("1083", "1,2,3,4,5,6,7");
        TestApp.open(a, 9);
        // The backup is taken before the deletion, so restore can bring the column back.
        TestApp.click(a, R.id.btnBackup);
        TestApp.click(a, R.id.btnDeleteUserArchive);
        press(BUTTON_POSITIVE);
        assertEquals("0", q("select count(*) from userarchive"));
        TestApp.click(a, R.id.btnRestore);
        press(BUTTON_POSITIVE);
        assertEquals("1083:1,2,3,4,5,6,7", q("select draw_id || ':' || numbers from userarchive"));
        TestApp.click(a, R.id.doInternetUpdate);
        // The internet update brings the draws up to 1086, and the info text shows that id.
        assertEquals("1086", q("select max(draw_id) from drawsnumbers"));
        assertTrue(((TextView) a.findViewById(R.id.dataInfoText)).getText().toString().contains("1086"));
        TestApp.click(a, R.id.btnReInsertDrawData);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Last draw: 1083"));
    }

    // CheckDrawsTask stores the stand-in's draws, refreshes the generate screen, then finds none
    @Test
    public void newDrawsFromServer() throws Exception {
        a = TestApp.startWithData();
        a.checkForDraws(a);
        TestApp.settle();
        for (String[] d : TestApp.server.newDraws()) {
            // d[0] is the draw id and d[2] the numbers, comma-joined in ascending order. Changing
            // q's ";" to "," makes the two match.
            assertEquals(d[2], q("select draw_number from drawsnumbers where draw_id = " + d[0] + " order by draw_number").replace(';', ','));
        }
        // 1087 is the id after the newest stored draw, 1086.
        assertEquals("1087", ((TextView) a.findViewById(R.id.txtViewNextDrawId)).getText().toString());
        // A second check finds nothing new, which gives the "No new draws found." toast.
        a.checkForDraws(a);
        TestApp.settle();
        assertEquals("No new draws found.", ShadowToast.getTextOfLatestToast());
    }

    // rules: server.url replaces scheme and host; the stand-in sends only newer draws; no server means an error, not "no new draws"
    @Test
    public void serverRules() throws Exception {
        a = TestApp.start();
        String base = System.getProperty("server.url");
        // resolve swaps the scheme and host for server.url and keeps the path and query.
        assertEquals(base + "/x/a.php?b=1", ServerClient.resolve("https://numbers-server.example/x/a.php?b=1"));
        JSONArray draws = ServerClient.fetchNewDraws(a, "https://draws.example", "t", "1084", null, "", false).getJSONArray("JsonRespDrawData");
        assertEquals("2 1085", draws.length() + " " + draws.getJSONObject(0).getString("drawID"));
        // Asking for draws after 1086 returns an empty array.
        assertEquals("[]", ServerClient.fetchNewDraws(a, "https://draws.example", "t", "1086", null, "", false).getString("JsonRespDrawData"));
        System.clearProperty("server.url");
        assertEquals("https://x.example/a", ServerClient.resolve("https://x.example/a"));
        // Nothing answers on loopback port 1, so the check must end in the unknown-problem dialog.
        System.setProperty("server.url", "http://127.0.0.1:1");
        a.checkForDraws(a);
        TestApp.settle();
        assertEquals(a.getString(R.string.unknownProblemText), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Restores the property so that later tests still reach the test server.
        System.setProperty("server.url", base);
    }
}
