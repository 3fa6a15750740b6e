/*
 * Drives voice calls end to end through RootActivity against the OperatorServer. An outgoing call
 * is made by pressing dial-pad buttons, taking the Intent RootActivity started and building
 * CallFrameGUIActivity from it. An incoming call comes from a SipPeer registered as 1002, whose
 * INVITE makes the application start the same screen with from_dialer set to "incoming". Results
 * are read from the screen's views, from static state in AudioEngine and NetworkQualityMonitor,
 * from Robolectric shadows of audio, Bluetooth and activities, and from the newest CallLogDatabase
 * row. The logged types checked are 0 for a dialed call, 1 answered, 2 missed and 3 handed to the
 * phone.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppTest;
import com.elvalio.itelmobiledialer.SipPeer;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.media.AudioEngine;
import com.elvalio.itelmobiledialer.media.NetworkQualityMonitor;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.net.*;
import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static com.elvalio.mobiledialer.sweet_phone.bangla_lion.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Voice calls: dial pad, call screen, another account, call log. */
public class CallTest extends AppTest {
    private RootActivity root;

    /**
     * setup() runs the full create, start and resume cycle on the given Intent.
     */
    private static CallFrameGUIActivity open(Intent i) {
        return Robolectric.buildActivity(CallFrameGUIActivity.class, i).setup().get();
    }

    private void type(String number) {
        ITelMobileDialerGUI gui = root.dialer();
        // Each digit is clicked through the view named button_<digit>, found by name at run time;
        // the call button is pressed even when the number is empty.
        for (char c : number.toCharArray())
            gui.findViewById(gui.getResources().getIdentifier("button_" + c, "id", gui.getPackageName())).performClick();
        gui.findViewById(call).performClick();
    }

