/*
 * Exercises RootActivity as the hub that shows the dialer, call log, contacts and messages screens
 * as tabs, together with sign-in, the settings round trip, operator code entry, the no-network
 * dialog, exit, the registration state on other screens, and the back key. start only builds the
 * activity; signIn first calls account, then waits for SIPProvider registration. The helpers run
 * the main looper after each click or key, so queued work and dialogs settle before the
 * assertions. opened and settings turn the intent the root started last into a running activity,
 * and leave passes a settings result back to the dialer before a pause and resume. SipPeer clients
 * on the test server's port show from outside whether the server still holds an account.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppTest;
import com.elvalio.itelmobiledialer.SipPeer;
import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.ims.IMSFragmentActivity;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookContainerActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.DatagramSocket;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The hub: tabs, sign-in, settings, operator code, no network, exit, status on other screens, back. */
public class HubTest extends AppTest {
    /**
     * controller serves pause and resume; request keeps the settings intent so leave can answer
     * exactly that request.
     */
    ActivityController<RootActivity> controller;
    Intent request;

    RootActivity start() {
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(RootActivity.class).setup();
        return controller.get();
    }

    RootActivity signIn(String user) throws InterruptedException {
        account(user);
        RootActivity root = start();
        // Blocks until SIPProvider reports a registration, so every signed-in test begins
        // registered.
        waitFor(() -> SIPProvider.registered);
        return root;
    }

    static Activity shown(RootActivity root) {
        // The local activity manager's current activity is the screen of the selected tab.
        return root.getLocalActivityManager().getCurrentActivity();
    }

    static String status(RootActivity root) {
        return root.dialer().statusView.getText().toString();
    }

    static void idle() {
        // Runs the tasks queued on the main looper, so broadcasts, dialogs and UI updates posted
        // by a click or key have happened before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void click(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        idle();
    }

    /** A key press reaches the window that shows the tabs. */
    static void press(Activity root, int key) {
        // Sends both key down and key up, since handlers may act on either.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        idle();
    }

