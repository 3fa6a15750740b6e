/*
 * Runs SIP signalling for the dialer. Public methods and screen commands are queued onto the
 * single worker, which builds each request as text and sends it through send and retry, at most
 * four times. Answers are matched to pending requests by Call-ID and CSeq. Each incoming request
 * is answered and that answer is cached, so a repeat of the request gets the same reply. At most
 * one Call is tracked, in call; finish clears it, stops its media and logs it. start must come
 * first, since it sets ctx and opens the socket that sending needs.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.media.AudioEngine;
import com.elvalio.itelmobiledialer.media.VideoStream;
import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small SIP user agent over UDP (REGISTER with digest auth, INVITE/ACK/BYE/CANCEL, MESSAGE, INFO) talking to the
 * operator's server set in SharedPreferences "MobileDialer". All state lives on one worker thread; the receive
 * thread hands every datagram to it. Presence, groups and rates travel as MESSAGE/INFO bodies
 * (application/x-presence, application/x-group, application/x-rate). Results reach the screens as local broadcasts.
 */
public final class SIPProvider {
    /**
     * Volatile so that reads from other threads see writes made on the worker.
     */
    public static volatile boolean registered;
    /**
     * Holds the X-Balance text of the last successful REGISTER answer, and is reset to "0" when
     * registration fails or stops.
     */
    public static volatile String balance = "0";
    private static final SIPProvider INSTANCE = new SIPProvider();
    /**
     * Local broadcast actions: DIALPAD gets registration, balance, rate and exit notices, CALL
     * gets call state, timer and quality, and MESSAGES gets chat, presence and group notices.
     */
    private static final String DIALPAD = "com.elvalio.dialer.dialpad_intent_filter",
            CALL = "com.elvalio.dialer.broadcastfromdialer", MESSAGES = "com.elvalio.itelmobiledialer.messageintent";
    private static final java.nio.charset.Charset UTF8 = java.nio.charset.StandardCharsets.UTF_8;
    /** The account's features, as the server gives them with each registration (X-Features). */
    public boolean FILE_TRANSFER = true, VIDEO = false, VOIP = true, IM = true;
    /**
     * This and accessNumber are set from the X-Picture-Url and X-Access-Number headers of a
     * successful registration, and are empty when a header is absent.
     */
    public String profilePictureBaseUrl = "";
    public String accessNumber = "";

    /**
     * One thread runs every queued task, retry and timer, so the fields below are touched from one
     * thread only; as a daemon it does not hold the process open.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "sip-worker");
        t.setDaemon(true);
        return t;
    });
    /**
     * Requests awaiting a final answer, keyed by their own Call-ID|CSeq; a response echoes both
     * headers, so it finds its entry.
     */
    private final Map<String, Tx> pending = new HashMap<>();
    /**
     * Maps a request's key plus its From header to the full answer sent; once past 100 entries,
     * the oldest is evicted on each insert.
     */
    private final Map<String, String> answers = new LinkedHashMap<String, String>() { // for retransmitted requests
        protected boolean removeEldestEntry(Map.Entry<String, String> e) { return size() > 100; }
    };
    /**
     * One Call-ID and From tag are used for every REGISTER in this process, so the server sees
     * refreshes and removal as one registration.
     */
    private final String regCallId = newId(), regTag = newId();
    private volatile Context ctx;
    /**
     * Null until start succeeds and again after stop; retry and sendRaw check it before sending.
     */
    private DatagramSocket socket;
    /**
     * Resolved in doRegister; until it is set, sendRaw drops everything.
     */
    private InetSocketAddress server;
    private String user = "", password = "", host = "", localIp = "", operatorCode = "";
    /**
     * port is the server's and sipPort the local socket's; cseq numbers REGISTER requests only,
     * since other requests pass their own.
     */
    private int port, sipPort, cseq = 1;
    /**
     * The single current call, or null; while it is set a new INVITE gets 486 and makeCall is
     * ignored.
     */
    private Call call;

    /**
     * One outgoing request: its text for retransmission, the callback for the final answer (or
     * null on timeout), the send count, and whether a 1xx has arrived, which halts retransmission.
     */
    private static final class Tx {
        String data;
        Consumer<Msg> done;
        int tries;
        boolean provisional;
    }

    /**
     * One call: id is the Call-ID, tag ours and remoteTag the peer's, out marks calls placed here,
     * up a connected call, seq the CSeq for requests within the call, start its creation time and
     * upAt its connection time.
     */
    private static final class Call {
        String id, peer, tag, remoteTag;
        Msg incoming;
        boolean out, video, up;
        int seq = 1;
        long start = System.currentTimeMillis(), upAt;
        AudioEngine audio;
        VideoStream vid;
        ScheduledFuture<?> timer;
    }