    /** Types the number, presses call and opens the screen RootActivity started. */
    private CallFrameGUIActivity dial(String number) {
        type(number);
        // getNextStartedActivity() takes the Intent off the queue, so each Intent is opened only
        // once.
        return open(shadowOf(root).getNextStartedActivity());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void closes(Activity screen) throws InterruptedException {
        waitFor(() -> {
            // Advances the looper clock by 200 ms on each poll, so delayed work posted by the
            // screen gets to run.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            return screen.isFinishing();
        });
    }

    /** The newest call-log row and the row count. */
    private String lastLog() {
        // Reads at most 50 rows, takes the first as the newest and counts the rows returned, e.g.
        // "5551234 type 0 12s of 1"; an empty log gives "".
        try (Cursor c = CallLogDatabase.getInstance(app).getCallLogs(50)) {
            if (!c.moveToFirst()) return "";
            return c.getString(c.getColumnIndex("number")) + " type " + c.getInt(c.getColumnIndex("type")) + " "
                    + c.getLong(c.getColumnIndex("duration")) + "s of " + c.getCount();
        }
    }

    private CallFrameGUIActivity incoming(SipPeer peer, String[] callId) throws Exception {
        // The SDP offers audio at port 9 on loopback; the Call-ID goes back through callId[0] so
        // the caller can match the peer's answers.
        callId[0] = peer.send("INVITE", "1001", SipPeer.id(), "", "application/sdp",
                "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 9 RTP/AVP 0\r\n");
        Intent[] started = new Intent[1];
        // The screen is started from the application, not from root, so the application's
        // started-activity queue is polled.
        waitFor(() -> (started[0] = shadowOf(root.getApplication()).getNextStartedActivity()) != null);
        assertEquals("incoming", started[0].getStringExtra("from_dialer"));
        return open(started[0]);
    }

    @Test
    public void dialCallsAndLogsTheCall() throws Exception {
        // Without Bluetooth support, the call screen shows no Bluetooth button.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false); // a phone without Bluetooth has no toggle
        root = startRegistered("1001");
        type("5551234");
        // Only created at first, so the status can be read before start and resume carry the call
        // on.
        var c = Robolectric.buildActivity(CallFrameGUIActivity.class,
                shadowOf(root).getNextStartedActivity()).create();
        assertEquals(app.getString(R.string.calling), text(c.get(), statustview));
        CallFrameGUIActivity s = c.start().resume().visible().get();
        // A timer that starts with 00:0 means the call is up and counting.
        waitFor(() -> text(s, timertview).startsWith("00:0"));
        assertEquals(app.getString(R.string.call_state_connected), text(s, statustview));
        assertTrue(shown(s, endcall_button_space));
        assertFalse(shown(s, accept_decline_button_space));
        assertFalse(shown(s, bluetooth_button));
        s.findViewById(endcall_button).performClick();
        closes(s);
        // Expects type 0 with at least 1 s, as the only row.
        waitFor(() -> lastLog().matches("5551234 type 0 [1-9]\\d*s of 1"));
    }

    @Test
    public void emptyPadRedials() throws Exception {
        root = startRegistered("1001");
        // An empty pad with an empty log does nothing.
        type("");
        assertEquals("", root.dialer().getNumber());
        assertNull(shadowOf(root).getNextStartedActivity());
        CallLogDatabase.getInstance(app).addCallLog("5550001", 1, System.currentTimeMillis(), 30);
        // With a call in the log, the first press on an empty pad fills in its number and the
        // second press dials it.
        type("");
        assertEquals("5550001", root.dialer().getNumber());
        type("");
        assertEquals("5550001", shadowOf(root).getNextStartedActivity().getStringExtra("number"));
    }

    @Test
    public void overTwentyTwoCharactersIsRefused() throws Exception {
        root = startRegistered("1001");
        // 23 digits are refused with a toast and no call, while 22 go through.
        root.onNumberPicked("12345678901234567890123");
        type("");
        assertEquals(app.getString(R.string.dialed_number_too_long), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(root).getNextStartedActivity());
        root.onNumberPicked("1234567890123456789012");
        type("");
        assertEquals("1234567890123456789012", shadowOf(root).getNextStartedActivity().getStringExtra("number"));
    }

    @Test
    public void alwaysAskRoutesTheCall() throws Exception {
        // always_ask_yes is an R id, stored as the pref value.
        prefs().edit().putInt("alwaysask", always_ask_yes).commit();
        root = startRegistered("1001");
        type("4420");
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative choice hands the call to the phone: ACTION_CALL with the fixed prefix
        // shown, a comma and the number, logged as type 3 with 0 s.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent phone = shadowOf(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, phone.getAction());
        assertEquals("+15550100,4420", phone.getData().getSchemeSpecificPart());
        assertEquals("4420 type 3 0s of 1", lastLog());
        type("4421");
        // The same dialog d is used again here: cancelling it keeps the number in the pad and
        // starts nothing.
        d.cancel();
        shadowOf(getMainLooper()).idle();
        assertEquals("4421", root.dialer().getNumber());
        assertNull(shadowOf(root).getNextStartedActivity());
        type("");
        // The positive choice dials through the app's own CallFrameGUIActivity with the number
        // still in the pad.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent voip = shadowOf(root).getNextStartedActivity();
        assertEquals(CallFrameGUIActivity.class.getName(), voip.getComponent().getClassName());
        assertEquals("4421", voip.getStringExtra("number"));
    }

    @Test
    public void incomingCallIsAcceptedDeclinedOrMissed() throws Exception {
        root = startRegistered("1001");
        // The peer registers as 1002 with its account's password; try-with-resources closes its
        // socket at the end.
        try (SipPeer peer = new SipPeer(server.port(), "1002", "secret1002")) {
            peer.register();
            String[] id = new String[1];
            CallFrameGUIActivity s = incoming(peer, id);
            assertEquals(app.getString(R.string.incoming_call), text(s, statustview));
            assertTrue(shown(s, accept_decline_button_space));
            s.findViewById(accept_button).performClick();
            // Accepting sends 200 for the peer's INVITE and swaps the accept and decline buttons
            // for the end-call one.
            waitFor(() -> peer.response(id[0]) != null && shown(s, endcall_button_space));
            assertEquals(200, SipPeer.code(peer.response(id[0])));
            s.findViewById(handle).performClick(); // the in-call dial pad
            s.findViewById(cp_five).performClick();
            waitFor(() -> peer.request("INFO") != null);
            // The in-call pad sends a digit as a SIP INFO whose body starts with Signal=5, and
            // shows the digit in enternumber.
            assertTrue(SipPeer.body(peer.request("INFO")).startsWith("Signal=5"));
            assertEquals("5", text(s, enternumber));
            waitFor(() -> text(s, timertview).startsWith("00:0"));
            // A BYE from the peer on the same Call-ID ends the call and closes the screen; the
            // call is logged as type 1 with a nonzero duration.
            peer.send("BYE", "1001", id[0], "", null, "");
            closes(s);
            waitFor(() -> lastLog().matches("1002 type 1 [1-9]\\d*s of 1"));

            CallFrameGUIActivity declined = incoming(peer, id);
            declined.findViewById(decline_button).performClick();
            waitFor(() -> peer.response(id[0]) != null);
            // Declining answers the INVITE with 603.
            assertEquals(603, SipPeer.code(peer.response(id[0])));
            closes(declined);

            CallFrameGUIActivity missed = incoming(peer, id);
            peer.send("CANCEL", "1001", id[0], "", null, "");
            closes(missed);
            // A CANCEL before the answer closes the screen and logs type 2 with 0 s; the count of
            // 3 shows the declined call was logged too.
            waitFor(() -> lastLog().equals("1002 type 2 0s of 3"));
        }
    }

    @Test
    public void inCallControlsChangeTheAudio() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
                // Fills every read with 0x10, so the data the track plays can be told apart from
                // silence.
                Arrays.fill(b, offset, offset + size, (byte) 0x10); // a loud microphone
                return size;
            }
        });
        Object[] heard = new Object[2];
        // Keeps the last track written to and the last data it played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            heard[0] = track;
            heard[1] = data;
        });
        root = startRegistered("1001");
        CallFrameGUIActivity s = dial("5551234");
        waitFor(() -> heard[1] != null && ((byte[]) heard[1])[0] != 0); // the echo of the own voice
        s.findViewById(mute_button).performClick();
        // Mute turns the played data into zeros.
        waitFor(() -> ((byte[]) heard[1])[0] == 0);
        s.findViewById(sound_button).performClick();
        // The sound button sets the track's left volume to 0, which is read by reflection.
        waitFor(() -> (float) ReflectionHelpers.getField(heard[0], "mLeftVolume") == 0f);
        AudioManager audio = app.getSystemService(AudioManager.class);
        s.findViewById(speaker_button).performClick();
        waitFor(audio::isSpeakerphoneOn);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        s.findViewById(bluetooth_button).performClick();
        // The Bluetooth button asks to enable Bluetooth with request code 100.
        assertEquals(100, shadowOf(s).getNextStartedActivityForResult().requestCode);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(adapter).setEnabled(true); // the user agrees to turn it on
        // A connected headset and an enabled adapter are in place before the OK result arrives,
        // and after it SCO audio turns on.
        shadowOf(s).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_OK, null);
        waitFor(audio::isBluetoothScoOn);

        ((SeekBar) s.findViewById(in_control)).setProgress(2);
        ((SeekBar) s.findViewById(out_control)).setProgress(4);
        // Progress 2 on the input bar gives gain 2, and progress 4 on the output bar gives gain 3;
        // the input's label 3 then shows green and label 1 white.
        waitFor(() -> AudioEngine.inputGain == 2f && AudioEngine.outputGain == 3f);
        assertEquals(Color.GREEN, ((TextView) s.findViewById(in_control_3)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) s.findViewById(in_control_1)).getCurrentTextColor());
        s.findViewById(endcall_button).performClick();
        closes(s);
        // Both gains are back at 1 on the next call.
        dial("5551234"); // the next call starts at the lowest level its bars show
        waitFor(() -> AudioEngine.inputGain == 1f && AudioEngine.outputGain == 1f);
    }

    @Test
    public void qualityBarRatesTheLossOfTenSeconds() throws Exception {
        root = startRegistered("1001");
        try (SipPeer peer = new SipPeer(server.port(), "1002", "secret1002"); DatagramSocket rtp = new DatagramSocket()) {
            peer.register();
            CallFrameGUIActivity s = dial("1002");
            waitFor(() -> peer.request("INVITE") != null);
            // Reads the RTP port the app offered from the m=audio line of its INVITE.
            int port = Integer.parseInt(SipPeer.body(peer.request("INVITE")).replaceAll("(?s).*m=audio (\\d+).*", "$1"));
            peer.answer();
            long start = System.currentTimeMillis();
            // Sends on a fixed 20 ms schedule counted from start, so delays do not add up. The
            // sequence number is in bytes 2 and 3 of a 12-byte RTP header that starts with 0x80.
            new Thread(() -> { // 50 packets a second, 3 of each 10 lost, until the socket closes
                for (int seq = 0; ; seq++) try {
                    Thread.sleep(Math.max(0, start + 20L * seq - System.currentTimeMillis()));
                    byte[] p = {(byte) 0x80, 0, (byte) (seq >> 8), (byte) seq, 0, 0, 0, 0, 0, 0, 0, 0};
                    // Drops sequence numbers ending in 0, 1 and 2, a 30% loss, which the screen
                    // rates medium.
                    if (seq % 10 >= 3) rtp.send(new DatagramPacket(p, 12, InetAddress.getLoopbackAddress(), port));
                } catch (Exception closed) {
                    return;
                }
            }).start();
            // The quality bar is hidden right after the answer and appears later.
            assertFalse(shown(s, quality_bar));
            waitFor(() -> shown(s, quality_bar));
            assertEquals(app.getString(R.string.quality_medium), text(s, link_quality));
        }
    }

    @Test
    public void linkQualityFromSequenceGaps() {
        CallFrameGUIActivity s = open(new Intent().putExtra("from_dialer", "outgoing").putExtra("number", "5551234"));
        // 20000 and 40000 count as stream starts too, so no gap is counted before 60000.
        for (int seq = 20000; seq < 65536; seq += 20000) NetworkQualityMonitor.onPacket(seq); // a new stream at 60000
        NetworkQualityMonitor.resetMissingCount();
        NetworkQualityMonitor.resetReceivedCount();
        // With the received and missing counts cleared, the rating is network error.
        CallFrameGUIActivity.updateLinkQuality(s);
        assertEquals(app.getString(R.string.quality_network_error), text(s, link_quality));
        int[][] gapsAndQuality = {{100, R.string.quality_good}, {105, R.string.quality_medium},
                {200, R.string.quality_medium}, {205, R.string.quality_poor}};
        int seq = 60000;
        for (int[] g : gapsAndQuality) {
            // seq += gap + 1 leaves exactly gap numbers out, landing on 60101, 60207, 60408 and
            // 60614. The missing count equals just this gap each time, so it starts over between
            // ratings; 100 rates good, 105 and 200 medium, 205 poor.
            NetworkQualityMonitor.onPacket(seq += g[0] + 1);
            assertEquals(g[0], NetworkQualityMonitor.getMissingCount());
            CallFrameGUIActivity.updateLinkQuality(s);
            assertEquals(app.getString(g[1]), text(s, link_quality));
        }
        // jumps start new sequences and a late packet adds nothing: only 65535 and 0, lost across the wrap
        for (int next : new int[] {65534, 1, 0, 20000}) NetworkQualityMonitor.onPacket(next);
        // From 60614, 65534 opens a new sequence, 1 counts 65535 and 0 as missing across the wrap,
        // the late 0 adds none and 20000 opens another sequence; all four packets count as
        // received.
        assertEquals(2, NetworkQualityMonitor.getMissingCount());
        assertEquals(4, NetworkQualityMonitor.getReceivedCount());
    }

    @Test
    public void endKeyEndsTheCall() throws Exception {
        root = startRegistered("1001");
        CallFrameGUIActivity s = dial("5551234");
        // The end-call key pressed on the dialer, not on the call screen, still ends the call; any
        // duration, 0 s included, is accepted in the log.
        root.dialer().onKeyDown(KeyEvent.KEYCODE_ENDCALL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENDCALL));
        closes(s);
        waitFor(() -> lastLog().matches("5551234 type 0 \\d+s of 1"));
    }
}
