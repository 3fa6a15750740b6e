/*
 * Passes the fragment's transactionTypes entry at the picked position to showAccountTypes, so the
 * account spinner follows the transaction spinner; the position must index that list.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.AdapterView;

/** Shows the account types of the chosen transaction type. */
final class TransactionTypeSelectListener implements AdapterView.OnItemSelectedListener {
    final MoneyTransferInputFragment fragment;

    TransactionTypeSelectListener(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        fragment.showAccountTypes((String) fragment.transactionTypes.get(position));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
