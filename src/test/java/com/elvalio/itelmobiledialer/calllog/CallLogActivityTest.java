/*
 * Tests the call-log tab of RootActivity against rows written straight into CallLogDatabase with
 * addCallLog. open() signs in as 1001, clicks the tab and takes the embedded CallLogActivity from
 * RootActivity's LocalActivityManager; its three fragments are then read through their ListViews.
 * The cases show how the type values are split: the left page lists every call, the middle one
 * type 2 and the right one type 1. Each page is newest first, with a header on the first row of
 * each calendar day. The h1400dp qualifier makes the screen tall, so enough rows are laid out for
 * getChildAt, which only returns rows on screen.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppTest;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The call log tab of RootActivity, on a log written as the engine writes it. */
@Config(qualifiers = "h1400dp")
public class CallLogActivityTest extends AppTest {
    RootActivity root;
    CallLogActivity log;

    /** The given minute of the calendar day daysAgo. */
    static long at(int daysAgo, int minute) {
        Calendar c = Calendar.getInstance();
        // Calendar is lenient, so a day below 1 rolls into the previous month and a minute above
        // 59 rolls into hours: minute 600 is 10:00 and 1320 is 22:00. set() leaves the current
        // milliseconds in place.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE) - daysAgo, 0, minute, 0);
        return c.getTimeInMillis();
    }

    /** A call logged as the engine logs it. */
    void call(String number, int type, int daysAgo, int minute, long seconds) {
        // type and seconds are stored as given; these tests use types 0 to 3.
        CallLogDatabase.getInstance(app).addCallLog(number, type, at(daysAgo, minute), seconds);
    }

    void open() throws Exception {
        root = startRegistered("1001");
        click(root.findViewById(R.id.tab_calllog));
        // The tab's activity is kept under its class name, so it is looked up by that name.
        log = (CallLogActivity) root.getLocalActivityManager().getActivity(CallLogActivity.class.getName());
    }

    static void click(View v) {
        v.performClick();
        // Runs what the click posted to the main looper before the test reads the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView list(Fragment page) {
        return (ListView) page.getView().findViewById(R.id.list_call_logs);
    }

