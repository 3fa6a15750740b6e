/*
 * After the login broadcast, starts loading the lists. For any other action, it closes the shared
 * progress dialog and shows either the country names or the transaction types.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Login done: load the lists; a list loaded: show it. */
final class FragmentDataReceiver extends BroadcastReceiver {
    final MoneyTransferInputFragment fragment;

    FragmentDataReceiver(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Nulling the static field lets the next LoadListTask open a fresh dialog in onPreExecute.
     */
    static void dismissProgress() {
        if (MoneyTransferInputFragment.progressDialog != null)
            MoneyTransferInputFragment.progressDialog.dismiss();
        MoneyTransferInputFragment.progressDialog = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("login_success_action".equals(intent.getAction())) {
            fragment.startLoadListTask();
            return;
        }
        dismissProgress();
        // Every action other than the login and country ones is treated as the bank list.
        if ("counrty_list_action".equals(intent.getAction()))
            fragment.reloadCountryNames();
        else
            fragment.showTransactionTypes();
    }
}
