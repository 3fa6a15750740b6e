/*
 * A scripted SIP user agent over UDP on loopback that lets a test act as a second account against
 * the OperatorServer. The constructor binds a socket and starts a daemon thread that stores every
 * SIP message it receives in received and answers incoming requests at once. Tests send requests
 * with send() or message() and read results back with response(), request() or await(). Requests
 * and answers all go to the server port given at construction, never straight to another client.
 * The static helpers parse raw message text, and tests also call them on their own.
 */
package com.elvalio.itelmobiledialer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A second account on the wire for tests: registers with the server stand-in, sends requests, answers
 * MESSAGE/INFO/BYE/CANCEL with 200 and an INVITE with 180 (200 only through answer()).
 */
public class SipPeer implements AutoCloseable {
    public final String user;
    /**
     * The receiver thread writes this list while tests read it, hence a copy-on-write list that
     * can be iterated without ConcurrentModificationException.
     */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final String password;
    private final DatagramSocket socket;
    private final InetSocketAddress server;
    /**
     * Goes up by one on each send(); answers built by respond() copy the request's CSeq instead.
     */
    private int cseq = 1;

    public SipPeer(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        // Port 0 takes a free port on loopback; that number goes into Via, Contact and the answer
        // SDP.
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        server = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        Thread t = new Thread(this::receive, "peer-" + user);
        // Daemon, so a peer that is never closed does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    /** Registers with digest authentication; returns the final response. */
    public String register() throws Exception {
        String r = await(send("REGISTER", null, id(), "Expires: 3600\r\n", null, ""));
        // Anything other than a 401 challenge, success or error alike, is returned as it is.
        if (code(r) != 401) return r;
        String ch = header(r, "WWW-Authenticate"), realm = param(ch, "realm"), nonce = param(ch, "nonce"), uri = "sip:operator";
        // Digest without qop: md5(HA1:nonce:HA2), with HA1 = md5(user:realm:password) and HA2 =
        // md5("REGISTER:sip:operator"); the same uri is also sent in the Authorization header.
        String digest = md5(md5(user + ":" + realm + ":" + password) + ":" + nonce + ":" + md5("REGISTER:" + uri));
        return await(send("REGISTER", null, id(), "Expires: 3600\r\nAuthorization: Digest username=\"" + user + "\", realm=\""
                + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + digest + "\"\r\n", null, ""));
    }

    /** Sends a request (to == null: to the server itself) and returns its Call-ID. */
    public String send(String method, String to, String callId, String extra, String type, String body) throws IOException {
        String me = "sip:" + user + "@127.0.0.1", uri = "sip:" + (to == null ? "" : to + "@") + "127.0.0.1:" + server.getPort();
        write(method + " " + uri + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort() + ";branch=z9hG4bK" + id()
                + "\r\nFrom: <" + me + ">;tag=" + user + "\r\nTo: <" + (to == null ? me : uri) + ">\r\nCall-ID: " + callId
                + "\r\nCSeq: " + cseq++ + " " + method + "\r\nContact: <sip:" + user + "@127.0.0.1:" + socket.getLocalPort() + ">\r\n"
                + extra + (type == null ? "" : "Content-Type: " + type + "\r\n") + "Content-Length: "
                + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body, server);
        return callId;
    }

    public String message(String to, String text) throws IOException {
        return send("MESSAGE", to, id(), "", "text/plain", text);
    }

    /** The final response to the request with this Call-ID, or null while none came. */
    public String response(String callId) {
        // Provisional 1xx answers such as 180 are skipped; when several final answers came, the
        // first one received wins.
        for (String m : received)
            if (m.startsWith("SIP/2.0") && header(m, "Call-ID").equals(callId) && code(m) >= 200) return m;
        return null;
    }

    /** The last request received with this method, or null. */
    public String request(String method) {
        String last = null;
        // The trailing space in the match ties it to a request line, and responses start with
        // SIP/2.0 anyway; later matches overwrite earlier ones, so the newest is returned.
        for (String m : received) if (m.startsWith(method + " ")) last = m;
        return last;
    }

    /** Answers the last incoming INVITE with 200 and an audio SDP pointing at this peer. */
    public void answer() throws IOException {
        // The SDP offers payload type 0 at this peer's own SIP port, so any RTP sent to it lands
        // in receive(), which drops it.
        String inv = request("INVITE"), sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio "
                + socket.getLocalPort() + " RTP/AVP 0\r\n";
        respond(inv, "200 OK", "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp);
    }

    /** Waits (without the main looper) for the final response to a request. */
    public String await(String callId) throws InterruptedException {
        // Polls for about 15 s with plain sleeps; unlike AppTest.waitFor it does not run the main
        // looper, so it only suits answers that need no UI step.
        for (int i = 0; i < 750 && response(callId) == null; i++) Thread.sleep(20);
        if (response(callId) == null) throw new AssertionError("no answer to " + callId);
        return response(callId);
    }

    @Override
    public void close() {
        socket.close();
    }

    public static String header(String m, String name) {
        // Searches only the header block before the first blank line, case-insensitively and line
        // by line. It returns the first match's value without leading spaces, or "" if the header
        // is absent; name is used as a regex.
        Matcher x = Pattern.compile("(?im)^" + name + ":\\s*(.*?)\\r?$").matcher(m.split("\r\n\r\n")[0]);
        return x.find() ? x.group(1) : "";
    }

    public static String body(String m) {
        int i = m.indexOf("\r\n\r\n");
        return i < 0 ? "" : m.substring(i + 4);
    }

    public static int code(String m) {
        // Second space-separated token of the start line, e.g. 401 from "SIP/2.0 401
        // Unauthorized"; on a request that token is the URI and parseInt throws.
        return Integer.parseInt(m.split(" ")[1]);
    }

    public static String id() {
        // Hex of System.nanoTime(), used for Call-IDs and Via branches.
        return Long.toHexString(System.nanoTime());
    }

    private void receive() {
        byte[] buf = new byte[65535];
        // A failed receive is swallowed, and the loop goes on until the socket is closed.
        while (!socket.isClosed()) try {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            socket.receive(p);
            String m = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
            // Only text that starts with a status line or a "METHOD sip:" request line is kept.
            if (!m.matches("(?s)(SIP/2\\.0|[A-Z]+ sip:).*")) continue; // RTP
            // Requests other than ACK are answered before they are stored: INVITE with 180
            // Ringing, everything else with 200 OK.
            if (!m.startsWith("SIP/2.0") && !m.startsWith("ACK ")) {
                if (!m.startsWith("INVITE ")) respond(m, "200 OK", "Content-Length: 0\r\n\r\n");
                else respond(m, "180 Ringing", "Content-Length: 0\r\n\r\n");
            }
            received.add(m);
        } catch (IOException | RuntimeException e) {
            // closed
        }
    }

    private void respond(String m, String status, String rest) throws IOException {
        StringBuilder r = new StringBuilder("SIP/2.0 " + status + "\r\n");
        // Copies every Via line of the request, in order.
        for (String line : m.split("\r\n\r\n")[0].split("\r\n"))
            if (line.regionMatches(true, 0, "Via:", 0, 4)) r.append(line).append("\r\n");
        String to = header(m, "To");
        // To gets this peer's user as tag when the request had none; From, Call-ID and CSeq are
        // copied unchanged. The caller's rest must supply Content-Length and the blank line.
        r.append("From: ").append(header(m, "From")).append("\r\nTo: ").append(to).append(to.contains("tag=") ? "" : ";tag=" + user)
                .append("\r\nCall-ID: ").append(header(m, "Call-ID")).append("\r\nCSeq: ").append(header(m, "CSeq")).append("\r\n").append(rest);
        write(r.toString(), server);
    }

    private void write(String s, InetSocketAddress to) throws IOException {
        byte[] d = s.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(d, d.length, to));
    }

    private static String param(String h, String name) {
        Matcher x = Pattern.compile(name + "=\"?([^\",]*)").matcher(h);
        return x.find() ? x.group(1) : "";
    }

    private static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            // Two lowercase hex digits per byte, giving 32 characters for an MD5 digest.
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
