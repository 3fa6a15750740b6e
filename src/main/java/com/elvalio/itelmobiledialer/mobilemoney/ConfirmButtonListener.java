/*
 * Empties the password field before showing the password dialog, so each confirmation starts
 * without the previously typed password.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

/** Asks for the password before the transfer. */
final class ConfirmButtonListener implements View.OnClickListener {
    final MoneyTransferConfirmFragment fragment;

    ConfirmButtonListener(MoneyTransferConfirmFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.passwordField.setText("");
        fragment.passwordDialog.show();
    }
}