    /** The screen the root started last, started as the system would. */
    static <T extends Activity> T opened(RootActivity root, Class<T> type) {
        Intent i = shadowOf(root).getNextStartedActivity();
        // Fails unless the started screen is of the expected class, then builds it from that same
        // intent, so its extras arrive as the root sent them.
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    static <T extends Activity> T menu(RootActivity root, int item, Class<T> type) {
        shadowOf(root).clickMenuItem(item);
        return opened(root, type);
    }

    /** The chat, opened the way the contact details and the messages list open it. */
    static SendMessageActivity chat(RootActivity root, String number) {
        // The broadcast with a startims extra makes the root start the chat for that number.
        LocalBroadcastManager.getInstance(root).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startims", number));
        idle();
        return opened(root, SendMessageActivity.class);
    }

    /** The settings screen the dialer's request 1 opened. */
    SettingsActivity settings(RootActivity root) {
        ShadowActivity.IntentForResult r = shadowOf(root).getNextStartedActivityForResult();
        // Only request code 1 counts as the dialer's settings request; another request fails here.
        assertEquals(1, r.requestCode);
        request = r.intent;
        return Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
    }

    /** Leaves the settings by a button: the dialer gets its result, then resumes. */
    void leave(RootActivity root, SettingsActivity s, int button) {
        s.findViewById(button).performClick();
        // Robolectric does not deliver results by itself, so the settings result code goes to the
        // dialer by hand against the stored request; the pause and resume then repeat what
        // returning to the hub does.
        shadowOf(root.dialer()).receiveResult(request, shadowOf(s).getResultCode(), null);
        controller.pause().resume();
    }

    static <T> T find(View v, Class<T> type) {
        // Depth-first in child order: the view itself first, then each child subtree; the first
        // match wins, and null means none.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    static void assertIcon(int drawable, View... icons) {
        // Compares the resource id each icon's drawable was created from, not the drawable object.
        for (View icon : icons) assertEquals(drawable, shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void eachTabShowsItsScreenWithTheRootAsParent() {
        RootActivity root = start();
        int[] tabs = {R.id.tab_dialer, R.id.tab_calllog, R.id.tab_contacts, R.id.tab_messages};
        Class[] screens = {ITelMobileDialerGUI.class, CallLogActivity.class, PhoneBookContainerActivity.class, IMSFragmentActivity.class};
        // Walks the tabs from messages down to the dialer; for each one, the shown screen, its
        // parent and the view placed first in root_content must all match.
        for (int i = 3; i >= 0; i--) {
            root.findViewById(tabs[i]).performClick();
            assertEquals(screens[i], shown(root).getClass());
            assertSame(root, shown(root).getParent());
            assertSame(shown(root).getWindow().getDecorView(), ((ViewGroup) root.findViewById(R.id.root_content)).getChildAt(0));
        }
    }

    @Test
    public void signInShowsRegisteredAndTheBalance() throws Exception {
        RootActivity root = signIn("1001");
        // Both the status text and the balance are updated after registration, so both are polled.
        waitFor(() -> "Registered".equals(status(root)) && root.dialer().upperText.getText().toString().contains("25.00"));
        // The messages tab is enabled while registered; after a failed sign-in it is disabled.
        assertTrue(root.findViewById(R.id.tab_messages).isEnabled());
    }

    @Test
    public void aWrongPasswordStaysUnregisteredWithTheServersReasonAndNoBalance() throws Exception {
        RootActivity root = signIn("1001");
        waitFor(() -> root.dialer().upperText.getText().toString().equals("1001 balance: 25.00"));
        // Stores another user's password for 1001 and registers again: the status shows the
        // server's reason and the balance falls to 0.
        prefs().edit().putString("password", "secret1002").commit();
        root.register();
        waitFor(() -> "Wrong password".equals(status(root)) && root.dialer().upperText.getText().toString().equals("1001 balance: 0"));
        assertFalse(SIPProvider.registered);
        assertFalse(root.findViewById(R.id.tab_messages).isEnabled());
    }

    @Test
    public void withoutCredentialsSettingsOpenAndDialog13AsksAgain() {
        // Without an account, the start opens settings as request 1. Cancelling raises a question:
        // yes opens settings again; cancelling the question keeps the hub open and starts nothing;
        // no finishes the activity.
        RootActivity root = start();
        leave(root, settings(root), R.id.settings_cancel);
        click(BUTTON_POSITIVE); // yes: the settings again
        leave(root, settings(root), R.id.settings_cancel);
        dialog().cancel(); // stays without an account
        idle();
        assertFalse(root.isFinishing());
        assertNull(shadowOf(root).getNextStartedActivityForResult());
        shadowOf(root).clickMenuItem(R.id.menu_settings);
        leave(root, settings(root), R.id.settings_cancel);
        click(BUTTON_NEGATIVE); // no: the app closes
        assertTrue(root.isFinishing());
    }

    @Test
    public void settingsAreStoredAndSavingRegistersAgain() throws Exception {
        RootActivity root = signIn("1001");
        shadowOf(root).clickMenuItem(R.id.menu_settings);
        SettingsActivity s = settings(root);
        assertEquals("1001", s.field(R.id.username).getText().toString());
        // The settings form is filled from stored values, the test server's port among them.
        assertEquals("" + server.port(), s.field(R.id.server_port).getText().toString());
        s.field(R.id.username).setText("1002");
        s.field(R.id.password).setText("secret1002");
        ((RadioButton) s.findViewById(R.id.always_ask_yes)).setChecked(true);
        leave(root, s, R.id.settings_save);
        waitFor(() -> SIPProvider.registered && root.dialer().upperText.getText().toString().equals("1002 balance: 10.50"));
        try (SipPeer peer = new SipPeer(server.port(), "1003", "secret1003")) { // 202: the server no longer holds 1001
            peer.register();
            assertEquals(202, SipPeer.code(peer.await(peer.message("1001", "hi"))));
        }
        // The port is stored as an int, not as text.
        assertEquals(server.port(), prefs().getInt("server_port", 0));
        root.dialer().findViewById(R.id.button_5).performClick();
        root.dialer().findViewById(R.id.call).performClick();
        assertEquals(root.getString(R.string.call_routing_message), shadowOf((AlertDialog) dialog()).getMessage().toString());
    }

    @Test
    public void operatorCodeIsStoredAndRegistersWithIt() throws Exception {
        RootActivity root = signIn("1001");
        // 555 is saved and turned down by the server; 100 is saved and registers; 7 is cancelled
        // and never saved, so 100 stays stored.
        for (String code : new String[] {"555", "100", "7"}) {
            shadowOf(root).clickMenuItem(R.id.menu_operator_code);
            find(dialog().getWindow().getDecorView(), EditText.class).setText(code);
            if (code.equals("7")) dialog().cancel();
            else click(BUTTON_POSITIVE);
            idle();
            if (code.equals("555")) waitFor(() -> "Unknown operator code".equals(status(root)));
            else waitFor(() -> SIPProvider.registered);
        }
        assertEquals("100", prefs().getString("operator_code", null));
    }

    @Test
    public void noNetworkAsksToConnectOrExit() throws Exception {
        account("1001");
        // The socket is closed once the try block ends, so the stored port has nothing listening,
        // and registration cannot reach a server.
        try (DatagramSocket closed = new DatagramSocket()) {
            prefs().edit().putInt("server_port", closed.getLocalPort()).commit();
        }
        RootActivity root = start();
        waitFor(() -> dialog() != null && dialog().isShowing());
        click(BUTTON_POSITIVE); // connect: the network settings, and a new try on return
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(root).getNextStartedActivity().getAction());
        // Resuming tries again; the dialog returns, and no finishes the activity.
        controller.pause().resume();
        waitFor(() -> dialog().isShowing());
        click(BUTTON_NEGATIVE);
        assertTrue(root.isFinishing());
    }

    @Test
    public void backOnTheDialerAsksThenExitUnregistersAndClosesEveryScreen() throws Exception {
        RootActivity root = signIn("1001");
        // Opened before the exit so the test can check that exit finishes them too.
        Activity invite = menu(root, R.id.menu_invite, InviteFriendsActivity.class), chat = chat(root, "1002");
        press(root, KeyEvent.KEYCODE_BACK);
        assertEquals(root.getString(R.string.exit_confirmation), shadowOf((AlertDialog) dialog()).getMessage().toString());
        click(BUTTON_POSITIVE);
        try (SipPeer peer = new SipPeer(server.port(), "1002", "secret1002")) {
            peer.register();
            // The server learns of the exit some time after the click, so the probe message is
            // repeated until it gets 202.
            waitFor(() -> {
                try { // 202: kept for an account that is not registered
                    return SipPeer.code(peer.await(peer.message("1001", "hi"))) == 202;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        }
        // Exit finishes the root and the other screens it opened.
        assertTrue(root.isFinishing() && invite.isFinishing() && chat.isFinishing());
    }

    @Test
    public void inviteAndChatScreensShowTheRegistration() throws Exception {
        RootActivity root = signIn("1001");
        Activity invite = menu(root, R.id.menu_invite, InviteFriendsActivity.class), chat = chat(root, "1002");
        // The invite and chat screens follow the registration state: text and icons switch between
        // active and inactive.
        TextView text = (TextView) invite.findViewById(R.id.registration_text);
        idle();
        assertEquals("Registered", text.getText().toString());
        assertIcon(R.drawable.active, invite.findViewById(R.id.registration_status), chat.findViewById(R.id.state));
        // Unregisters through the provider directly; the screens must notice without any input.
        SIPProvider.getInstance().unregister();
        waitFor(() -> "Unregistered".equals(text.getText().toString()));
        assertIcon(R.drawable.inactive, invite.findViewById(R.id.registration_status), chat.findViewById(R.id.state));
    }

    @Test
    public void backFromCallLogContactsAndMessagesGoesToTheDialerAndDeletingRefreshesMessages() throws Exception {
        RootActivity root = signIn("1001");
        // A peer sends 1001 one message, so the messages list starts with one row.
        try (SipPeer peer = new SipPeer(server.port(), "1002", "secret1002")) {
            peer.register();
            peer.await(peer.message("1001", "hi"));
        }
        root.findViewById(R.id.tab_messages).performClick();
        Activity ims = shown(root);
        ListView list = (ListView) ims.findViewById(R.id.ims_history);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Delete mode, select all, then take action empties the list; the messages tab stays
        // shown.
        ims.findViewById(R.id.delete_ims_log).performClick();
        ims.findViewById(R.id.edit_option_select_all).performClick();
        ims.findViewById(R.id.take_action).performClick(); // then the root refreshes the tab
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertSame(ims, shown(root));
        // From each of the three other tabs, back returns to the dialer and does not close the
        // hub.
        for (int tab : new int[] {R.id.tab_calllog, R.id.tab_contacts, R.id.tab_messages}) {
            root.findViewById(tab).performClick();
            press(root, KeyEvent.KEYCODE_BACK);
            assertTrue(shown(root) instanceof ITelMobileDialerGUI);
            assertFalse(root.isFinishing());
        }
    }
}
