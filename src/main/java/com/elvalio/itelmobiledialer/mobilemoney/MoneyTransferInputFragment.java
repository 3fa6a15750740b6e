/*
 * Collects a money transfer request through three spinners and three text fields, then copies the
 * choices into the static MoneyTransferActivity.transactionDetails for the confirmation step. Each
 * spinner's ArrayAdapter wraps an ArrayList created in onCreateView, so the reload and show
 * methods clear and refill those same lists and then notify the adapter. transactionTypeKeys and
 * accountTypesByTransactionType are parallel: the key at position i owns the account-type list at
 * position i. A broadcast receiver is registered in onResume and unregistered in onDestroy, and
 * each onResume also clears the form.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.util.ArrayList;

public final class MoneyTransferInputFragment extends Fragment {
    public static ProgressDialog progressDialog;
    Handler handler;

    private Button submitButton;
    private Spinner countrySpinner;

    /**
     * Reset to 0 on every resume and stored as a decimal string by saveTransactionDetails.
     */
    int selectedCountryCode = 0;

    Spinner transactionTypeSpinner;
    Spinner accountTypeSpinner;

    ArrayAdapter countryAdapter;
    ArrayAdapter transactionTypeAdapter;
    ArrayAdapter accountTypeAdapter;

    EditText transactionNumberField;
    EditText amountField;
    EditText notificationNumberField;

    private ArrayList countryNames;

    ArrayList transactionTypes;
    ArrayList accountTypes;
    ArrayList accountSubtypes;

    ArrayList transactionTypeKeys;
    ArrayList accountTypesByTransactionType;

    private int transactionTypeIndex = 0;
    private int accountTypeIndex = 0;

    /**
     * These three are reset on every resume; saveTransactionDetails copies transactionNumber and
     * notificationNumber as held here, not from the text fields.
     */
    String transactionNumber = "";
    String pendingValue = "";
    String notificationNumber = "";

    private BroadcastReceiver dataUpdateReceiver = new FragmentDataReceiver(this);

    /**
     * Keeps the spinner order equal to MoneyTransferActivity.countryEntries, so spinner position i
     * names entry i; needs onCreateView to have run, since the list and adapter are created there.
     */
    final void reloadCountryNames() {
        countryNames.clear();
        for (int i = 0; i < MoneyTransferActivity.countryEntries.size(); i++)
            countryNames.add(((CountryEntry) MoneyTransferActivity.countryEntries.get(i)).getName());
        countryAdapter.notifyDataSetChanged();
        countrySpinner.setSelection(0);
    }

    final void startLoadListTask() {
        new LoadListTask(this).execute();
    }

    // Fills the account type list with the entries belonging to the given transaction type
    final void showAccountTypes(String transactionType) {
        accountTypes.clear();
        accountSubtypes.clear();
        // Linear search for the position of transactionType in transactionTypeKeys, ending at -1
        // when absent; with keys ["Send", "Pay"] and "Pay" the index is 1, which then picks the
        // account-type list at position 1.
        int index = 0;
        while (true) {
            if (index >= transactionTypeKeys.size()) {
                index = -1;
                break;
            }
            if (((String) transactionTypeKeys.get(index)).equals(transactionType)) {
                break;
            }
            index++;
        }
        if (index == -1) {
            Toast.makeText(getActivity(), R.string.no_service_type_found, Toast.LENGTH_SHORT).show();
        } else {
            // An empty outer list leaves account types empty; otherwise the outer list must be at
            // least as long as the keys, or get(index) throws.
            if (accountTypesByTransactionType != null && accountTypesByTransactionType.size() > 0) {
                ArrayList list = (ArrayList) accountTypesByTransactionType.get(index);
                if (list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        accountTypes.add(list.get(i));
                    }
                }
            }
            accountTypeAdapter.notifyDataSetChanged();
            accountTypeSpinner.setSelection(0);
        }
    }

    /**
     * Both spinners need a selected item, since getSelectedItem returns null on an empty spinner
     * and toString would then throw.
     */
    final void saveTransactionDetails() {
        MoneyTransferActivity.transactionDetails.countryCode = "" + selectedCountryCode;
        MoneyTransferActivity.transactionDetails.accountType = accountTypeSpinner.getSelectedItem().toString();
        MoneyTransferActivity.transactionDetails.transactionType = transactionTypeSpinner.getSelectedItem().toString();
        MoneyTransferActivity.transactionDetails.amount = amountField.getText().toString();
        MoneyTransferActivity.transactionDetails.transactionNumber = transactionNumber;
        MoneyTransferActivity.transactionDetails.notificationNumber = notificationNumber;
    }

    /**
     * Account types are cleared too, so they stay empty until showAccountTypes is called for a
     * chosen transaction type.
     */
    final void showTransactionTypes() {
        transactionTypes.clear();
        accountTypes.clear();
        accountSubtypes.clear();
        if (transactionTypeKeys != null && transactionTypeKeys.size() > 0) {
            for (int i = 0; i < transactionTypeKeys.size(); i++) {
                transactionTypes.add(transactionTypeKeys.get(i));
            }
        }
        transactionTypeAdapter.notifyDataSetChanged();
        accountTypeAdapter.notifyDataSetChanged();
        transactionTypeSpinner.setSelection(0);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view_ = inflater.inflate(R.layout.money_transfer_input_layout, container, false);

        // New lists per view; the adapters below wrap these exact objects, so later code must
        // change them in place rather than reassign the fields.
        countryNames = new ArrayList();
        transactionTypes = new ArrayList();
        accountTypes = new ArrayList();
        accountSubtypes = new ArrayList();
        transactionTypeKeys = new ArrayList();
        accountTypesByTransactionType = new ArrayList();

        transactionNumberField = (EditText) view_.findViewById(R.id.transaction_number);
        amountField = (EditText) view_.findViewById(R.id.amount);
        notificationNumberField = (EditText) view_.findViewById(R.id.notification_number);

        countrySpinner = (Spinner) view_.findViewById(R.id.country_name);

        countryAdapter = new ArrayAdapter(this.getActivity(), R.layout.simple_spinner_item, countryNames);
        countrySpinner.setAdapter(countryAdapter);

        transactionTypeSpinner = (Spinner) view_.findViewById(R.id.transaction_type);

        transactionTypeAdapter = new ArrayAdapter(this.getActivity(), R.layout.simple_spinner_item, transactionTypes);
        transactionTypeSpinner.setAdapter(transactionTypeAdapter);

        accountTypeSpinner = (Spinner) view_.findViewById(R.id.account_type);

        accountTypeAdapter = new ArrayAdapter(this.getActivity(), R.layout.simple_spinner_item, accountTypes);
        accountTypeSpinner.setAdapter(accountTypeAdapter);

        countrySpinner.setOnItemSelectedListener(new CountrySelectListener(this));
        transactionTypeSpinner.setOnItemSelectedListener(new TransactionTypeSelectListener(this));
        accountTypeSpinner.setOnItemSelectedListener(new AccountTypeSelectListener(this));

        submitButton = (Button) view_.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new SubmitClickListener(this));

        return view_;
    }

    @Override
    public final void onResume() {
        super.onResume();

        handler = new Handler();
        IntentFilter intentFilter = new IntentFilter();
        // The receiver only hears these three actions, so the strings must match the senders'
        // actions exactly as written here.
        intentFilter.addAction("bank_list_action");
        intentFilter.addAction("counrty_list_action");
        intentFilter.addAction("login_success_action");
        this.getActivity().registerReceiver(dataUpdateReceiver, intentFilter);

        // Repopulates countries before clearing the rest of the form, giving a fresh form with the
        // first country selected each time the fragment resumes.
        reloadCountryNames();

        selectedCountryCode = 0;
        transactionTypeIndex = 0;
        accountTypeIndex = 0;
        transactionNumber = "";
        pendingValue = "";
        notificationNumber = "";
        transactionNumberField.setText("");
        amountField.setText("");
        notificationNumberField.setText("");
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onResume.
        this.getActivity().unregisterReceiver(dataUpdateReceiver);
    }
}
