/*
 * Drives the mobile money screen end to end. Each test signs in account 1001 and opens the screen
 * from RootActivity's menu, then works its spinners, fields and buttons and checks spinner
 * contents, page texts and toasts. The helpers all act on the activity held in money. The call
 * order matters: confirm clicks confirm_button, which exists only after a submit with sent true
 * has reached the confirmation page.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.Dialog;
import android.os.Looper;
import android.widget.*;

import com.elvalio.itelmobiledialer.AppTest;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MoneyTransferActivityTest extends AppTest {
    MoneyTransferActivity money;

    /** From RootActivity's menu, the started intent built as the system would. */
    @Before
    public void open() throws Exception {
        RootActivity root = startRegistered("1001");
        shadowOf(root).clickMenuItem(R.id.menu_money);
        // getNextStartedActivity gives the intent the menu click fired, so the activity is built
        // from that exact intent and its extras.
        money = Robolectric.buildActivity(MoneyTransferActivity.class, shadowOf(root).getNextStartedActivity()).setup().get();
    }

    Spinner spinner(int id) {
        return (Spinner) money.findViewById(id);
    }

    Object selected(int id) {
        return spinner(id).getSelectedItem();
    }

    String text(int... ids) {
        StringBuilder b = new StringBuilder();
        // Each text is followed by ';', so a whole page of fields compares as one string.
        for (int id : ids) b.append(((TextView) money.findViewById(id)).getText()).append(';');
        return b.toString();
    }

    void toast(Object t) throws Exception {
        // A String is taken as the expected text itself; an Integer is read as a string resource
        // id.
        String s = t instanceof String ? (String) t : money.getString((Integer) t);
        // Only the latest toast is compared, so an earlier toast with the same text cannot satisfy
        // a later wait.
        waitFor(() -> s.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Bangladesh, Mobile wallet, bKash, fields typed, Submit; sent: the confirmation page shows. */
    void submit(String amount, boolean sent) throws Exception {
        // The account types load after the country, so typing waits until the default bKash
        // selection is in place.
        waitFor(() -> "bKash".equals(selected(R.id.account_type)));
        ((TextView) money.findViewById(R.id.transaction_number)).setText("01711000000");
        ((TextView) money.findViewById(R.id.amount)).setText(amount);
        ((TextView) money.findViewById(R.id.notification_number)).setText("01812000000");
        money.findViewById(R.id.submit_button).performClick();
        // With sent false nothing is awaited and the caller checks the refusal; confirm_button
        // appears only once the confirmation page has replaced the input page.
        if (sent) waitFor(() -> money.findViewById(R.id.confirm_button) != null);
    }

    void confirm(String password) {
        money.findViewById(R.id.confirm_button).performClick();
        // The latest dialog is the password prompt that the confirm click opened.
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.confirmation_password)).setText(password);
        d.findViewById(R.id.ok_button).performClick();
    }

    @Test
    public void opensFromTheMenuSignsInAndListsCountries() throws Exception {
        // Three countries are listed, and the first, Bangladesh, is selected by default.
        waitFor(() -> spinner(R.id.country_name).getCount() == 3);
        assertEquals("Bangladesh", selected(R.id.country_name));
    }

    @Test
    public void aCountryLoadsItsTransactionAndAccountTypes() throws Exception {
        waitFor(() -> "bKash".equals(selected(R.id.account_type)));
        assertEquals("Mobile wallet", selected(R.id.transaction_type));
        // Index 1 is India, whose mobile wallet offers only Paytm; transaction type index 1 is
        // then India's bank deposit, which offers Savings.
        spinner(R.id.country_name).setSelection(1);
        waitFor(() -> "Paytm".equals(selected(R.id.account_type)));
        spinner(R.id.transaction_type).setSelection(1);
        waitFor(() -> "Savings".equals(selected(R.id.account_type)));
        ((MoneyTransferInputFragment) money.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).showAccountTypes("Cash");
        toast(R.string.no_service_type_found);
    }

    @Test
    public void submitRefusesAnIncompleteFormAndShowsTheQuote() throws Exception {
        submit("", false);
        toast(R.string.money_missing_field);
        submit("10", true);
        // The cost 0.70 is 2 percent of 10 plus a fixed 0.50, which gives the total 10.70 checked
        // below.
        assertEquals("Bangladesh;Mobile wallet;bKash;01711000000;10;0.70;01812000000;", text(R.id.country_name, R.id.transaction_type,
                R.id.account_type, R.id.transaction_number, R.id.amount, R.id.cost, R.id.notification_number));
        assertTrue(text(R.id.money_transfer_confirmation_message_holder).contains("total 10.70"));
    }

    @Test
    public void confirmChecksThePasswordAndTransfers() throws Exception {
        submit("10", true);
        // A wrong password gives a toast and leaves the confirmation page in place for the next
        // try.
        confirm("wrong");
        toast(R.string.password_is_not_correct);
        confirm("secret1001");
        // processing is a static flag, and it is already true right after a confirm that was
        // accepted.
        assertTrue(MoneyTransferActivity.processing);
        // The transfer takes 10.70, which leaves 14.30.
        toast("Sent 10.00 to 01711000000 in Bangladesh. New balance 14.30.");
        // answered: no timeout message
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sent"));
        // Sending 20 costs 0.90, so the total of 20.90 exceeds the 14.30 left.
        submit("20", true); // 20.90: over the balance left
        confirm("secret1001");
        toast("Insufficient balance: 14.30");
    }

    @Test
    public void backReturnsToTheInputPage() throws Exception {
        submit("10", true);
        money.findViewById(R.id.back_button).performClick();
        waitFor(() -> money.findViewById(R.id.submit_button) != null && money.findViewById(R.id.back_button) == null);
    }

    @Test
    public void aClosedConnectionAndNoAnswerInAMinuteAreTold() throws Exception {
        submit("10", true);
        server.stop();
        confirm("secret1001");
        toast(R.string.connection_closed_alert);
        // A free loopback port that accepts up to 5 pending connections but never replies, so the
        // request gets no answer.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // commit writes the preference at once, so the next confirm connects to the silent
            // socket.
            prefs().edit().putInt("server_port", silent.getLocalPort()).commit();
            confirm("secret1001");
            // Sixty seconds without an answer brings the processing message and clears the flag.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            toast(R.string.your_transaction_is_processing_check_status_later);
            assertFalse(MoneyTransferActivity.processing);
        }
        // The try block closes the silent socket, and the app reports the dropped connection as
        // closed.
        toast(R.string.connection_closed_alert);
    }
}
