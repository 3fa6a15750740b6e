/*
 * Exercises the messages tab that RootActivity hosts as IMSFragmentActivity, with a conversations
 * page, a groups page and a status page. Each test calls open to register as 1001 and switch to
 * the tab. Data then arrives either straight through CallLogDatabase or through SipPeer accounts
 * that register with the server and send messages, presence and group commands. A ListView has
 * rows only after layout, so the helpers measure and lay it out before reading children, and they
 * find rows by the name shown rather than by position. waitFor polls until SIP traffic has reached
 * the database and the views.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;

import com.elvalio.itelmobiledialer.AppTest;
import com.elvalio.itelmobiledialer.SipPeer;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static android.graphics.Color.WHITE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The messages tab, signed in as 1001; 1002 and 1003 are other accounts. */
public class MessagingTabTest extends AppTest {
    private RootActivity root;
    private IMSFragmentActivity ims;
    private CallLogDatabase db;

    private void open() throws Exception {
        root = startRegistered("1001");
        db = CallLogDatabase.getInstance(app);
        root.findViewById(R.id.tab_messages).performClick();
        // The tab's activity lives in RootActivity's LocalActivityManager under its class name,
        // and its fragments are reached through the returned instance.
        ims = (IMSFragmentActivity) root.getLocalActivityManager().getActivity(IMSFragmentActivity.class.getName());
    }

    /** Clicks the tab header; the page's list (null: status) */
    private ListView page(int page) {
        // Pages 0, 1 and 2 map to the messages, group_messages and status headers in that order;
        // the status page has no list, hence the null.
        ims.findViewById(new int[]{R.id.messages, R.id.group_messages, R.id.status}[page]).performClick();
        return page == 2 ? null : laid((ListView) (page == 0 ? ims.historyFragment : ims.groupFragment).getView().findViewById(R.id.ims_history));
    }

    private static <V extends View> V laid(V v) {
        // 1 << 30 is the EXACTLY measure mode, so the list is forced to 480 by 1600 pixels;
        // without measure and layout a ListView has no child rows for getChildAt to return.
        v.measure(480 | 1 << 30, 1600 | 1 << 30);
        v.layout(0, 0, 480, 1600);
        return v;
    }

    private static View row(ListView l, int row, int id) {
        // row is an index among the laid-out children, which match adapter positions here because
        // the list is never scrolled.
        return laid(l).getChildAt(row).findViewById(id);
    }

