/*
 * Each task fetches one list in the background: "countries" when none were known at construction,
 * otherwise "banks" for the selected country. The answer fills countryEntries or the fragment's
 * two parallel lists. A broadcast then lets FragmentDataReceiver close the progress and show the
 * result. A failed request closes the progress and shows a toast instead.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Loads the countries while none are known, else the transaction and account types of the selected
 * country; announces them with "counrty_list_action" / "bank_list_action".
 */
final class LoadListTask extends AsyncTask<Object, Object, String> {
    final MoneyTransferInputFragment fragment;
    private final Activity activity;
    /**
     * Fixed at construction, so a task built before the countries arrive still loads countries.
     */
    private final boolean countries = MoneyTransferActivity.countryEntries.isEmpty();
    private final String country;
    private IOException error;

    LoadListTask(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
        activity = fragment.getActivity();
        // The country code is captured as text on the UI thread, before the background work.
        country = "" + fragment.selectedCountryCode;
    }

    @Override
    protected void onPreExecute() {
        // Overlapping tasks share a single progress dialog.
        if (MoneyTransferInputFragment.progressDialog == null)
            MoneyTransferInputFragment.progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.money_loading), true);
    }

    @Override
    protected String doInBackground(Object... unused) {
        try {
            return countries ? MoneyTransferActivity.request(activity, "countries")
                    : MoneyTransferActivity.request(activity, "banks", "country", country);
        } catch (IOException e) {
            // A null body tells onPostExecute that the request failed; error carries the reason
            // for the toast.
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String body) {
        if (body == null) {
            FragmentDataReceiver.dismissProgress();
            MoneyTransferActivity.toast(activity, error);
            return;
        }
        if (!countries) {
            // The type lists are replaced on each load, while country entries are only appended.
            fragment.transactionTypeKeys.clear();
            fragment.accountTypesByTransactionType.clear();
        }
        // lines "code;name", or "transactionType;account1,account2,..."
        for (String line : body.split("\n")) {
            int separator = line.indexOf(';');
            // Lines without a semicolon, such as blank ones, are skipped.
            if (separator < 0)
                continue;
            if (countries)
                MoneyTransferActivity.countryEntries.add(new CountryEntry(Integer.parseInt(line.substring(0, separator).trim()), line.substring(separator + 1)));
            else {
                // Keys and account lists are added together, so index i of one matches index i of
                // the other.
                fragment.transactionTypeKeys.add(line.substring(0, separator));
                // E.g. "Transfer;Savings,Current" gives the key "Transfer" and the mutable list
                // [Savings, Current].
                fragment.accountTypesByTransactionType.add(new ArrayList(Arrays.asList(line.substring(separator + 1).split(","))));
            }
        }
        activity.sendBroadcast(new Intent(countries ? "counrty_list_action" : "bank_list_action"));
    }
}
