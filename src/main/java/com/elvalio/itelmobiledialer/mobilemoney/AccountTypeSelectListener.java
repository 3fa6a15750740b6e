package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.AdapterView;

/** The account type is read from the spinner on submit; nothing to do on selection. */
final class AccountTypeSelectListener implements AdapterView.OnItemSelectedListener {
    final MoneyTransferInputFragment fragment;

    AccountTypeSelectListener(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
