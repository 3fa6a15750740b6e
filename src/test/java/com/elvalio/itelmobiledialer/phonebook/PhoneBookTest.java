/*
 * Tests the contacts tab against a fake contacts provider. Book is registered under the
 * ContactsContract authority and backed by an in-memory SQLite database that contact fills with
 * rows, and setup then signs account 1001 in and opens the tab inside RootActivity. The tests
 * drive the list, the alphabet side index, the pager tabs, the details page and its number
 * options. They check the rows shown, the intents the screens start and the rows Book holds
 * afterwards. Book.db is static and replaced each time onCreate runs, so the static helpers read
 * whatever the current test seeded.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.*;
import android.database.*;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.view.*;
import android.widget.*;

import com.elvalio.itelmobiledialer.AppTest;
import com.elvalio.itelmobiledialer.SipPeer;
import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PhoneBookTest extends AppTest {
    /** The phone's contacts: in-memory tables answering the app's queries. */
    public static class Book extends ContentProvider {
        /**
         * Static so that contact and starred can reach the database without the provider instance.
         */
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens a database that exists only in memory, so nothing outlives the
            // test.
            db = SQLiteDatabase.create(null);
            // Table c has one row per contact, holding the Contacts columns the app reads; data15
            // holds the photo blob, and the untyped columns accept any value.
            db.execSQL("CREATE TABLE c(_id INTEGER PRIMARY KEY, display_name, lookup, starred, has_phone_number, photo_id, data15)");
            // Table p holds the phone numbers: data1 is the number, and contact_id links it to c.
            db.execSQL("CREATE TABLE p(contact_id INTEGER, data1)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] cols, String sel, String[] args, String sort) {
            List<String> s = uri.getPathSegments();
            // The first path segment picks the table. data gives the phones; phone_lookup joins
            // contacts to phones and replaces the selection with an exact number match;
            // contacts/filter/x adds a name prefix match; contacts/id/… selects that contact
            // alone. Any other root returns null.
            String t = "c";
            if (s.get(0).equals("data")) t = "p"; // phones
            else if (s.get(0).equals("phone_lookup")) {
                t = "c JOIN p ON _id=contact_id";
                // sqlEscapeString quotes the number, so a value such as +1 (555) 010-1 is compared
                // literally.
                sel = "data1=" + DatabaseUtils.sqlEscapeString(s.get(1));
            } else if (!s.get(0).equals("contacts")) return null;
            else if (s.size() > 2 && s.get(1).equals("filter")) sel += " AND display_name LIKE " + DatabaseUtils.sqlEscapeString(s.get(2) + "%");
            else if (s.size() > 2) sel = "_id=" + s.get(1); // photo
            // SQLite has no LOCALIZED collation, so the sort is rewritten to NOCASE; that puts
            // carl between Bob Stone and Dora.
            Cursor c = db.query(t, cols, sel, args, null, null, sort == null ? null : sort.replace("LOCALIZED", "NOCASE"));
            // Each cursor watches the Contacts URI, so the notifyChange in update makes loaded
            // lists query again.
            c.setNotificationUri(getContext().getContentResolver(), Contacts.CONTENT_URI);
            return c;
        }

        @Override
        public int update(Uri uri, ContentValues v, String sel, String[] args) {
            // Only table c is changed, which is where the starred flag lives.
            int n = db.update("c", v, sel, args);
            getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
            return n;
        }

        /** A contact's photo file (contacts/id/photo), as ImageView.setImageURI opens it. */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // ParcelFileDescriptor opens a real file, so the blob is copied to one cache file, and
            // each call overwrites it.
            File f = new File(getContext().getCacheDir(), "photo");
            // Goes through query with the photo URI, which becomes _id=<id>, so the "1" selection
            // is discarded.
            try (Cursor c = query(uri, new String[] { "data15" }, "1", null, null)) {
                c.moveToFirst();
                Files.write(f.toPath(), c.getBlob(0));
            } catch (IOException e) {
                // A write failure is turned into the only checked exception that openFile
                // declares.
                throw new FileNotFoundException();
            }
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    /**
     * The lookup key is k plus the id. has_phone_number is 1 only when numbers are given, and
     * photo_id is 100 + id with a photo, else 0. Each number becomes one row of p.
     */
    static void contact(int id, String name, int starred, byte[] photo, String... numbers) {
        Book.db.execSQL("INSERT INTO c VALUES(?,?,?,?,?,?,?)",
                new Object[] { id, name, "k" + id, starred, numbers.length > 0 ? 1 : 0, photo == null ? 0 : 100 + id, photo });
        for (String n : numbers) Book.db.execSQL("INSERT INTO p VALUES(?,?)", new Object[] { id, n });
    }

    RootActivity root;
    PhoneBookContainerActivity book;

    /** The phone's contacts, then the app signed in and its contacts tab opened. */
    @Before
    public void openContacts() throws Exception {
        // Registering Book under the contacts authority routes the app's resolver calls to it;
        // create runs onCreate, so each test starts with a fresh database.
        Robolectric.buildContentProvider(Book.class).create(ContactsContract.AUTHORITY);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40x30 PNG; the tests check for width 40 to show that this blob was decoded.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        contact(1, "Alice Smith", 0, png.toByteArray(), "+1 (555) 010-1", "1003");
        contact(2, "Bob Stone", 1, null, "1002");
        // Nobody has no number, and the expected list leaves it out.
        contact(3, "Nobody", 0, null);
        String[] plain = { "Amy", "Ann", "carl", "Dora", "Eve", "Yuri", "Zed", "Zoe" };
        // Ids 5 to 12 with numbers 5550100 to 5550107, so Ann is id 6.
        for (int i = 0; i < plain.length; i++) contact(5 + i, plain[i], 0, null, "555010" + i);
        root = startRegistered("1001");
        root.findViewById(R.id.tab_contacts).performClick();
        // The contacts tab runs as a child activity of RootActivity's LocalActivityManager, looked
        // up by its class name.
        book = (PhoneBookContainerActivity) root.getLocalActivityManager().getActivity(PhoneBookContainerActivity.class.getName());
        waitFor(() -> list().getChildCount() > 0);
    }

    ListView list() {
        return (ListView) book.findViewById(android.R.id.list);
    }

    static String names(ListView list) {
        StringBuilder b = new StringBuilder();
        // Walks the adapter rather than the visible rows, so rows off screen count too; each item
        // is the cursor moved to that row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            b.append(c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME))).append(',');
        }
        return b.toString();
    }

    static void touch(View v, int action, float y) {
        // The event is at x 5 and the given y; the main looper is then drained so that the posted
        // UI work runs.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, y, 0));
        idle();
    }

    void back() {
        // A full press, down then up, as the system would deliver it.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static long starred() { // Ann's star in the phone's contacts
        // Ann is id 6, from the setup loop.
        return DatabaseUtils.longForQuery(Book.db, "SELECT starred FROM c WHERE _id=6", null);
    }

    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void listsContactsWithNumbersSortedJumpsByLetterAndSearches() throws Exception {
        // Sorted without regard to case through NOCASE; Nobody is absent because it has no number.
        assertEquals("Alice Smith,Amy,Ann,Bob Stone,carl,Dora,Eve,Yuri,Zed,Zoe,", names(list()));
        assertEquals(View.GONE, book.findViewById(android.R.id.empty).getVisibility());
        // Row 0 is Alice Smith, whose photo is served through Book.openFile.
        assertEquals(40, ((BitmapDrawable) ((ImageView) list().getChildAt(0).findViewById(R.id.contact_image)).getDrawable()).getBitmap().getWidth());
        View side = book.findViewById(R.id.side_index), bubble = book.findViewById(R.id.scroll_text);
        // The seven sections share the index height equally; y = 2.5/7 of it falls in the third
        // band, C, and carl is at list position 4, after Alice Smith, Amy, Ann and Bob Stone.
        touch(side, MotionEvent.ACTION_DOWN, side.getHeight() * 2.5f / 7); // A B C D E Y Z: the third
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals("C", text(bubble));
        assertEquals(4, list().getFirstVisiblePosition());
        // Lifting the finger hides the letter bubble.
        touch(side, MotionEvent.ACTION_UP, 0);
        assertNotEquals(View.VISIBLE, bubble.getVisibility());
        ((EditText) book.findViewById(R.id.searchText)).setText("Do");
        waitFor(() -> names(list()).equals("Dora,"));
    }

    /** The list shown on the current page of the pager. */
    ListView page() {
        ViewGroup pager = (ViewGroup) book.findViewById(R.id.viewPager);
        View v = null;
        // Returns the first child that is shown, since the pager can keep other pages attached
        // beside the current one.
        for (int i = 0; v == null || !v.isShown(); i++) v = pager.getChildAt(i);
        // A page is either the list itself or a layout holding android.R.id.list.
        return (ListView) (v instanceof ListView ? v : v.findViewById(android.R.id.list));
    }

    @Test
    public void tabsSwitchPagesAndSubscribedNumbersShowPresence() throws Exception {
        // Registers account 1002, Bob Stone's number, so that a presence message can come from it.
        SipPeer bob = new SipPeer(server.port(), "1002", "secret1002");
        bob.register();
        // The presence body is the state, then the status text.
        bob.send("MESSAGE", null, "presence1", "", "application/x-presence", "busy\nIn a meeting");
        TextView subscribed = (TextView) book.findViewById(R.id.subscribed_numbers_tab);
        subscribed.performClick();
        waitFor(() -> page().getChildCount() == 1);
        View row = page().getChildAt(0);
        assertEquals("Bob Stone", text(row.findViewById(R.id.name)));
        assertEquals("In a meeting", text(row.findViewById(R.id.status)));
        assertEquals(android.R.drawable.presence_busy,
                shadowOf(((ImageView) row.findViewById(R.id.state)).getDrawable()).getCreatedFromResId());
        TextView favourites = (TextView) book.findViewById(R.id.favourites_tab);
        favourites.performClick();
        idle();
        assertEquals("Bob Stone,", names(page()));
        assertEquals(book.getColor(R.color.white), favourites.getCurrentTextColor());
        book.findViewById(R.id.all_tab).performClick();
        idle();
        // Back on All, the current page is the same list that setup waited on.
        assertSame(list(), page());
    }

    @Test
    public void detailsSendCallSmsImsToRootAndBackClosesOptionsThenDetails() throws Exception {
        // Alice's second number, 1003, is registered as a peer, so the call to it can be seen
        // arriving as an INVITE.
        SipPeer carol = new SipPeer(server.port(), "1003", "secret1003");
        carol.register();
        list().getChildAt(0).performClick();
        idle();
        assertEquals("Alice Smith", text(book.findViewById(R.id.display_name)));
        assertEquals(40, ((BitmapDrawable) ((ImageView) book.findViewById(R.id.contact_image)).getDrawable()).getBitmap().getWidth());
        ListView numbers = (ListView) book.findViewById(R.id.phoneno);
        View options = book.findViewById(R.id.show_options_layout);
        // Alice's two numbers, +1 (555) 010-1 and 1003.
        assertEquals(2, numbers.getCount());
        int[] buttons = { R.id.call_button, R.id.sms_button, R.id.ims_button };
        for (int i = 0; i < 3; i++) {
            // The call uses row 1 (1003), the SMS row 0 (the +1 number) and the IMS row 1 again;
            // each button closes the options panel.
            numbers.getChildAt(i == 1 ? 0 : 1).performClick();
            assertEquals(View.VISIBLE, options.getVisibility());
            book.findViewById(buttons[i]).performClick();
            waitFor(() -> options.getVisibility() == View.GONE);
        }
        waitFor(() -> carol.request("INVITE") != null);
        // getNextStartedActivity takes the most recent start first, so the intents come back in
        // reverse order: IMS, SMS, call.
        Intent ims = started(), sms = started(), call = started();
        assertEquals("1003", call.getStringExtra("number"));
        assertTrue(call.getComponent().getClassName().endsWith("CallFrameGUIActivity"));
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Only the digits of +1 (555) 010-1 are kept in the SMS URI.
        assertEquals("smsto:15550101", sms.getDataString());
        assertTrue(ims.getComponent().getClassName().endsWith("SendMessageActivity"));
        assertEquals("1003", ims.getStringExtra("number"));
        numbers.getChildAt(0).performClick();
        // The first back closes the options panel that the click above opened, and the details
        // stay on screen.
        back();
        assertEquals(View.GONE, options.getVisibility());
        assertNotNull(book.findViewById(R.id.phoneno));
        back();
        assertNull(book.findViewById(R.id.phoneno));
        assertTrue(list().isShown());
        // The third back leaves the contacts tab, so the dialer GUI's window becomes the first
        // child of root_content.
        back();
        assertSame(root.getLocalActivityManager().getActivity(ITelMobileDialerGUI.class.getName()).getWindow().getDecorView(),
                ((ViewGroup) root.findViewById(R.id.root_content)).getChildAt(0));
    }

    @Test
    public void starTogglesTheFavouriteAndEditOpensTheContact() throws Exception {
        // Row 2 is Ann, id 6, who is not starred.
        list().getChildAt(2).performClick();
        idle();
        View star = book.findViewById(R.id.fav);
        assertEquals(android.R.drawable.btn_star_big_off, shadowOf(star.getBackground()).getCreatedFromResId());
        // The star changes its drawable at once and writes starred = 1 through Book.update.
        star.performClick();
        assertEquals(android.R.drawable.btn_star_big_on, shadowOf(star.getBackground()).getCreatedFromResId());
        assertEquals(1, starred());
        book.findViewById(R.id.edit).performClick();
        Intent edit = started();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(ContentUris.withAppendedId(Contacts.CONTENT_URI, 6), edit.getData());
        back();
        book.findViewById(R.id.favourites_tab).performClick();
        // Book.update's notifyChange refreshes the favourites, which now list Ann and the already
        // starred Bob Stone.
        waitFor(() -> names(page()).equals("Ann,Bob Stone,"));
        page().getChildAt(0).performClick();
        idle();
        book.findViewById(R.id.fav).performClick();
        assertEquals(0, starred());
        back();
        // Once back on the list, the favourites no longer include Ann after she is unstarred.
        waitFor(() -> names(page()).equals("Bob Stone,"));
    }

    @Test
    public void addContactOpensTheNewContactScreen() {
        book.findViewById(R.id.add_contact).performClick();
        Intent add = started();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(Contacts.CONTENT_URI, add.getData());
    }

    @Test
    public void sectionIndexAndSideIndexTouchMapping() {
        MatrixCursor names = new MatrixCursor(new String[] { "display_name" });
        for (String n : new String[] { "Alice", "anna", "bob", "Bob B", null, "Zoe" }) names.addRow(new Object[] { n });
        // The cursor is left at row 1 so that the check below can show the position is restored
        // after the scan.
        names.moveToPosition(1);
        // Each entry is a letter and the first position that has it. Case is folded, so anna joins
        // A and bob joins B, and a null name falls under #.
        assertEquals("[[A, 0], [B, 2], [#, 4], [Z, 5]]",
                Arrays.deepToString(CustomLinearLayout.buildSectionIndex(names, "display_name").toArray()));
        assertEquals(1, names.getPosition());
        View side = book.findViewById(R.id.side_index), bubble = book.findViewById(R.id.scroll_text);
        touch(side, MotionEvent.ACTION_DOWN, -20); // above the index: first section
        assertEquals("A", text(bubble));
        touch(side, MotionEvent.ACTION_MOVE, side.getHeight() - 1); // dragged to the bottom: last section
        assertEquals("Z", text(bubble));
        // Dragging to Z brings the last row, Zoe at position 9, into view.
        assertEquals(9, list().getLastVisiblePosition());
        touch(side, MotionEvent.ACTION_UP, side.getHeight() - 1);
        touch(side, MotionEvent.ACTION_DOWN, side.getHeight() + 50); // below: clamped to the last
        assertEquals("Z", text(bubble));
    }
}