    private SIPProvider() {
    }

    public static SIPProvider getInstance() {
        return INSTANCE;
    }

    // ---- API ----

    public void start(Context context) {
        // Kept as the application context, so the long-lived singleton does not hold the caller.
        ctx = context.getApplicationContext();
        run(() -> {
            // The socket is opened only once, so a later start just registers again; its local
            // port becomes sipPort for Via and Contact.
            if (socket == null) try {
                DatagramSocket s = socket = new DatagramSocket();
                sipPort = s.getLocalPort();
                // The receive loop keeps this socket reference and ends when stop closes it.
                Thread t = new Thread(() -> receive(s), "sip-receive");
                t.setDaemon(true);
                t.start();
            } catch (SocketException e) {
                status(false, "No network", true);
                return;
            }
            doRegister();
        });
    }

    public void register() {
        run(this::doRegister);
    }

    public void unregister() {
        run(() -> {
            // De-registration is Expires 0 without credentials, sent once without retries; the
            // status drops whatever the answer.
            if (registered) sendRaw(registerRequest(0, null));
            status(false, "Unregistered", false);
        });
    }

    public void stop() {
        run(() -> {
            // Ends any call first, so its BYE or CANCEL goes out while the socket is still open.
            hangUp();
            if (registered) sendRaw(registerRequest(0, null));
            registered = false;
            balance = "0";
            if (socket != null) socket.close();
            socket = null;
            // Clearing pending stops retries, because retry finds its Tx gone and returns, and the
            // callbacks of those requests never run.
            pending.clear();
            broadcast(DIALPAD, "exit", null);
        });
    }

    /** mode 1 voice, 15 video. */
    public void makeCall(String number, int mode) {
        run(() -> {
            // Only one call at a time: a request while a call exists, or before start, is dropped
            // without notice.
            if (call != null || ctx == null) return;
            Call c = call = new Call();
            c.id = newId();
            c.peer = number;
            c.tag = newId();
            c.out = true;
            c.video = mode == 15;
            try {
                c.audio = new AudioEngine(ctx);
                if (c.video) c.vid = new VideoStream();
            } catch (SocketException e) {
                finish(c);
                return;
            }
            // The callback sees 1xx answers too, because handle forwards them for INVITE, then the
            // final answer, or null after four unanswered sends.
            send(request("INVITE", number, c.id, c.tag, null, c.seq, "application/sdp", sdp(c), null), r -> onInviteResponse(c, r));
        });
    }

    public void endCall() {
        run(this::hangUp);
    }

    public void requestRate(String number) {
        // A rate query is an INFO to the server itself with a fresh Call-ID and tag; the dialpad
        // gets the trimmed body of a 200 answer, or "undefined" on any other code or a timeout.
        run(() -> send(request("INFO", null, newId(), newId(), null, 1, "application/x-rate", number, null),
                r -> broadcast(DIALPAD, "rate", r != null && r.code() == 200 ? r.body.trim() : "undefined")));
    }

    /** One command per extra of "com.elvalio.itelmobiledialer.dialerguiintent". */
    public void onGuiCommand(Intent intent) {
        // Each value is read here, on the caller's thread, and each extra becomes its own worker
        // task.
        Bundle b = intent.getExtras();
        if (b != null) for (String k : b.keySet()) {
            Object v = b.get(k);
            run(() -> command(k, v));
        }
    }

    // ---- commands from the screens ----

