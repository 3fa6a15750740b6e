/*
 * Drives the dialer tab of RootActivity under Robolectric: pad buttons and hardware keys, contact
 * picking, a number handed back by another screen, the add-contact editor, the rate and minutes
 * lookup, and the account and balance info line. Contacts is an in-memory SQLite content provider
 * registered under the contacts authority, so the dialer's contact queries read tables that each
 * test fills through add. Each test calls start first: it creates that provider, calls account
 * with the user, builds the activity through setup, keeps its dialer tab in gui and waits for
 * SIPProvider to report registration. press and pick then act on gui and root.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppTest;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DialerPadTest extends AppTest {
    /** The phone's contacts provider: contacts, data (phones, emails), phone_lookup. */
    public static class Contacts extends ContentProvider {
        /**
         * Static so the provider instance and the static add helper use the same database;
         * onCreate replaces it, so each start begins with empty tables.
         */
        static SQLiteDatabase db;

        public boolean onCreate() {
            // A null path gives an in-memory database, so no rows survive from one test to the
            // next.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table contacts(_id integer primary key, display_name)");
            db.execSQL("create table data(_id integer primary key, contact_id integer, kind, data1, data2)");
            // Joins each contact with its rows of kind 'phones' and exposes data1 as number, so
            // e-mail rows never appear here.
            db.execSQL("create view phone_lookup as select contacts._id, display_name, data1 number from contacts join data on contacts._id = contact_id where kind = 'phones'");
            return true;
        }

        /**
         * The first path segment picks the table or view. A second segment becomes an equality
         * filter on a column chosen by that table: kind for data, number for phone_lookup, _id for
         * anything else; for example contacts/2 selects the contact whose _id is '2'. Projection,
         * selection, arguments and sort order are passed through unchanged.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            List<String> path = u.getPathSegments();
            SQLiteQueryBuilder q = new SQLiteQueryBuilder();
            q.setTables(path.get(0));
            if (path.size() > 1) q.appendWhere(Map.of("data", "kind", "phone_lookup", "number").getOrDefault(path.get(0), "_id") + "='" + path.get(1) + "'");
            return q.query(db, p, s, a, null, null, o);
        }

        /** data: e-mail addresses (with '@') and numbers */
        static void add(long id, String name, String... data) {
            // The contact keeps the caller's id, so a pick URI built with that id finds it; each
            // data entry then gets its own row.
            db.execSQL("insert into contacts values(?,?)", new Object[] { id, name });
            for (String d : data)
                db.execSQL("insert into data(contact_id,kind,data1) values(?,?,?)", new Object[] { id, d.contains("@") ? "emails" : "phones", d });
        }

        /**
         * The remaining operations do nothing: no type is reported and no write reaches the
         * database.
         */
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Set by start: controller pauses and resumes the activity, root receives keys and menu
     * clicks, and gui is the dialer tab whose views the assertions read.
     */
    ActivityController<RootActivity> controller;
    RootActivity root;
    ITelMobileDialerGUI gui;

    void start(String user) throws InterruptedException {
        // The provider has to exist before the activity is built, or the dialer's queries on the
        // contacts authority would find no provider.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        account(user);
        root = (controller = Robolectric.buildActivity(RootActivity.class).setup()).get();
        gui = root.dialer();
        waitFor(() -> SIPProvider.registered);
    }

    void press(int... buttons) {
        // Clicks run in argument order, each through the view with that id in the dialer tab.
        for (int b : buttons) gui.findViewById(b).performClick();
    }

    static String text(TextView v) {
        return v.getText().toString();
    }

    @Test
    public void padAndKeysEnterDigitsWithTonesAndEdit() throws Exception {
        start("1001");
        // Clears tones played before this point, so the list below holds only this test's presses.
        ShadowToneGenerator.reset();
        press(R.id.button_1, R.id.button_2, R.id.button_star, R.id.button_hash);
        // Puts the cursor after the 1: the 9 and the 7 are inserted there, which turns "12*#" into
        // "1972*#". In the tone list, star and hash appear as ToneGenerator's DTMF types 10 and
        // 11.
        gui.numberView.setSelection(1);
        press(R.id.button_9);
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
        assertEquals("1972*#", text(gui.numberView));
        assertEquals(List.of(1, 2, 10, 11, 9, 7), ShadowToneGenerator.getPlayedTones().stream().map(t -> t.type()).toList());
        // The cursor sits after the 7, so the DEL key removes the 7 and the delete button then
        // removes the 9, leaving "12*#".
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        press(R.id.delete);
        assertEquals("12*#", text(gui.numberView));
        // With everything selected, the next digit replaces the whole text.
        gui.numberView.selectAll();
        press(R.id.button_0);
        assertEquals("0", text(gui.numberView));
        // 25 eights after the "0" would make 26 characters, but the field stops at 22: the first
        // 21 eights are kept and the last four are dropped.
        for (int i = 0; i < 25; i++) press(R.id.button_8);
        assertEquals(22, text(gui.numberView).length());
        // A long click on the number clears it.
        gui.numberView.performLongClick();
        assertEquals("", text(gui.numberView));
    }

    /**
     * The menu only starts an ACTION_PICK request; the test then hands the contact's URI to gui
     * itself, with request code 0.
     */
    void pick(long contact) {
        shadowOf(root).clickMenuItem(R.id.menu_pick_contact);
        assertEquals(Intent.ACTION_PICK, shadowOf(root).getNextStartedActivityForResult().intent.getAction());
        // ActivityGroup hands the result to the tab that asked (Robolectric loses the tab's id on the way)
        gui.onActivityResult(0, RootActivity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact)));
    }

    @Test
    public void pickedContactFillsThePad() throws Exception {
        start("1001");
        // Ann has one number, Bob has two numbers and an e-mail, and Cy has only an e-mail.
        Contacts.add(1, "Ann", "+1 (23) 4-5");
        Contacts.add(2, "Bob", "0171 111", "+44 20 7946", "bob@example.org");
        Contacts.add(3, "Cy", "cy@example.org");
        pick(1);
        // Every non-digit is dropped, the plus sign included: "+1 (23) 4-5" becomes "12345".
        assertEquals("12345", text(gui.numberView));
        pick(2);
        // With more than one number, a dialog titled with the contact's name offers them; item 1
        // is Bob's second number, "+44 20 7946", which becomes "44207946".
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Bob", dialog.getTitle());
        dialog.clickOnItem(1);
        assertEquals("44207946", text(gui.numberView));
        pick(3);
        // A contact with only an e-mail gives a toast and leaves the typed number as it was.
        assertEquals(gui.getString(R.string.no_number_found), ShadowToast.getTextOfLatestToast());
        assertEquals("44207946", text(gui.numberView));
    }

    @Test
    public void numberHandedBackAsRequest2FillsThePad() throws Exception {
        start("1001");
        root.onNumberPicked("+49 30-123"); // as the call log does with a tapped row
        // A number handed back this way is shown as given, with its plus sign, spaces and dash.
        assertEquals("+49 30-123", text(gui.numberView));
    }

    @Test
    public void addContactOpensTheContactEditorWithTheNumber() throws Exception {
        start("1001");
        // Types 42, then asks for the contact editor.
        press(R.id.button_4, R.id.button_2, R.id.add_contact);
        Intent editor = shadowOf(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, editor.getAction());
        assertEquals("42", editor.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void rateAndMinutesOfTheTypedNumberComeFromTheServer() throws Exception {
        start("1002");
        int[] answers = {0}; // one rate request a typed digit: a late answer must not follow the next number's
        // Counts only broadcasts on the dialpad action that carry a rate extra.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { if (i.hasExtra("rate")) answers[0]++; }
        }, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        press(R.id.button_2, R.id.button_3, R.id.button_4);
        // Three digits mean three answers. 116.67 equals user 1002's balance of 10.50 divided by
        // the rate 0.0900 (116.666...), rounded to two places.
        waitFor(() -> answers[0] == 3 && !text(gui.costView).isEmpty());
        assertEquals("Rate: 0.0900", text(gui.rateView));
        assertEquals("Minutes: 116.67", text(gui.costView));
        // A 7 at the front makes the number 7234; both fields must empty for that number.
        gui.numberView.setSelection(0);
        press(R.id.button_7);
        waitFor(() -> text(gui.rateView).isEmpty() && text(gui.costView).isEmpty());
    }

    @Test
    public void infoLineShowsAccountAndBalanceAndFollowsTheirChange() throws Exception {
        start("1001");
        waitFor(() -> text(gui.upperText).equals("1001 balance: 25.00")); // aapt makes one space of two
        // The settings screen is built from the intent the menu started for a result.
        shadowOf(root).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(root).getNextStartedActivityForResult().intent).setup().get();
        settings.field(R.id.username).setText("1002");
        settings.field(R.id.password).setText("secret1002");
        settings.findViewById(R.id.settings_save).performClick();
        // The new account reaches the info line only after the activity is paused and resumed.
        controller.pause().resume();
        waitFor(() -> text(gui.upperText).equals("1002 balance: 10.50"));
    }
}
