/*
 * Sends the transfer with the password off the UI thread, then settles the confirm page. It
 * cancels pending handler callbacks, closes the progress and clears processing. It then either
 * posts ConnectionClosedTask when no answer came, or shows the server's text and returns to the
 * input page.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.net.ProtocolException;

/** Sends the confirmed transfer; shows the server's answer and returns to the input page. */
final class MoneyTransferTask extends AsyncTask<Object, Object, String> {
    final MoneyTransferConfirmFragment fragment;
    private final Context context;

    MoneyTransferTask(MoneyTransferConfirmFragment fragment) {
        this.fragment = fragment;
        context = fragment.context;
    }

    @Override
    protected String doInBackground(Object... unused) {
        try {
            return MoneyTransferActivity.send(context, "transfer", true);
        } catch (ProtocolException e) {
            // A non-200 answer's reason is shown as a toast, just like a success text.
            return e.getMessage();
        } catch (IOException e) {
            // null means the server gave no answer at all.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // an answer came: no "check status later" (ProcessingTimeoutTask) any more
        fragment.handler.removeCallbacksAndMessages(null);
        if (MoneyTransferConfirmFragment.progressDialog != null)
            MoneyTransferConfirmFragment.progressDialog.dismiss();
        MoneyTransferConfirmFragment.progressDialog = null;
        MoneyTransferActivity.processing = false;
        if (result == null) {
            fragment.handler.post(new ConnectionClosedTask(this));
            return;
        }
        Toast.makeText(context, result, Toast.LENGTH_LONG).show();
        // Skipped when the fragment is no longer added to its activity.
        if (fragment.isAdded())
            fragment.getFragmentManager().popBackStack();
    }
}