    private void command(String key, Object value) {
        // s is the value when it is a String; a is the value when it is a String[] of two or more
        // entries, otherwise two nulls, so a[0] and a[1] can always be indexed.
        String s = value instanceof String ? (String) value : null;
        String[] a = value instanceof String[] && ((String[]) value).length > 1 ? (String[]) value : new String[2];
        // Read once, so every branch works on the same call.
        Call c = call;
        switch (key) {
            case "from_call":
                if ("accept".equals(s)) accept();
                else if ("reject".equals(s)) hangUp();
                else if (s != null && s.matches("(in|out)_gain_\\d+")) { // level 1 (as recorded) to 5 (three times)
                    // Takes the digits after the last underscore: "in_gain_4" gives 1 + 3 * 0.5 =
                    // 2.5 for the input gain.
                    float gain = 1f + (Integer.parseInt(s.substring(s.lastIndexOf('_') + 1)) - 1) * 0.5f;
                    if (s.startsWith("in")) AudioEngine.inputGain = gain;
                    else AudioEngine.outputGain = gain;
                } else if (c != null && s != null) {
                    // Only a start_ prefix means on, and anything else means off; for _sound the
                    // flag is inverted because setSoundOff takes the opposite sense.
                    boolean on = s.startsWith("start_");
                    if (s.endsWith("_mute")) c.audio.setMute(on);
                    else if (s.endsWith("_speaker")) c.audio.setSpeaker(on);
                    else if (s.endsWith("_sound")) c.audio.setSoundOff(!on);
                    else if (s.endsWith("_bluetooth")) c.audio.setBluetooth(on);
                }
                break;
            case "send_dtmf":
                // DTMF goes out only on a connected call, as an INFO within the call carrying the
                // next CSeq and both tags; its answer is ignored.
                if (c != null && c.up) send(request("INFO", c.peer, c.id, c.tag, c.remoteTag, ++c.seq,
                        "application/dtmf-relay", "Signal=" + s + "\r\nDuration=160\r\n", null), r -> { });
                break;
            case "changestatus":
                publishPresence();
                break;
            case "outgoingmessage":
                // The message is stored as outgoing before sending, and the id returned is the row
                // that sendText later updates with the delivery status.
                sendText(a[0], null, a[1], db().addMessage(a[0], a[1], 0, now(), null, 0, true));
                break;
            case "outgoinggroupmessage":
                // A group message is stored under our own number with the group id and sent with
                // no To user, only an X-Group header.
                sendText(null, a[0], a[1], db().addMessage(user, a[1], 0, now(), a[0], 0, true));
                break;
            case "outgoingfile":
                sendFile(a[0], a[1]);
                break;
            case "creategroup":
                // For create, a[0] is the member list and a[1] the name; the array is passed on so
                // the answer can save the group.
                group("create\n" + a[1] + "\n" + a[0], a);
                break;
            case "addgroupmember":
                // The other group commands send the two values in order and save nothing locally
                // when answered.
                group("add\n" + a[0] + "\n" + a[1], null);
                break;
            case "removegroupmember":
                group("remove\n" + a[0] + "\n" + a[1], null);
                break;
            case "changegroupname":
                group("rename\n" + a[0] + "\n" + a[1], null);
                break;
        }
    }

    // ---- registration ----

    private void doRegister() {
        if (ctx == null) return;
        if (registered) sendRaw(registerRequest(0, null)); // the account registered so far is taken back first
        SharedPreferences p = prefs();
        user = p.getString("username", "");
        password = p.getString("password", "");
        host = p.getString("server_host", "");
        port = p.getInt("server_port", 5060);
        operatorCode = p.getString("operator_code", "");
        // Cleared before the checks so that a failed attempt leaves it false; status sets it true
        // only on a 2xx.
        registered = false;
        // Without a socket, server or user nothing is sent; when both are missing the status names
        // the server.
        if (socket == null || host.isEmpty() || user.isEmpty()) {
            status(false, host.isEmpty() ? "No server set" : "No account set", false);
            return;
        }
        // Connecting a UDP socket sends nothing, but makes the system pick a route, whose source
        // address becomes localIp for Via, Contact and SDP; a failed host lookup also lands in the
        // catch.
        try (DatagramSocket probe = new DatagramSocket()) { // finds the local address that reaches the server
            server = new InetSocketAddress(InetAddress.getByName(host), port);
            probe.connect(server);
            localIp = probe.getLocalAddress().getHostAddress();
        } catch (IOException e) {
            status(false, "Server not reachable", true);
            return;
        }
        // The first attempt carries no Authorization; a 401 makes sendRegister try once more with
        // a digest.
        sendRegister(null);
    }

    /**
     * Expires 3600 registers and 0 removes the registration; the operator code and Authorization
     * lines are added only when present, and each call takes the next cseq.
     */
    private String registerRequest(int expires, String auth) {
        return request("REGISTER", null, regCallId, regTag, null, cseq++, null, "",
                "Expires: " + expires + "\r\n" + (operatorCode.isEmpty() ? "" : "X-Operator-Code: " + operatorCode + "\r\n") + (auth == null ? "" : "Authorization: " + auth + "\r\n"));
    }

    private void sendRegister(String auth) {
        // A 401 to a request that already carried credentials falls to the non-2xx branch and
        // reports its reason, so the digest is tried once per attempt.
        send(registerRequest(3600, auth), r -> {
            if (r == null) status(false, "Server not reachable", true);
            else if (r.code() == 401 && auth == null) sendRegister(digest(r.header("www-authenticate")));
            else if (r.code() / 100 != 2) status(false, r.reason(), false);
            else {
                // X-Features is a comma list, so a missing header gives [""] and turns every
                // feature off.
                balance = r.headers.containsKey("x-balance") ? r.header("x-balance") : "0";
                accessNumber = r.header("x-access-number");
                profilePictureBaseUrl = r.header("x-picture-url");
                List<String> features = Arrays.asList(r.header("x-features").split(","));
                VOIP = features.contains("voip");
                IM = features.contains("im");
                FILE_TRANSFER = features.contains("file");
                VIDEO = features.contains("video");
                status(true, "Registered", false);
                broadcast(DIALPAD, "info", "Balance: " + balance);
                // status runs first, so the registered check in publishPresence passes.
                publishPresence();
            }
        });
    }

