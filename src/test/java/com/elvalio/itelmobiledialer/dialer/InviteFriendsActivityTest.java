/*
 * Drives the invite-friends screen under Robolectric. openInvite seeds three contacts (Ann with
 * two numbers and an address, Bob with only an address, Cy with only a number), registers as 1001
 * and opens the screen from RootActivity's menu. It keeps the screen's controller, activity and
 * first ListView in fields that every test shares. Helpers find views by type, click buttons and
 * rows, and confirm the invite dialog. Each test then checks the SMS shadow, the started mail
 * intent, toasts or the registration header.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.elvalio.itelmobiledialer.AppTest;
import com.elvalio.itelmobiledialer.dialer.DialerPadTest.Contacts;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class InviteFriendsActivityTest extends AppTest {
    ActivityController<InviteFriendsActivity> screen;
    InviteFriendsActivity invite;
    ListView list;

    @Before
    public void openInvite() throws Exception {
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        Contacts.add(1, "Ann", "+1 555 2", "+1 555 1", "ann@example.org");
        Contacts.add(2, "Bob", "bob@example.org");
        Contacts.add(3, "Cy", "+44 20 7946");
        RootActivity root = startRegistered("1001");
        shadowOf(root).clickMenuItem(R.id.menu_invite);
        // The intent RootActivity started from the menu is replayed into a new controller, and
        // setup runs it through create, start and resume.
        screen = Robolectric.buildActivity(InviteFriendsActivity.class, shadowOf(root).getNextStartedActivity()).setup();
        invite = screen.get();
        list = all(invite.getWindow().getDecorView(), ListView.class).get(0);
    }

    /**
     * Walks the tree depth-first, the view itself before its children in index order, so indexes
     * into the result stay stable for one layout; a view that is not a ViewGroup ends the loop at
     * once and adds only itself when it matches.
     */
    static <T> List<T> all(View v, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(v)) found.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            found.addAll(all(((ViewGroup) v).getChildAt(i), type));
        return found;
    }

    void press(int button) {
        // The index counts Buttons in tree order across the whole window, so 0 and 1 reach SMS and
        // E-mail only while no other Button comes before them.
        all(invite.getWindow().getDecorView(), Button.class).get(button).performClick();
    }

    void choose(int... rows) {
        // Clicks go through the list's item-click path with no row view, passing the adapter's id
        // for that position.
        for (int row : rows) list.performItemClick(null, row, list.getItemIdAtPosition(row));
    }

    /** SMS (0) or E-mail (1), then Yes. */
    void invite(int button) throws InterruptedException {
        press(button);
        // Confirms with the positive button of the newest dialog, which press is expected to have
        // just opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    @Test
    public void opensFromTheMenuWithContactsAndRegistrationStatus() throws Exception {
        waitFor(() -> ((TextView) invite.findViewById(R.id.registration_text)).getText().toString().equals("Registered"));
        assertEquals(R.drawable.active, shadowOf(((ImageView) invite.findViewById(R.id.registration_status)).getDrawable()).getCreatedFromResId());
        assertEquals(3, list.getCount());
        // Column 1 of the row's cursor holds the name; Bob at row 1 fixes the order Ann, Bob, Cy
        // that the other tests index by.
        assertEquals("Bob", ((Cursor) list.getItemAtPosition(1)).getString(1));
        screen.pause().stop().destroy(); // a closed screen hears the dialer no more
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.dialer.dialpad_intent_filter").putExtra("status", "Gone"));
        waitFor(() -> true);
        assertEquals("Registered", ((TextView) invite.findViewById(R.id.registration_text)).getText().toString());
    }

    @Test
    public void smsInvitationGoesToTheFirstNumberOfEachChosenContact() throws Exception {
        // Only Ann (row 0) and Cy have numbers; Ann is clicked last, and the last SMS goes to her,
        // to +1 555 1 of her two numbers.
        choose(2, 1, 0); // Bob has no number
        invite(0);
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+1 555 1", sent.getDestinationAddress());
        assertEquals("Hi, I use Sweet Phone for cheap calls. Try it!", sent.getText());
    }

    @Test
    public void emailInvitationOpensAComposerToTheChosenAddresses() throws Exception {
        choose(0, 1, 2);
        invite(1);
        Intent mail = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // Cy has no address, so only two recipients remain, Ann before Bob.
        assertArrayEquals(new String[] { "ann@example.org", "bob@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Clicking rows 0 and 1 again unchecks Ann and Bob, leaving only Cy, so no chosen contact
        // has an address.
        choose(0, 1);
        // Clearing the dialog record lets the null check below show that the E-mail button opened
        // no new dialog.
        ShadowAlertDialog.reset();
        press(1);
        assertEquals(invite.getString(R.string.no_email_alert), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    AlertDialog menu(int item, String typed) {
        shadowOf(invite).clickMenuItem(item);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Types into the first EditText of the dialog the menu item just opened, and returns the
        // dialog so the caller decides how it closes.
        all(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(typed);
        return dialog;
    }

    @Test
    public void menuInvitesATypedNumberOrAddressAndCancelDoesNothing() throws Exception {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        sms.clearLastSentTextMessageParams();
        // Two dialogs closed without Yes, one by cancel and one by its negative button, must leave
        // no SMS and no started activity.
        menu(R.id.send_sms, "+8801722").cancel();
        menu(R.id.send_email, "eve@example.org").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertNull(sms.getLastSentTextMessageParams());
        assertNull(shadowOf(invite).getNextStartedActivity());
        menu(R.id.send_sms, "+8801711").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        menu(R.id.send_email, "dan@example.org").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals("+8801711", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertArrayEquals(new String[] { "dan@example.org" }, shadowOf(invite).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
