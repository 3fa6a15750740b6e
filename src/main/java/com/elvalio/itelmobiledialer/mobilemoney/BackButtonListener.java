/*
 * Pops the back stack of the confirm page's fragment manager, returning to the input page that the
 * confirm page replaced.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

/** Back to the input page. */
final class BackButtonListener implements View.OnClickListener {
    final MoneyTransferConfirmFragment fragment;

    BackButtonListener(MoneyTransferConfirmFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.getFragmentManager().popBackStack();
    }
}