    private static String text(ListView l, int row, int id) {
        View v = row(l, row, id);
        // A gone or invisible view reads as null, so tests can treat a hidden badge or header as
        // absent.
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    private static int at(ListView l, String name) {
        // Returns the child index of the first row whose visible name equals name, or -1 when no
        // laid-out row shows it.
        for (int i = 0; i < laid(l).getChildCount(); i++) if (name.equals(text(l, i, R.id.pcl_name))) return i;
        return -1;
    }

    /** Another account; presence 1002 busy, others away. */
    private SipPeer peer(String user) throws Exception {
        SipPeer p = new SipPeer(server.port(), user, "secret" + user);
        p.register();
        // The presence body is a status line then a note line, so 1002 reports "busy\nnote 1002"
        // and 1003 reports "away\nnote 1003".
        p.send("MESSAGE", null, SipPeer.id(), "", "application/x-presence", (user.endsWith("2") ? "busy" : "away") + "\nnote " + user);
        return p;
    }

    private static void group(SipPeer p, String name, String text) throws Exception {
        // The body of the reply to create is taken as the new group's id, with 1001 and 1003
        // listed as members beside the sending peer; the text is then posted to the group through
        // the X-Group header.
        String id = SipPeer.body(p.await(p.send("MESSAGE", null, SipPeer.id(), "", "application/x-group", "create\n" + name + "\n1001;1003")));
        p.await(p.send("MESSAGE", null, SipPeer.id(), "X-Group: " + id + "\r\n", "text/plain", text));
    }

    /** Selection mode, the named rows (and select-all) clicked, take_action. */
    private void delete(int page, boolean all, String... names) {
        ListView l = page(page);
        ims.findViewById(R.id.delete_ims_log).performClick();
        View v = (page == 0 ? ims.historyFragment : ims.groupFragment).getView();
        if (all) v.findViewById(R.id.edit_option_select_all).performClick();
        // Each named row's checkbox is clicked after the optional select-all, so on a select-all
        // pass a named row ends up unchecked rather than checked.
        for (String n : names) row(l, at(l, n), R.id.item_select).performClick();
        v.findViewById(R.id.take_action).performClick();
    }

    private static boolean got(SipPeer p, String presence) {
        // Matches any MESSAGE whose body begins with the given text; callers pass "user\nstatus\n"
        // so the prefix also pins the status.
        return p.received.stream().anyMatch(m -> m.startsWith("MESSAGE") && SipPeer.body(m).startsWith(presence));
    }

    @Test
    public void conversationsShowNewestFirstWithDayHeadersAndOpenTheChat() throws Exception {
        open();
        // The stored file message is dated 86400000 ms, one day, back, so it falls under the
        // Yesterday header, while the live message from 1002 is under Today and sorts above it.
        db.addMessage("1003", "[file]:/sdcard/a.jpg", 0, System.currentTimeMillis() - 86400000, null, 200, true);
        ListView l = page(0);
        try (SipPeer peer = peer("1002")) {
            peer.message("1001", "hello there");
            waitFor(() -> laid(l).getCount() == 2);
            assertEquals("1002", text(l, 0, R.id.pcl_name));
            assertEquals(app.getString(R.string.today), text(l, 0, R.id.pcl_header));
            assertEquals(app.getString(R.string.yesterday), text(l, 1, R.id.pcl_header));
            assertEquals(app.getString(R.string.ft_sending_successful), text(l, 1, R.id.pcl_duration));
            ((EditText) ims.findViewById(R.id.searchText)).setText("1003");
            // Typing 1003 in the search box filters the list down to that conversation alone.
            assertEquals(1, laid(l).getCount());
            row(l, 0, R.id.pcl_content).performClick();
            var chat = shadowOf(root).getNextStartedActivity();
            assertTrue(chat.getComponent().getClassName().endsWith("SendMessageActivity"));
            assertEquals("1003", chat.getStringExtra("number"));
        }
    }

    @Test
    public void groupsPageListsGroupConversations() throws Exception {
        open();
        ListView l = page(1);
        try (SipPeer peer = peer("1002")) {
            peer.message("1001", "private");
            group(peer, "Friends", "hi all");
            // The private message from 1002 does not appear on this page; only the group is
            // counted.
            waitFor(() -> laid(l).getCount() == 1);
            assertEquals("Friends", text(l, 0, R.id.pcl_name));
            // Participants leave out the signed-in 1001, leaving the creator 1002 and the member
            // 1003, which are also the numbers handed to the chat.
            assertEquals("2 Participants", text(l, 0, R.id.pcl_number));
            row(l, 0, R.id.pcl_content).performClick();
            var chat = shadowOf(root).getNextStartedActivity();
            assertEquals("1", chat.getStringExtra("groupid"));
            assertArrayEquals(new String[]{"1002", "1003"}, chat.getStringArrayExtra("selectednumbers"));
        }
    }

    @Test
    public void deleteRemovesTheCheckedConversationsOfEitherPage() throws Exception {
        open();
        db.addMessage("1004", "c", 1, 0, null, 200, true);
        ListView l = page(0);
        try (SipPeer a = peer("1002"); SipPeer b = peer("1003")) {
            a.message("1001", "a");
            b.message("1001", "b");
            group(a, "G1", "x");
            group(b, "G2", "y");
            // Five rows: 1004 from the database, the two private chats and both groups, so the
            // conversations page lists groups too.
            waitFor(() -> laid(l).getCount() == 5);
            delete(1, false, "G2");
            // Deleting G2 on the groups page also drops it from the conversations page.
            waitFor(() -> page(0).getCount() == 4 && at(l, "G2") < 0);
            delete(0, false, "1002", "G1");
            // Only 1003 and 1004 remain, and finishing the action also hides the select-all
            // header.
            waitFor(() -> laid(l).getCount() == 2 && at(l, "G1") < 0 && at(l, "1002") < 0);
            assertEquals(View.GONE, ims.findViewById(R.id.select_all_header).getVisibility());
            // a row unchecked after select-all is kept
            delete(0, true, "1004");
            waitFor(() -> laid(l).getCount() == 1 && at(l, "1004") == 0);
            // Select-all alone clears the last row, leaving the list empty.
            delete(0, true);
            waitFor(() -> laid(l).getCount() == 0);
        }
    }

    @Test
    public void unreadCountsLastUntilTheChatOpens() throws Exception {
        open();
        ListView l = page(0);
        try (SipPeer a = peer("1002")) {
            a.message("1001", "one");
            a.message("1001", "two");
            group(a, "G", "three");
            // Two messages from 1002 give its row a badge of 2, while the one group message gives
            // G a badge of 1.
            waitFor(() -> laid(l).getCount() == 2 && "2".equals(text(l, at(l, "1002"), R.id.notification)));
            assertEquals("1", text(l, at(l, "G"), R.id.notification));
            row(l, at(l, "1002"), R.id.pcl_content).performClick();
            Robolectric.buildActivity(SendMessageActivity.class, shadowOf(root).getNextStartedActivity()).setup();
            // Building and starting the chat for 1002 is enough to hide its badge; the group's
            // count is untouched.
            waitFor(() -> text(l, at(l, "1002"), R.id.notification) == null);
            assertEquals("1", text(l, at(l, "G"), R.id.notification));
        }
    }

    @Test
    public void newChatAndGroupGoThroughThePeoplePicker() throws Exception {
        open();
        try (SipPeer a = peer("1002"); SipPeer b = peer("1003")) {
            a.message("1001", "one");
            // 3 is how 1003's "away" status is stored; waiting for it and for the unread count
            // means the picker's first row carries both a note and a badge.
            waitFor(() -> db.getPresence("1003") == 3 && db.getUnreadCount("1002") == 1);
            ims.findViewById(R.id.create_new_button).performClick();
            var req = shadowOf(ims).getNextStartedActivityForResult();
            var p = Robolectric.buildActivity(IMSPeopleSelectionActivity.class, req.intent).setup().get();
            var people = laid((ListView) p.findViewById(R.id.people_list));
            assertEquals("note 1002", text(people, 0, R.id.status));
            assertEquals("1", text(people, 0, R.id.notification));
            // Rows 0 and 1 are 1002 and 1003; both are checked and the group is named Team before
            // Done.
            people.getChildAt(0).performClick();
            people.getChildAt(1).performClick();
            ((TextView) p.findViewById(R.id.people_group_name)).setText("Team");
            p.findViewById(R.id.people_done).performClick();
            // -1 is RESULT_OK; the picker's own result intent is handed back so the tab starts the
            // group chat with create_group set.
            shadowOf(ims).receiveResult(req.intent, -1, shadowOf(p).getResultIntent());
            var chat = shadowOf(root).getNextStartedActivity();
            assertEquals("Team", chat.getStringExtra("groupname"));
            assertArrayEquals(new String[]{"1002", "1003"}, chat.getStringArrayExtra("selectednumbers"));
            assertTrue(chat.getBooleanExtra("create_group", false));
            page(1);
            ims.groupFragment.getView().findViewById(R.id.create_group_button).performClick();
            req = shadowOf(ims).getNextStartedActivityForResult();
            // Result code 0 is RESULT_CANCELED, which shows the cancelled toast instead of
            // starting a chat.
            shadowOf(ims).receiveResult(req.intent, 0, null);
            assertEquals(app.getString(R.string.selection_cancelled), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void statusIsPublishedAndThePictureUploaded() throws Exception {
        open();
        try (SipPeer a = peer("1002")) {
            page(2);
            ims.findViewById(R.id.ims_status_busy_chek).performClick();
            // Choosing Busy is stored at once in preferences and then published, reaching 1002 as
            // a body that starts with 1001, then busy, then the note line.
            assertEquals("busy", prefs().getString("presence_status", ""));
            waitFor(() -> got(a, "1001\nbusy\n"));
            ims.findViewById(R.id.ims_status_layout).performClick();
            var d = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) shadowOf(d).getView()).setText("x".repeat(600));
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // A 600-character note is cut to 500 before it is stored, and the published body
            // carries it after the status.
            waitFor(() -> prefs().getString("presence_note", "").length() == 500);
            waitFor(() -> got(a, "1001\nbusy\nxxx"));
            ims.findViewById(R.id.upload_image).performClick();
            var req = shadowOf(ims).getNextStartedActivityForResult();
            // the camera writes to the file it is handed
            try (FileOutputStream out = new FileOutputStream(((StatusChangeFragment) ims.fragments.get(2)).imageUri.getPath())) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            shadowOf(ims).receiveResult(req.intent, -1, new android.content.Intent()); // the camera's empty answer
            var owner = (ImageView) ims.findViewById(R.id.ownerImage);
            waitFor(() -> ((BitmapDrawable) owner.getDrawable()).getBitmap().getWidth() == 8);
            // Status 200 from /picture/1001 shows the picture was uploaded to the server under the
            // user's number.
            assertEquals(200, ((HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/picture/1001").openConnection()).getResponseCode());
        }
    }

    @Test
    public void presenceCodesMapBothWays() throws Exception {
        // A stored status of closed must check the offline option and be published as closed once
        // registered.
        prefs().edit().putString("presence_status", "closed").commit();
        open();
        try (SipPeer a = peer("1002"); SipPeer b = peer("1003")) {
            page(2);
            assertTrue(((CheckedTextView) ims.findViewById(R.id.ims_status_offline_chek)).isChecked());
            waitFor(() -> got(a, "1001\nclosed\n"));
            // Registering with Expires: 0 signs 1003 off, after which the database holds 4 for it,
            // while busy 1002 holds 2.
            b.send("REGISTER", null, SipPeer.id(), "Expires: 0\r\n", null, "");
            waitFor(() -> db.getPresence("1002") == 2 && db.getPresence("1003") == 4);
            var people = laid((ListView) Robolectric.buildActivity(IMSPeopleSelectionActivity.class).setup().get().findViewById(R.id.people_list));
            // Row 0 (1002, busy) and row 1 (1003, signed off) must show the busy and offline icons
            // respectively.
            int[] icons = {android.R.drawable.presence_busy, android.R.drawable.presence_offline};
            for (int i = 0; i < 2; i++) assertEquals(icons[i], shadowOf(row(people, i, R.id.state).getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void tabHeadersAndPagerStayInStep() throws Exception {
        open();
        var pager = (ViewPager) ims.findViewById(R.id.viewPager);
        db.addMessage("1003", "hi", 1, System.currentTimeMillis(), null, 200, false);
        waitFor(() -> page(0).getCount() == 1);
        ims.findViewById(R.id.delete_ims_log).performClick();
        // The delete button puts the conversations page into selection mode, and leaving that page
        // must end it.
        assertTrue(ims.historyFragment.selectionMode);
        page(1);
        assertEquals(1, pager.getCurrentItem());
        assertFalse(ims.historyFragment.selectionMode);
        assertEquals(WHITE, ims.groupTab.getCurrentTextColor());
        // Moving the pager directly rather than through a header must still recolour the matching
        // header, and on the status page the delete button is hidden.
        pager.setCurrentItem(2);
        assertEquals(WHITE, ims.statusTab.getCurrentTextColor());
        assertEquals(View.GONE, ims.deleteButton.getVisibility());
        pager.setCurrentItem(0);
        assertEquals(WHITE, ims.messagesTab.getCurrentTextColor());
        // Back on page 0 the create button shows again.
        assertEquals(View.VISIBLE, ims.createButton.getVisibility());
    }
}