    private String digest(String challenge) {
        // The digest uri must match the REGISTER request line, which request builds the same way
        // from host and port; only realm and nonce are read from the challenge.
        String realm = param(challenge, "realm"), nonce = param(challenge, "nonce"), uri = "sip:" + host + ":" + port;
        String ha1 = md5(user + ":" + realm + ":" + password), ha2 = md5("REGISTER:" + uri);
        return "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri
                + "\", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\", algorithm=MD5";
    }

    // ---- calls ----

    private void onInviteResponse(Call c, Msg r) {
        // 1xx answers arrive here while the INVITE stays pending; only codes 180 to 199 tell the
        // screen it rings, and only for the current call.
        if (r != null && r.code() < 200) {
            if (c == call && r.code() >= 180) broadcast(CALL, "state", "ringing");
            return;
        }
        // Any final answer, success or failure, is acknowledged with the INVITE's CSeq and the
        // peer's To tag; a timeout sends no ACK.
        if (r != null) {
            c.remoteTag = param(r.header("to"), "tag");
            sendRaw(request("ACK", c.peer, c.id, c.tag, c.remoteTag, c.seq, null, "", null));
        }
        boolean ok = r != null && r.code() / 100 == 2;
        // If the user hung up while waiting, a late 2xx is still closed with a BYE; a failure or
        // timeout needs nothing more.
        if (c != call) { // hung up meanwhile
            if (ok) send(request("BYE", c.peer, c.id, c.tag, c.remoteTag, ++c.seq, null, "", null), x -> { });
        } else if (ok) connect(c, r.body);
        else finish(c);
    }

    private void onInvite(Msg m) {
        // A second INVITE while a call exists is refused with 486. Repeats of the current INVITE
        // never reach here, because handle replays the cached answer for them.
        if (call != null) {
            respond(m, 486, "Busy Here", null, null, "");
            return;
        }
        Call c = new Call();
        c.id = m.header("call-id");
        // The peer is the user part of From, and its tag becomes remoteTag for a later BYE.
        c.peer = user(m.header("from"));
        c.remoteTag = param(m.header("from"), "tag");
        c.tag = newId();
        c.incoming = m;
        // Video is offered when the SDP has a video line; media ports are opened now, so the
        // answer SDP can carry them.
        c.video = m.body.contains("m=video");
        try {
            c.audio = new AudioEngine(ctx);
            if (c.video) c.vid = new VideoStream();
        } catch (SocketException e) {
            respond(m, 500, "Server Internal Error", c.tag, null, "");
            return;
        }
        call = c;
        // respond caches this 180, so a repeated INVITE gets it again until the 200 or decline
        // replaces it.
        respond(m, 180, "Ringing", c.tag, null, "");
        broadcast(CALL, "state", "ringing");
        // Opens the call screen with the caller's number.
        startScreen(new Intent(ctx, CallFrameGUIActivity.class).putExtra("from_dialer", "incoming").putExtra("number", c.peer));
    }

    private void accept() {
        Call c = call;
        // Only an incoming call not yet connected can be accepted.
        if (c == null || c.out || c.up) return;
        // The 200 keeps the same tag and replaces the cached 180, so a repeated INVITE gets the
        // 200; the peer's ACK needs no handling.
        respond(c.incoming, 200, "OK", c.tag, "application/sdp", sdp(c));
        connect(c, c.incoming.body);
    }

