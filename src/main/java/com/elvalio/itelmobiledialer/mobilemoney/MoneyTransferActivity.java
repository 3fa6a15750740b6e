package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Mobile money: hosts the input page, then the confirm page; logs in to the money service at start.
 * The state of a transfer is kept in the statics below.
 */
public class MoneyTransferActivity extends FragmentActivity implements Runnable {
    static ArrayList countryEntries;
    static TransactionDetails transactionDetails;
    static Confirmation confirmation;
    static boolean processing;
    private boolean loginStarted;

    static final class TransactionDetails {
        String countryCode, transactionType, accountType, transactionNumber, amount, notificationNumber;
    }

    static final class Confirmation {
        String cost, message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        countryEntries = new ArrayList();
        transactionDetails = new TransactionDetails();
        confirmation = new Confirmation();
        processing = false;
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragment_container);
        setContentView(container);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new MoneyTransferInputFragment()).commit();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // the input page listens from its resume on, so its receiver hears the login
        if (!loginStarted)
            new Thread(this).start();
        loginStarted = true;
    }

    /** Login with the dialer's account; success is announced with "login_success_action". */
    @Override
    public void run() {
        SharedPreferences prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        try {
            request(this, "login", "user", prefs.getString("username", ""), "password", prefs.getString("password", ""));
            sendBroadcast(new Intent("login_success_action"));
        } catch (IOException e) {
            toast(this, e);
        }
    }

    /** Replaces the input page by the confirm page (back returns to the input). */
    final void showConfirmPage() {
        Fragment page = new MoneyTransferConfirmFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, page, null)
                .addToBackStack(null).commit();
    }

    /** Shows the server's reason, or "connection closed" when the server could not be reached. */
    static void toast(android.app.Activity activity, IOException e) {
        activity.runOnUiThread(() -> Toast.makeText(activity, e instanceof ProtocolException ? e.getMessage()
                : activity.getString(R.string.connection_closed_alert), Toast.LENGTH_LONG).show());
    }

    /** The quote (withPassword false) or the transfer of transactionDetails, for the dialer's account. */
    static String send(Context context, String path, boolean withPassword) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("MobileDialer", MODE_PRIVATE);
        TransactionDetails d = transactionDetails;
        return request(context, path, "user", prefs.getString("username", ""), "password", withPassword ? prefs.getString("password", "") : null,
                "country", d.countryCode, "type", d.transactionType, "account", d.accountType, "number", d.transactionNumber,
                "amount", d.amount, "notify", d.notificationNumber);
    }

    /**
     * GET http://server_host:server_port/money/path?k=v&... (null values left out), returns the body of a 200 answer. Any
     * other answer throws ProtocolException with the server's reason; no answer, another IOException.
     */
    static String request(Context context, String path, String... query) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("MobileDialer", MODE_PRIVATE);
        StringBuilder url = new StringBuilder("http://").append(prefs.getString("server_host", "")).append(':')
                .append(prefs.getInt("server_port", 5060)).append("/money/").append(path);
        for (int i = 0; i < query.length; i += 2)
            if (query[i + 1] != null)
                url.append(url.indexOf("?") < 0 ? '?' : '&').append(query[i]).append('=').append(URLEncoder.encode(query[i + 1], "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            int code = connection.getResponseCode();
            InputStream in = code == 200 ? connection.getInputStream() : connection.getErrorStream();
            StringBuilder body = new StringBuilder();
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String separator = "";
                for (String line; (line = reader.readLine()) != null; separator = "\n")
                    body.append(separator).append(line);
            }
            if (code != 200)
                throw new ProtocolException(body.length() > 0 ? body.toString() : connection.getResponseMessage());
            return body.toString();
        } finally {
            connection.disconnect();
        }
    }
}
