package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.AdapterView;

/** Keeps the chosen country's code and loads its transaction types. */
final class CountrySelectListener implements AdapterView.OnItemSelectedListener {
    final MoneyTransferInputFragment fragment;

    CountrySelectListener(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // the spinner also reports position 0 while its list is still empty
        if (position >= MoneyTransferActivity.countryEntries.size())
            return;
        fragment.selectedCountryCode = ((CountryEntry) MoneyTransferActivity.countryEntries.get(position)).getCode();
        fragment.startLoadListTask();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