    private void connect(Call c, String sdp) {
        c.up = true;
        c.upAt = now();
        // The media address is the SDP connection address, falling back to the server host when
        // there is none.
        String ip = match(sdp, "c=IN IP4 (\\S+)");
        // Prefixing "0" turns a missing port into 0 instead of a parse error: "m=audio 4000" gives
        // 4000, and no audio line gives 0.
        c.audio.start(new InetSocketAddress(ip.isEmpty() ? host : ip, Integer.parseInt("0" + match(sdp, "m=audio (\\d+)"))));
        int video = Integer.parseInt("0" + match(sdp, "m=video (\\d+)"));
        // Video starts only when both sides have a video stream.
        if (c.vid != null && video > 0) c.vid.start(new InetSocketAddress(ip.isEmpty() ? host : ip, video));
        broadcast(CALL, "state", "connected");
        // Ticks each second on the worker and stops acting once this call is no longer current; 75
        // s shows 01:15, and quality is asked for on every tenth second.
        c.timer = worker.scheduleAtFixedRate(() -> {
            if (c != call) return;
            long s = (now() - c.upAt) / 1000;
            broadcast(CALL, "timer", String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60));
            if (s % 10 == 0) broadcast(CALL, "quality", null); // updateLinkQuality rates 10 s (500 packets)
        }, 1, 1, TimeUnit.SECONDS);
        // Only incoming video calls open the video screen here.
        if (c.video && !c.out) startScreen(new Intent(ctx, VideoCallFrameActivity.class).putExtra("number", c.peer));
    }

    /** Ends the current call on the user's request: BYE when connected, CANCEL when calling, decline when ringing. */
    private void hangUp() {
        Call c = call;
        if (c == null) return;
        // CANCEL reuses the INVITE's CSeq number, which ties it to that INVITE, while BYE takes
        // the next number.
        if (c.up) send(request("BYE", c.peer, c.id, c.tag, c.remoteTag, ++c.seq, null, "", null), r -> { });
        else if (c.out) send(request("CANCEL", c.peer, c.id, c.tag, null, c.seq, null, "", null), r -> { });
        else respond(c.incoming, 603, "Decline", c.tag, null, "");
        // finish runs at once, without waiting for any answer.
        finish(c);
    }

    private void finish(Call c) {
        // A call already finished or replaced is ignored, so a BYE after hangUp or a late INVITE
        // answer does not log it twice.
        if (c != call) return;
        call = null;
        if (c.timer != null) c.timer.cancel(false);
        if (c.audio != null) c.audio.stop();
        if (c.vid != null) c.vid.stop();
        // Log type is 0 for outgoing, 1 for incoming and connected, 2 for incoming never
        // connected; duration is whole seconds since connection.
        db().addCallLog(c.peer, c.out ? 0 : c.up ? 1 : 2, c.start, c.up ? (now() - c.upAt) / 1000 : 0);
        // a call that fails at once ends no sooner than 1 s after it started, so its screen is there to hear it;
        // dropped when a next call has begun meanwhile, whose screen it would close
        worker.schedule(() -> { if (call == null) broadcast(CALL, "state", "ended"); }, Math.max(0, c.start + 1000 - now()), TimeUnit.MILLISECONDS);
    }

    /**
     * Offers PCMU on payload 0 at the audio engine's port and, for video, payload 96 at the video
     * stream's port; the session id is the call's start time.
     */
    private String sdp(Call c) {
        return "v=0\r\no=- " + c.start + " 1 IN IP4 " + localIp + "\r\ns=-\r\nc=IN IP4 " + localIp + "\r\nt=0 0\r\nm=audio "
                + c.audio.getPort() + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n" + (c.video ? "m=video " + c.vid.getPort() + " RTP/AVP 96\r\n" : "");
    }

    // ---- messages, files, groups, presence ----

    private void sendText(String to, String group, String body, long id) {
        // Chat notices are keyed by the group id for group messages and by the peer's number
        // otherwise.
        String where = group == null ? to : group;
        news(where);
        send(request("MESSAGE", to, newId(), newId(), null, 1, "text/plain;charset=UTF-8", body,
                group == null ? null : "X-Group: " + group + "\r\n"), r -> {
            // Any 2xx marks the message 200, and an error answer or four unanswered sends mark it
            // 404.
            db().updateDeliveryStatus(id, r != null && r.code() / 100 == 2 ? 200 : 404);
            news(where);
        });
    }

    /** Uploads the file over HTTP, then sends its URL as "[file]:<url>". */
    private void sendFile(String to, String path) {
        // The row is created with the local path before upload, so the chat shows the file at
        // once.
        long id = db().addMessage(to, "[file]:" + path, 0, now(), null, 0, true);
        news(to);
        String base = "http://" + host + ":" + port;
        String url = base + "/file?user=" + enc(user) + "&password=" + enc(password) + "&name=" + enc(new File(path).getName());
        // The upload runs on its own thread so network I/O does not hold the worker; the result
        // goes back through run.
        new Thread(() -> {
            String link = null;
            try {
                HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
                h.setDoOutput(true);
                try (InputStream in = new FileInputStream(path); OutputStream out = h.getOutputStream()) {
                    copy(in, out);
                }
                try (InputStream in = h.getInputStream()) {
                    java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
                    copy(in, b);
                    // The server answers with a path, which is joined to the base to form the link
                    // sent to the peer.
                    link = base + b.toString("UTF-8").trim();
                }
            } catch (IOException e) {
                Log.w("SIPProvider", "upload failed", e);
            }
            String l = link;
            // On the worker again, success sends the link as a normal MESSAGE that updates the
            // same row, and failure marks the row 404.
            run(() -> {
                if (l != null) sendText(to, null, "[file]:" + l, id);
                else {
                    db().updateDeliveryStatus(id, 404);
                    news(to);
                }
            });
        }).start();
    }

    /** Fetches a received file into app storage and points the message at the local copy. */
    private void download(long id, String url, String where) {
        // Downloads off the worker; only the final status update is queued back.
        new Thread(() -> {
            int status = 404;
            try {
                File dir = new File(ctx.getFilesDir(), "received");
                dir.mkdirs();
                // The name is the URL's last segment, decoded and reduced to its last path part,
                // then prefixed with the message id so equal names from different messages do not
                // collide.
                String name = new File(URLDecoder.decode(url.substring(url.lastIndexOf('/') + 1), "UTF-8")).getName();
                File f = new File(dir, id + "_" + name);
                try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(f)) {
                    copy(in, out);
                }
                // On success the message points at the local file; any I/O error leaves the status
                // at 404.
                db().updateMessageContent(id, "[file]:" + f.getAbsolutePath());
                status = 200;
            } catch (IOException e) {
                Log.w("SIPProvider", "download failed", e);
            }
            int s = status;
            run(() -> {
                db().updateDeliveryStatus(id, s);
                news(where);
            });
        }).start();
    }

    private void onMessage(Msg m) {
        // group is null when there is no X-Group header.
        String type = m.header("content-type"), from = user(m.header("from")), group = m.headers.get("x-group"), body = m.body;
        if (type.startsWith("application/x-group")) { // id, name, admin, members
            // The limit of 4 keeps the rest of the body in l[3]; our own number is removed from
            // the stored members, and whether it was present is saved as the membership flag.
            String[] l = body.split("\n", 4);
            List<String> members = new ArrayList<>(Arrays.asList(l[3].split(";")));
            boolean in = members.remove(user);
            db().saveGroup(l[0], l[1], members.toArray(new String[0]), l[2].equals(user) ? 1 : 0, in ? 1 : 0);
            broadcast(MESSAGES, "groupchanged", l[0]);
        } else if (type.startsWith("application/x-presence")) { // number, status, note
            // Two newlines are appended so that l[1] and l[2] exist even when the body is only a
            // number; "busy" gives index 1, so state 2, and an unknown status gives -1, so 0,
            // stored as 4.
            String[] l = (body + "\n\n").split("\n", 3);
            int state = Arrays.asList("available", "busy", "away").indexOf(l[1]) + 1;
            String name = ContactHelper.getContactName(ctx, l[0]);
            db().setPresence(l[0], name == null ? l[0] : name, state == 0 ? 4 : state, l[2].trim());
            broadcast(MESSAGES, "presence", l[0]);
        } else {
            // File messages are stored with status 1000 until the download sets 200 or 404, and
            // the 7 skips the "[file]:" prefix.
            boolean file = body.startsWith("[file]:");
            String where = group == null ? from : group;
            long id = db().addMessage(from, body, 1, now(), group, file ? 1000 : 200, false);
            news(where);
            if (file) download(id, body.substring(7), where);
        }
    }

    /** A group command to the server; a created group is saved with the id the server answers. */
    private void group(String body, String[] created) {
        // Group commands go to the server with no To user; only a create reads the answer, whose
        // body is the new group's id.
        send(request("MESSAGE", null, newId(), newId(), null, 1, "application/x-group", body, null), r -> {
            if (created == null || r == null || r.code() / 100 != 2) return;
            String id = r.body.trim();
            List<String> members = new ArrayList<>(Arrays.asList(created[0].split(";")));
            // As in onMessage, our own number is dropped from the stored members; the creator is
            // saved as admin and member.
            members.remove(user);
            db().saveGroup(id, created[1], members.toArray(new String[0]), 1, 1);
            broadcast(MESSAGES, "groupcreated", id);
        });
    }

    private void publishPresence() {
        SharedPreferences p = prefs();
        // Sends status and note from preferences, defaulting to available with an empty note, and
        // only while registered.
        if (registered) send(request("MESSAGE", null, newId(), newId(), null, 1, "application/x-presence",
                p.getString("presence_status", "available") + "\n" + p.getString("presence_note", ""), null), r -> { });
    }

    // ---- transport ----

    private void receive(DatagramSocket s) {
        // A 65535-byte buffer fits any UDP datagram and is reused, because each packet is copied
        // into a new String before the next receive.
        byte[] buf = new byte[65535];
        while (!s.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                s.receive(p);
            } catch (IOException e) {
                // Closing the socket in stop makes receive throw, which ends this thread.
                break;
            }
            Msg m = new Msg(new String(p.getData(), 0, p.getLength(), UTF8));
            // Parsing happens here; handling is queued so it runs in order with the other worker
            // tasks.
            run(() -> handle(m));
        }
    }

    private void handle(Msg m) {
        if (m.response()) {
            // Responses with no pending entry, such as repeats after a final answer, are dropped.
            Tx t = pending.get(m.key());
            if (t == null) return;
            // A 1xx halts retransmission; only INVITE callbacks see provisional answers, and other
            // requests wait for the final one.
            if (m.code() < 200) {
                t.provisional = true;
                if (t.data.startsWith("INVITE")) t.done.accept(m);
                return;
            }
            pending.remove(m.key());
            t.done.accept(m);
            return;
        }
        // A request seen before, with the same Call-ID, CSeq and From, gets the cached answer
        // again and is not processed twice.
        String repeat = answers.get(m.key() + m.header("from"));
        if (repeat != null) {
            sendRaw(repeat);
            return;
        }
        // Requests are matched to the current call by Call-ID alone.
        Call c = call != null && call.id.equals(m.header("call-id")) ? call : null;
        switch (m.method()) {
            case "INVITE":
                onInvite(m);
                break;
            case "ACK":
                break;
            case "BYE":
                // BYE and CANCEL get 200 even when no call matches.
                respond(m, 200, "OK", null, null, "");
                if (c != null) finish(c);
                break;
            case "CANCEL":
                respond(m, 200, "OK", null, null, "");
                // CANCEL ends only an incoming call that is still ringing; the original INVITE
                // then gets 487.
                if (c != null && !c.up && !c.out) {
                    respond(c.incoming, 487, "Request Terminated", c.tag, null, "");
                    finish(c);
                }
                break;
            case "MESSAGE":
                respond(m, 200, "OK", null, null, "");
                // The 200 goes out before onMessage, so an error while storing the message cannot
                // hold it back.
                onMessage(m);
                break;
            case "INFO": // DTMF from the peer
                respond(m, 200, "OK", null, null, "");
                break;
            default:
                respond(m, 501, "Not Implemented", null, null, "");
        }
    }

    /** Sends a request and retransmits it each second until an answer; done gets null after 4 tries. */
    private void send(String data, Consumer<Msg> done) {
        Tx t = new Tx();
        t.data = data;
        t.done = done;
        // The key is parsed back from the built text, so it is exactly the Call-ID and CSeq the
        // server will echo.
        String key = new Msg(data).key();
        pending.put(key, t);
        retry(key, t);
    }

    private void retry(String key, Tx t) {
        // Stops when the request was answered, replaced by another with the same key, or halted by
        // a 1xx.
        if (pending.get(key) != t || t.provisional) return;
        // tries goes 0 to 3 over four sends; on the fifth pass it equals 4, so done gets null
        // about four seconds after the first send, or at once with no socket.
        if (socket == null || t.tries++ == 4) {
            pending.remove(key);
            t.done.accept(null);
            return;
        }
        sendRaw(t.data);
        worker.schedule(() -> retry(key, t), 1, TimeUnit.SECONDS);
    }

    private void sendRaw(String s) {
        byte[] d = s.getBytes(UTF8);
        // Send errors are only logged; the retry timer decides when to give up.
        if (socket != null && server != null) try {
            socket.send(new DatagramPacket(d, d.length, server));
        } catch (IOException e) {
            Log.w("SIPProvider", "send failed", e);
        }
    }

    private String request(String method, String to, String callId, String tag, String toTag, int seq, String type,
                           String body, String extra) {
        // The Request-URI is the peer at the server, or the server itself when to is null; From is
        // always our account at the host.
        String uri = "sip:" + (to == null ? "" : to + "@") + host + ":" + port, me = "sip:" + user + "@" + host;
        // The branch is fresh per built request, so retransmissions of one text keep their branch
        // while new requests differ.
        return method + " " + uri + " SIP/2.0\r\nVia: SIP/2.0/UDP " + localIp + ":" + sipPort + ";branch=z9hG4bK" + newId()
                + "\r\nMax-Forwards: 70\r\nFrom: <" + me + ">;tag=" + tag + "\r\nTo: <" + (method.equals("REGISTER") ? me : uri) + ">"
                + (toTag == null ? "" : ";tag=" + toTag) + "\r\nCall-ID: " + callId + "\r\nCSeq: " + seq + " " + method
                + "\r\nContact: <sip:" + user + "@" + localIp + ":" + sipPort + ">\r\n" + (extra == null ? "" : extra) + content(type, body);
    }

    private void respond(Msg m, int code, String reason, String tag, String type, String body) {
        // A To tag is added only when the request had none: ours if given, else a hex hash of the
        // Call-ID, so repeated answers to one request share it.
        String to = m.header("to");
        // All Via lines are copied back in order, as Msg kept them.
        String r = "SIP/2.0 " + code + " " + reason + "\r\n" + m.via + "From: " + m.header("from") + "\r\nTo: " + to
                + (to.contains(";tag=") ? "" : ";tag=" + (tag != null ? tag : Integer.toHexString(m.header("call-id").hashCode())))
                + "\r\nCall-ID: " + m.header("call-id") + "\r\nCSeq: " + m.header("cseq") + "\r\n" + content(type, body);
        // Cached under the request's key plus From, the same key handle looks up for repeats.
        answers.put(m.key() + m.header("from"), r);
        sendRaw(r);
    }

    private static String content(String type, String body) {
        // Content-Length counts UTF-8 bytes, not characters: a body "é" gives 2.
        return (type == null ? "" : "Content-Type: " + type + "\r\n") + "Content-Length: " + body.getBytes(UTF8).length + "\r\n\r\n" + body;
    }

    /** A parsed SIP message; header names in lower case, the first occurrence kept; Via lines kept for answers. */
    static final class Msg {
        final String first, body;
        final Map<String, String> headers = new HashMap<>();
        String via = "";

        Msg(String s) {
            // Headers end at the first blank line; text without one is all headers with an empty
            // body.
            int i = s.indexOf("\r\n\r\n");
            body = i < 0 ? "" : s.substring(i + 4);
            String[] l = (i < 0 ? s : s.substring(0, i)).split("\r\n");
            first = l[0];
            for (int j = 1; j < l.length; j++) {
                int c = l[j].indexOf(':');
                // Lines without a colon are skipped.
                if (c < 0) continue;
                String n = l[j].substring(0, c).trim().toLowerCase(Locale.ROOT);
                // Every Via line is kept verbatim, while headers keeps only the first value of
                // each name.
                if (n.equals("via")) via += l[j] + "\r\n";
                headers.putIfAbsent(n, l[j].substring(c + 1).trim());
            }
        }

        String header(String n) { String v = headers.get(n); return v == null ? "" : v; }
        boolean response() { return first.startsWith("SIP/2.0 "); }
        /**
         * The status code is the second word of the status line: "SIP/2.0 180 Ringing" gives 180.
         */
        int code() { return Integer.parseInt(first.split(" ")[1]); }
        String reason() { String[] p = first.split(" ", 3); return p.length > 2 ? p[2] : ""; }
        String method() { return first.split(" ")[0]; }
        /**
         * CSeq includes the method, so a CANCEL and the INVITE it cancels get different keys.
         */
        String key() { return header("call-id") + "|" + header("cseq"); }
    }

    // ---- helpers ----

    private void run(Runnable r) {
        // Runtime errors from a task are logged here and go no further.
        worker.execute(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                Log.e("SIPProvider", "engine error", e);
            }
        });
    }

    private void startScreen(Intent i) {
        // NEW_TASK is needed to start an activity from the application context, and the start is
        // posted to the main thread.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        new Handler(Looper.getMainLooper()).post(() -> ctx.startActivity(i));
    }

    private void status(boolean ok, String text, boolean noNetwork) {
        registered = ok;
        Intent i = new Intent(DIALPAD).putExtra("registered", ok).putExtra("status", text);
        if (!ok) i.putExtra("info", "Balance: " + (balance = "0")); // no registration, no balance
        if (noNetwork) i.putExtra("nonetwork", true);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);
    }

    /** One extra per intent; a null value sends the boolean true. */
    private void broadcast(String action, String key, String value) {
        Intent i = new Intent(action);
        if (value == null) i.putExtra(key, true);
        else i.putExtra(key, value);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);
    }

    private void news(String where) {
        broadcast(MESSAGES, "newmessage", where);
    }

    private CallLogDatabase db() {
        return CallLogDatabase.getInstance(ctx);
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences("MobileDialer", 0);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    private static String newId() {
        // Masking the sign bit keeps the value non-negative, so an id is up to 16 hex digits with
        // no minus sign.
        return Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
    }

    /** The user part of the first SIP URI in a header. */
    private static String user(String header) {
        int i = header.indexOf("sip:");
        // Stops at the first @, >, ;, : or space: "<sip:1234@host>;tag=x" gives 1234.
        return i < 0 ? "" : header.substring(i + 4).split("[@>;: ]")[0];
    }

    private static String param(String header, String name) {
        // The value may be quoted or bare and ends at a quote, comma or semicolon: in 'Digest
        // realm="abc", nonce=xyz', realm gives abc.
        return match(header, "\\b" + name + "=\"?([^\",;]*)");
    }

    private static String match(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        // Gives the first group of the first match, or an empty string, so callers never get null.
        return m.find() ? m.group(1) : "";
    }

    private static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            // Each digest byte becomes two lower-case hex digits, giving a 32-character string.
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
