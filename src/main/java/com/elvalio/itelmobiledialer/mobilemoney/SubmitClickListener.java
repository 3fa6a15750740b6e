/*
 * Checks that both spinners have a selection and that three fields are not blank. It then stores
 * the trimmed numbers, saves the details and asks the server for a quote, without the password, on
 * a new thread. Success fills the confirmation and opens the confirm page on the UI thread;
 * failure shows a toast.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.io.IOException;

/** Checks the form, keeps the details, asks the server for a quote, then shows the confirm page. */
final class SubmitClickListener implements View.OnClickListener, Runnable {
    final MoneyTransferInputFragment fragment;
    private MoneyTransferActivity activity;

    SubmitClickListener(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    private static boolean empty(TextView field) {
        // Whitespace-only text counts as empty.
        return field.getText().toString().trim().length() == 0;
    }

    @Override
    public void onClick(View view) {
        if (fragment.transactionTypeSpinner.getSelectedItem() == null || fragment.accountTypeSpinner.getSelectedItem() == null
                || empty(fragment.transactionNumberField) || empty(fragment.amountField) || empty(fragment.notificationNumberField)) {
            Toast.makeText(fragment.getActivity(), R.string.money_missing_field, Toast.LENGTH_SHORT).show();
            return;
        }
        fragment.transactionNumber = fragment.transactionNumberField.getText().toString().trim();
        fragment.notificationNumber = fragment.notificationNumberField.getText().toString().trim();
        fragment.saveTransactionDetails();
        // The activity is captured on the UI thread for use by the worker thread.
        activity = (MoneyTransferActivity) fragment.getActivity();
        new Thread(this).start();
    }

    /** The quote: two lines, the cost and a message. */
    @Override
    public void run() {
        try {
            // Limit 2 keeps the rest whole: "12.50\nFee\nmore" gives the cost "12.50" and the
            // message "Fee\nmore"; a one-line answer gives an empty message.
            String[] quote = MoneyTransferActivity.send(activity, "quote", false).split("\n", 2);
            MoneyTransferActivity.confirmation.cost = quote[0];
            MoneyTransferActivity.confirmation.message = quote.length > 1 ? quote[1] : "";
            // Fragment transactions must run on the UI thread.
            activity.runOnUiThread(activity::showConfirmPage);
        } catch (IOException e) {
            MoneyTransferActivity.toast(activity, e);
        }
    }
}
