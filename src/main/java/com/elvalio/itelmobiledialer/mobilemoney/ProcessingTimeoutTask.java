/*
 * Runs when the transfer timeout posted by PasswordConfirmListener fires: if a progress dialog
 * exists it is dismissed, a toast says to check the status later, and the processing flag is
 * cleared.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

final class ProcessingTimeoutTask implements Runnable {
    final PasswordConfirmListener passwordConfirmListener;
    ProcessingTimeoutTask(final PasswordConfirmListener listener) {
        passwordConfirmListener = listener;
    }
    
    @Override
    public final void run() {
        // If no dialog was ever shown, the processing flag is left as it is.
        if (MoneyTransferConfirmFragment.progressDialog != null) {
            MoneyTransferConfirmFragment.progressDialog.dismiss();
            Toast.makeText(this.passwordConfirmListener.fragment.context, R.string.your_transaction_is_processing_check_status_later, Toast.LENGTH_LONG).show();
            MoneyTransferActivity.processing = false;
        }
    }
}
