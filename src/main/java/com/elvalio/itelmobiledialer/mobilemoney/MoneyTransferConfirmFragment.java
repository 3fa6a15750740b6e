/*
 * Shows a read-only summary of a pending money transfer, taking every value from the static
 * MoneyTransferActivity.transactionDetails and confirmation objects. It also prepares a password
 * dialog whose OK button hands control to PasswordConfirmListener. That listener and
 * ProcessingTimeoutTask later read the handler, context, dialog and password field set in
 * onCreateView, so the view must be created before either runs. The static progressDialog is
 * shared with ProcessingTimeoutTask, which dismisses it without holding this fragment.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

public final class MoneyTransferConfirmFragment extends Fragment {
    /**
     * Static so the timeout task can reach it; null until showProgressDialog first runs, and each
     * call replaces it.
     */
    public static ProgressDialog progressDialog;
    Context context;
    /**
     * Created on the UI thread in onCreateView, so runnables posted to it, such as the 60-second
     * timeout, run on that thread.
     */
    Handler handler;
    private Button backButton, confirmButton, okButton;
    private TextView countryNameView, confirmationMessageView, transactionTypeView, accountTypeView, transactionNumberView, amountView, costView, notificationNumberView;
    Dialog passwordDialog;
    EditText passwordField;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view_ = inflater.inflate(R.layout.money_transfer_confirmation_page_layout, container, false);

        handler = new Handler();

        countryNameView = (TextView) view_.findViewById(R.id.country_name);
        confirmationMessageView = (TextView) view_.findViewById(R.id.money_transfer_confirmation_message_holder);
        transactionTypeView = (TextView) view_.findViewById(R.id.transaction_type);
        accountTypeView = (TextView) view_.findViewById(R.id.account_type);
        transactionNumberView = (TextView) view_.findViewById(R.id.transaction_number);
        amountView = (TextView) view_.findViewById(R.id.amount);
        costView = (TextView) view_.findViewById(R.id.cost);
        notificationNumberView = (TextView) view_.findViewById(R.id.notification_number);

        confirmButton = (Button) view_.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new ConfirmButtonListener(this));

        backButton = (Button) view_.findViewById(R.id.back_button);
        backButton.setOnClickListener(new BackButtonListener(this));

        // Built once per view creation; its views are found through the dialog because they are
        // not part of the fragment's own layout.
        passwordDialog = new Dialog(getActivity(), R.style.ThemeTransparent);
        passwordDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.money_transfer_password_verfication_layout, null));

        passwordField = (EditText) passwordDialog.findViewById(R.id.confirmation_password);

        okButton = (Button) passwordDialog.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new PasswordConfirmListener(this));

        // transactionDetails is filled by the input fragment's saveTransactionDetails; both static
        // objects must be non-null before this view is created.
        transactionTypeView.setText(MoneyTransferActivity.transactionDetails.transactionType);
        accountTypeView.setText(MoneyTransferActivity.transactionDetails.accountType);
        transactionNumberView.setText(MoneyTransferActivity.transactionDetails.transactionNumber);
        amountView.setText(MoneyTransferActivity.transactionDetails.amount);
        costView.setText(MoneyTransferActivity.confirmation.cost);
        notificationNumberView.setText(MoneyTransferActivity.transactionDetails.notificationNumber);
        confirmationMessageView.setText(MoneyTransferActivity.confirmation.message);
        countryNameView.setText(lookupCountryName(MoneyTransferActivity.transactionDetails.countryCode));

        context = getActivity();

        return view_;
    }

    /**
     * The four-argument ProgressDialog.show gives an indeterminate, non-cancelable dialog with an
     * empty title; the message is set afterwards.
     */
    final void showProgressDialog(String message) {
        progressDialog = ProgressDialog.show(getActivity(), "", "", true);
        progressDialog.setMessage(message);
    }

    /**
     * Despite the parameter name, the argument is a country code: each entry's code is
     * concatenated with an empty string and compared, so an int code 880 matches "880". Returns an
     * empty string when nothing matches or the list is empty.
     */
    private static String lookupCountryName(String name) {
        for (int i = 0; i < MoneyTransferActivity.countryEntries.size(); i++) {
            if ((((CountryEntry) MoneyTransferActivity.countryEntries.get(i)).getCode() + "").equals(name))
                return ((CountryEntry) MoneyTransferActivity.countryEntries.get(i)).getName();
        }
        return "";
    }
}
