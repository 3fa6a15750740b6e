/*
 * Shows the short connection-closed toast in the activity of the fragment held by the given
 * MoneyTransferTask whenever this runnable is run.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

final class ConnectionClosedTask implements Runnable {
    final MoneyTransferTask moneyTransferTask;
    ConnectionClosedTask(final MoneyTransferTask transferTask) {
        moneyTransferTask = transferTask;
    }
    
    @Override
    public final void run() {
        Toast.makeText(this.moneyTransferTask.fragment.getActivity(), R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
    }
}
