/*
 * Checks the typed password against the "password" value in the private "MobileDialer"
 * preferences, whose default is an empty string, and toasts an error on mismatch. On a match it
 * closes the dialog, shows the progress dialog, sets the processing flag and posts the timeout
 * before starting MoneyTransferTask.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

final class PasswordConfirmListener implements View.OnClickListener {
    final MoneyTransferConfirmFragment fragment;
    
    PasswordConfirmListener(final MoneyTransferConfirmFragment confirmFragment) {
        fragment = confirmFragment;
    }
    
    @Override
    public final void onClick(final View view) {
        if (this.fragment.passwordField.getText().toString().equals(this.fragment.getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("password", ""))) {
            this.fragment.passwordDialog.dismiss();
            this.fragment.showProgressDialog(this.fragment.getString(R.string.your_transaction_is_processing));
            MoneyTransferActivity.processing = true;
            // 60000 ms is 60 seconds.
            this.fragment.handler.postDelayed(new ProcessingTimeoutTask(this), 60000L);
            new MoneyTransferTask(this.fragment).execute();
        } else Toast.makeText(this.fragment.getActivity(), R.string.password_is_not_correct, Toast.LENGTH_LONG).show();
    }
}