    static View row(ListView list, int i) {
        // The log_item part of a row, which the tests click and long-click.
        return list.getChildAt(i).findViewById(R.id.log_item);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static boolean header(View row) {
        return row.findViewById(R.id.header_spec).getVisibility() == View.VISIBLE;
    }

    static boolean shows(View v, int res) {
        // Drawables loaded from the same resource share one ConstantState, so equal states mean
        // the background came from res.
        return v.getBackground().getConstantState() == v.getResources().getDrawable(res, null).getConstantState();
    }

    static String day(long date) {
        // Pattern "dd, MMM yyyy", the form the headers of older days are expected to take.
        return new SimpleDateFormat("dd, MMM yyyy").format(date);
    }

    /** The phone's contacts: Alice, 5551, with a photo. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(columns);
            // Only the lookup of 5551 and the photo of contact 7 get a row; any other URI gets an
            // empty cursor, so every other number has no contact.
            if (!uri.getPath().matches("/phone_lookup/5551|/contacts/7/photo")) return c;
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < row.length; i++)
                row[i] = columns[i].equals("_id") ? 7 : columns[i].equals("display_name") ? "Alice" : png.toByteArray();
            c.addRow(row);
            return c;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void listShowsNewestFirstWithDayHeadersAndLoadsPagesOf50() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Today from 10:00 to 10:15 there is one call of each type 0 to 3, yesterday two more, and
        // three days back 114, making 120 rows in all.
        call("5551", 0, 0, 600, 65);
        call("5552", 1, 0, 605, 3725);
        call("5553", 2, 0, 610, 0);
        call("5554", 3, 0, 615, 30);
        call("5555", 1, 1, 600, 5);
        call("5556", 2, 1, 500, 0);
        // Number "6"+i, type cycling 0 to 3, minutes falling from 600, so list order follows i.
        for (int i = 0; i < 114; i++) call("6" + i, i % 4, 3, 600 - i, i);
        open();
        ListView list = list(log.leftFragment);
        // Newest first, 5554 (10:15, type 3) is row 0 with the Today header; it has no contact, so
        // it shows the number as name and the unknown string where a number would go.
        View row = list.getChildAt(0);
        assertEquals(app.getString(R.string.today), text(row, R.id.header));
        assertEquals("5554", text(row, R.id.pcl_name));
        assertEquals(app.getString(R.string.unknown), text(row, R.id.pcl_number));
        assertEquals("00:30", text(row, R.id.pcl_duration));
        // Type 3 is drawn with outgoing_callthrough, and the type 2 call in row 1 with the missed
        // icon.
        assertTrue(shows(row.findViewById(R.id.pcl_type), R.drawable.outgoing_callthrough));
        assertFalse(header(list.getChildAt(1)));
        assertTrue(shows(list.getChildAt(1).findViewById(R.id.pcl_type), android.R.drawable.sym_call_missed));
        // 3725 s is 1 h 2 min 5 s, while row 0 shows 30 s as 00:30.
        assertEquals("1:02:05", text(list.getChildAt(2), R.id.pcl_duration));
        row = list.getChildAt(3);
        // 5551 matches the Contacts provider, so its name, number and 3-pixel-wide photo are
        // shown.
        assertEquals("Alice", text(row, R.id.pcl_name));
        assertEquals("5551", text(row, R.id.pcl_number));
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(at(0, 600)), text(row, R.id.pcl_time));
        assertEquals(3, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.contact_image)).getDrawable()).getBitmap().getWidth());
        assertEquals(app.getString(R.string.yesterday), text(list.getChildAt(4), R.id.header));
        // Rows 4 and 5 are yesterday's; row 6 is the first of the day three back, headed by its
        // date.
        assertEquals(day(at(3, 0)), text(list.getChildAt(6), R.id.header));
        // Only the first 50 of the 120 rows are loaded at first.
        assertEquals(50, list.getCount());
        for (int seen : new int[] { 49, 99 }) {
            // Selecting the last loaded row loads the next page each time: 50 grows to 100, then
            // to the remaining 120.
            list.setSelection(seen);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(120, list.getCount());
    }

    /** A finger drawn across the pager from x1 to x2. */
    void swipe(float x1, float x2) {
        View pager = log.findViewById(R.id.viewPager);
        // Down, two moves and up, all at y = 200 and time 0; moving right (x1 < x2) goes one page
        // to the left.
        for (float[] e : new float[][] { { MotionEvent.ACTION_DOWN, x1 }, { MotionEvent.ACTION_MOVE, (x1 + x2) / 2 },
                { MotionEvent.ACTION_MOVE, x2 }, { MotionEvent.ACTION_UP, x2 } })
            pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, (int) e[0], e[1], 200, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Only that tab is styled selected (background, white text) and only its page shows. */
    void assertPage(int page) {
        TextView[] tabs = { log.leftTab, log.middleTab, log.rightTab };
        Fragment[] pages = { log.leftFragment, log.middleFragment, log.rightFragment };
        int[] selected = { R.drawable.viewpager_tab_background_left_selected,
                R.drawable.viewpager_tab_background_middle_selected, R.drawable.viewpager_tab_background_right_selected };
        for (int i = 0; i < 3; i++) {
            // The selected tab's text is opaque white and the others opaque black.
            assertEquals(i == page ? 0xFFFFFFFF : 0xFF000000, tabs[i].getCurrentTextColor());
            assertEquals(i == page, shows(tabs[i], selected[i]));
            assertEquals(i == page, pages[i].getView().isShown());
        }
    }

    @Test
    public void threeTabsSwitchByClickAndSwipeInStepAndLeavingDropsEditMode() throws Exception {
        // 5551 is type 0, 5552 type 1, and 5553 and 5554 type 2, so the left page shows 4, the
        // right page the one type 1 call and the middle page the two type 2 calls.
        call("5551", 0, 0, 600, 65);
        call("5552", 1, 0, 605, 20);
        call("5553", 2, 0, 610, 0);
        call("5554", 2, 1, 610, 0);
        open();
        assertPage(0);
        assertEquals(4, list(log.leftFragment).getCount());
        click(log.rightTab);
        assertPage(2);
        assertEquals(1, list(log.rightFragment).getCount());
        assertEquals("5552", text(list(log.rightFragment).getChildAt(0), R.id.pcl_name));
        swipe(50, 400);
        assertPage(1);
        assertEquals(2, list(log.middleFragment).getCount());
        View delete = log.findViewById(R.id.delete_call_log);
        // The delete button turns on edit mode for the page in view and switches its own icon to
        // ic_delete.
        click(delete);
        assertTrue(log.middleFragment.editMode);
        assertTrue(shows(delete, android.R.drawable.ic_delete));
        // Leaving the middle page ends its edit mode and brings back the ic_menu_delete icon.
        swipe(400, 50);
        assertPage(2);
        assertFalse(log.middleFragment.editMode);
        assertTrue(shows(delete, android.R.drawable.ic_menu_delete));
        click(log.leftTab);
        assertPage(0);
    }

    @Test
    public void deleteCheckedRowsAllOfAPageAndOneByContextMenu() throws Exception {
        // Sixty type 1 calls, "70" to "759", two days back, then three today; newest first, the
        // left list starts 5553, 5552, 5551, 759.
        for (int i = 0; i < 60; i++) call("7" + i, 1, 2, i, 9);
        call("5551", 0, 0, 600, 65);
        call("5552", 2, 0, 605, 0);
        call("5553", 0, 0, 610, 20);
        open();
        ListView all = list(log.leftFragment);
        View delete = log.findViewById(R.id.delete_call_log);
        click(delete);
        assertEquals(View.VISIBLE, all.getChildAt(0).findViewById(R.id.item_select).getVisibility());
        // Rows 0 and 2 are 5553 and 5551; deleting them leaves 5552 first and 759 next, and ends
        // edit mode.
        row(all, 0).performClick();
        row(all, 2).performClick();
        click(log.leftFragment.getView().findViewById(R.id.take_action));
        assertFalse(log.leftFragment.editMode);
        assertEquals("5552", text(all.getChildAt(0), R.id.pcl_name));
        assertEquals("759", text(all.getChildAt(1), R.id.pcl_name));

        click(log.rightTab);
        click(delete);
        // Select all on the right page removes all 60 type 1 calls, not only the 50 loaded, since
        // afterwards the left list keeps just 5552.
        log.rightFragment.getView().findViewById(R.id.edit_option_select_all).performClick();
        click(log.rightFragment.getView().findViewById(R.id.take_action));
        assertEquals(0, list(log.rightFragment).getCount());
        assertEquals(1, all.getCount());

        click(log.leftTab);
        // A long click opens a dialog whose first item is Delete; choosing it removes the last
        // row.
        row(all, 0).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, all.getCount());
    }

    @Test
    public void clickOnARowPutsItsNumberInTheDialerPad() throws Exception {
        call("5552", 1, 0, 605, 20);
        call("5553", 2, 0, 610, 0);
        open();
        click(log.middleTab);
        // The middle page holds only the type 2 call 5553. Clicking it brings the dialer's window
        // into root_content with that number in its pad.
        click(row(list(log.middleFragment), 0));
        ITelMobileDialerGUI gui = (ITelMobileDialerGUI) root.getLocalActivityManager().getActivity(ITelMobileDialerGUI.class.getName());
        assertSame(gui.getWindow().getDecorView(), ((ViewGroup) root.findViewById(R.id.root_content)).getChildAt(0));
        assertEquals("5553", gui.numberView.getText().toString());
    }

    @Test
    public void dayHeadersFollowTheCalendarDayOnEveryPage() throws Exception {
        for (int d = 0; d < 3; d++) {
            // Each of the last three days gets a missed call at 00:01 and one at 22:00, so on both
            // the all and the missed page a day header sits on every second row.
            call("1" + d, 2, d, 1, 0);
            call("2" + d, 2, d, 1320, 0);
        }
        open();
        // Newest first the rows are 20, 10, 21, 11, 22, 12; null marks a row without a header.
        String[] headers = { app.getString(R.string.today), null, app.getString(R.string.yesterday), null,
                day(at(2, 0)), null };
        for (Fragment page : new Fragment[] { log.leftFragment, log.middleFragment }) {
            click(page == log.leftFragment ? log.leftTab : log.middleTab);
            for (int i = 0; i < 6; i++) {
                View row = list(page).getChildAt(i);
                assertEquals(headers[i] != null, header(row));
                if (headers[i] != null) assertEquals(headers[i], text(row, R.id.header));
            }
        }
    }

    @Test
    public void deleteTakesTheIdsStillCheckedAndUncheckingDropsSelectAll() throws Exception {
        // Type 1 calls 800 to 803 today, newest first 803, 802, 801, 800; 5553 is type 2 and shows
        // only on the left.
        for (int i = 0; i < 4; i++) call("80" + i, 1, 0, 600 + i, 10);
        call("5553", 2, 0, 610, 0);
        open();
        click(log.rightTab);
        View delete = log.findViewById(R.id.delete_call_log), take = log.rightFragment.getView().findViewById(R.id.take_action);
        ListView list = list(log.rightFragment);
        click(delete);
        // Taking action with nothing checked deletes nothing.
        click(take);
        assertEquals(4, list.getCount());
        click(delete);
        // Rows 0, 1, 2 are 803, 802, 801; toggling row 1 twice leaves 803 and 801 checked, so only
        // they go and 802 and 800 stay.
        for (int i : new int[] { 0, 1, 2, 1 }) row(list, i).performClick();
        click(take);
        assertEquals(2, list.getCount());
        assertEquals("802", text(list.getChildAt(0), R.id.pcl_name));
        assertEquals("800", text(list.getChildAt(1), R.id.pcl_name));
        click(delete);
        CheckBox all = (CheckBox) log.rightFragment.getView().findViewById(R.id.edit_option_select_all);
        // Select all checks every row. Unchecking row 0 (802) clears the select-all box and leaves
        // only 800 checked, so 802 remains and the left page keeps 802 and 5553.
        click(all);
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.item_select)).isChecked());
        row(list, 0).performClick();
        assertFalse(all.isChecked());
        click(take);
        assertEquals(1, list.getCount());
        assertEquals("802", text(list.getChildAt(0), R.id.pcl_name));
        assertEquals(2, list(log.leftFragment).getCount());
    }
}
