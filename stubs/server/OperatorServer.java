// Stands in for the operator's server: SIP registrar/proxy over UDP (calls, audio/video echo calls, messages, groups, presence,
// rates) and HTTP/1.1 over TCP on the same port number (profile pictures, file transfer, mobile money).
// Run: java stubs/server/OperatorServer.java <port> [accounts file]; tests: new OperatorServer(port, path).start().
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;

public class OperatorServer {
    static final String REALM = "operator", ACCESS_NUMBER = "+15550100", OPERATOR_CODE = "100";
    /** Rate per minute by number prefix; the longest matching prefix wins. */
    static final String[][] RATES = {{"1", "0.0100"}, {"44", "0.0200"}, {"49", "0.0220"}, {"91", "0.0150"},
            {"880", "0.0250"}, {"88017", "0.0200"}, {"234", "0.0900"}};
    static final String[][] COUNTRIES = {{"880", "Bangladesh"}, {"91", "India"}, {"234", "Nigeria"}};
    /** country code, transaction type, account types. */
    static final String[][] BANKS = {{"880", "Mobile wallet", "bKash,Rocket"}, {"880", "Bank deposit", "Savings,Current"},
            {"91", "Mobile wallet", "Paytm"}, {"91", "Bank deposit", "Savings"}, {"234", "Bank deposit", "Savings,Current"}};
    static final double FEE_PERCENT = 2, FEE_FIXED = 0.50;

    record Reply(int code, byte[] body) {}

    static final class Group {
        String name, admin;
        final Set<String> members = new LinkedHashSet<>();
    }

    /** A parsed SIP message; header names lower case, first occurrence kept. */
    static final class Msg {
        final String text, first, body;
        final Map<String, String> h = new HashMap<>();
        final InetSocketAddress src;

        Msg(String s, InetSocketAddress src) {
            text = s;
            this.src = src;
            int i = s.indexOf("\r\n\r\n");
            body = i < 0 ? "" : s.substring(i + 4);
            String[] l = (i < 0 ? s : s.substring(0, i)).split("\r\n");
            first = l[0];
            for (int j = 1; j < l.length; j++) {
                int c = l[j].indexOf(':');
                if (c > 0) h.putIfAbsent(l[j].substring(0, c).trim().toLowerCase(Locale.ROOT), l[j].substring(c + 1).trim());
            }
        }

        String h(String n) { return h.getOrDefault(n, ""); }
        boolean response() { return first.startsWith("SIP/2.0"); }
        int code() { return Integer.parseInt(first.split(" ")[1]); }
        String method() { return first.split(" ")[0]; }
        String key() { return h("call-id") + "|" + h("cseq") + "|" + h("from"); }
        /** User of the Request-URI, null when the request is addressed to the server itself. */
        String target() { return first.contains("@") ? user(first) : null; }
        String host() { String u = first.split(" ")[1]; return u.substring(u.indexOf(u.contains("@") ? '@' : ':') + 1).split("[:;>]")[0]; }
    }

    final Map<String, String> passwords = new HashMap<>(), features = new HashMap<>();
    final Map<String, Double> balances = new HashMap<>();
    final Map<String, InetSocketAddress> registered = new HashMap<>();
    final Map<String, String> presence = new HashMap<>();
    final Map<String, List<String>> stored = new HashMap<>();
    final Map<String, Group> groups = new HashMap<>();
    final Map<String, InetSocketAddress> routes = new HashMap<>();
    final Map<String, Msg> ringing = new HashMap<>();
    final Map<String, byte[]> pictures = new HashMap<>(), files = new HashMap<>();
    final Set<String> nonces = new HashSet<>();
    final Map<String, String> seen = new LinkedHashMap<>(64, 0.75f, false) {
        protected boolean removeEldestEntry(Map.Entry<String, String> e) { return size() > 500; }
    };
    final int wantedPort;
    int nextGroup = 1, nextFile = 1;
    DatagramSocket sip, echo;
    HttpServer http;
    ScheduledExecutorService timer;

    public OperatorServer(int port, Path accounts) throws IOException {
        wantedPort = port;
        for (String line : Files.readAllLines(accounts)) {
            String[] p = line.trim().split("\\s+");
            if (p.length < 4 || p[0].startsWith("#")) continue;
            passwords.put(p[0], p[1]);
            features.put(p[0], p[3]);
            balances.put(p[0], Double.parseDouble(p[2]));
        }
    }

    public static void main(String[] a) throws Exception {
        OperatorServer s = new OperatorServer(a.length > 0 ? Integer.parseInt(a[0]) : 5060,
                Path.of(a.length > 1 ? a[1] : "stubs/server/accounts.txt"));
        s.start();
        System.out.println("OperatorServer on 127.0.0.1, UDP (SIP) and TCP (HTTP) port " + s.port());
    }

    public synchronized OperatorServer start() throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        for (int tries = 0; http == null; tries++) { // port 0: the free UDP port must also be free for TCP
            sip = new DatagramSocket(new InetSocketAddress(lo, wantedPort));
            try {
                http = HttpServer.create(new InetSocketAddress(lo, sip.getLocalPort()), 0);
            } catch (BindException e) {
                sip.close();
                if (wantedPort != 0 || tries > 10) throw e;
            }
        }
        echo = new DatagramSocket(new InetSocketAddress(lo, 0));
        timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(new Thread(r, "server-timer")));
        http.createContext("/", this::http);
        http.start();
        daemon(new Thread(this::sipLoop, "server-sip")).start();
        daemon(new Thread(this::echoLoop, "server-rtp-echo")).start();
        return this;
    }

    public synchronized void stop() {
        sip.close();
        echo.close();
        http.stop(0);
        timer.shutdownNow();
    }

    public int port() { return sip.getLocalPort(); }

    static Thread daemon(Thread t) {
        t.setDaemon(true);
        return t;
    }

    void sipLoop() {
        byte[] buf = new byte[65535];
        while (!sip.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                sip.receive(p);
                onSip(new Msg(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8), (InetSocketAddress) p.getSocketAddress()));
            } catch (IOException | RuntimeException e) {
                if (!sip.isClosed()) e.printStackTrace();
            }
        }
    }

    /** Echoes every RTP packet back to its sender. */
    void echoLoop() {
        byte[] buf = new byte[2048];
        while (!echo.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                echo.receive(p);
                echo.send(p);
            } catch (IOException ignored) {
            }
        }
    }

    synchronized void onSip(Msg m) {
        if (m.response()) { // relayed: back to whoever sent the request
            InetSocketAddress to = routes.get(m.key());
            if (to != null) send(m.text, to);
            if (m.code() >= 200) routes.remove(m.key());
            return;
        }
        String k = m.key() + m.src, method = m.method(), target = m.target(), user = user(m.h("from"));
        if (seen.containsKey(k)) { // a retransmission of a request answered here: repeat the answer
            send(seen.get(k), m.src);
            return;
        }
        if (method.equals("REGISTER")) {
            register(m, user);
            return;
        }
        InetSocketAddress dest = target == null ? null : registered.get(target);
        if (method.equals("ACK")) {
            if (dest != null) send(m.text, dest);
            return;
        }
        if (!m.src.equals(registered.get(user))) {
            respond(m, 403, "Not registered", "", null, "");
            return;
        }
        if (target == null) {
            toServer(m, user);
        } else if (dest != null) { // relay between registered users
            if (method.equals("INVITE")) respond(m, 100, "Trying", "", null, "");
            routes.put(m.key(), m.src);
            send(m.text, dest);
        } else if (method.equals("INVITE")) { // nobody registered under that number: the server answers and echoes
            respond(m, 100, "Trying", "", null, "");
            respond(m, 180, "Ringing", "", null, "");
            ringing.put(m.h("call-id"), m);
            timer.schedule(() -> answer(m), 1, TimeUnit.SECONDS);
        } else if (method.equals("CANCEL")) {
            respond(m, 200, "OK", "", null, "");
            Msg invite = ringing.remove(m.h("call-id"));
            if (invite != null) respond(invite, 487, "Request Terminated", "", null, "");
        } else if (method.equals("MESSAGE") && passwords.containsKey(target)) { // offline user: kept until it registers
            stored.computeIfAbsent(target, x -> new ArrayList<>()).add(m.text);
            respond(m, 202, "Accepted", "", null, "");
        } else if (method.equals("MESSAGE")) {
            respond(m, 404, "Not Found", "", null, "");
        } else { // BYE, INFO (DTMF) of an echo call
            respond(m, 200, "OK", "", null, "");
        }
    }

    synchronized void answer(Msg invite) {
        if (ringing.remove(invite.h("call-id")) == null) return;
        String h = invite.host(), sdp = "v=0\r\no=- 1 1 IN IP4 " + h + "\r\ns=-\r\nc=IN IP4 " + h + "\r\nt=0 0\r\nm=audio "
                + echo.getLocalPort() + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n" + (invite.body.contains("m=video") ? "m=video " + echo.getLocalPort() + " RTP/AVP 96\r\n" : "");
        respond(invite, 200, "OK", "", "application/sdp", sdp);
    }

    void register(Msg m, String user) {
        String auth = m.h("authorization"), nonce = param(auth, "nonce");
        boolean unregister = m.h("expires").equals("0");
        if (!passwords.containsKey(user)) {
            respond(m, 403, "Unknown user", "", null, "");
            return;
        }
        if (!m.h("x-operator-code").isEmpty() && !m.h("x-operator-code").equals(OPERATOR_CODE)) { // another operator's code
            respond(m, 403, "Unknown operator code", "", null, "");
            return;
        }
        if (!(unregister && m.src.equals(registered.get(user)))) {
            if (!nonces.remove(nonce)) {
                nonce = Long.toHexString(new Random().nextLong());
                nonces.add(nonce);
                respond(m, 401, "Unauthorized", "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce
                        + "\", algorithm=MD5\r\n", null, "");
                return;
            }
            String ha1 = md5(user + ":" + REALM + ":" + passwords.get(user));
            if (!md5(ha1 + ":" + nonce + ":" + md5("REGISTER:" + param(auth, "uri"))).equals(param(auth, "response"))) {
                respond(m, 403, "Wrong password", "", null, "");
                return;
            }
        }
        if (unregister) {
            registered.remove(user);
            respond(m, 200, "OK", "Expires: 0\r\n", null, "");
            presence.remove(user);
            for (String u : registered.keySet()) notify(u, "application/x-presence", user + "\nclosed\n", false);
            return;
        }
        registered.put(user, m.src);
        respond(m, 200, "OK", "Expires: 3600\r\nX-Balance: " + money(balances.get(user)) + "\r\nX-Features: " + features.get(user)
                + "\r\nX-Access-Number: " + ACCESS_NUMBER + "\r\nX-Picture-Url: http://" + m.host() + ":" + port() + "/picture\r\n", null, "");
        for (String s : stored.getOrDefault(user, List.of())) send(s, m.src);
        stored.remove(user);
        presence.forEach((u, p) -> {
            if (!u.equals(user)) notify(user, "application/x-presence", u + "\n" + p, false);
        });
    }

    /** Requests addressed to the server: rate (INFO), presence, group commands and group messages (MESSAGE). */
    void toServer(Msg m, String user) {
        String type = m.h("content-type"), group = m.h.get("x-group");
        if (type.startsWith("application/x-rate")) {
            respond(m, 200, "OK", "", "text/plain", rate(m.body));
        } else if (type.startsWith("application/x-presence")) {
            presence.put(user, m.body);
            respond(m, 200, "OK", "", null, "");
            for (String u : registered.keySet())
                if (!u.equals(user)) notify(u, "application/x-presence", user + "\n" + m.body, false);
        } else if (type.startsWith("application/x-group")) {
            String id = groupCommand(user, m.body.split("\n", 3));
            respond(m, id == null ? 404 : 200, id == null ? "No such group" : "OK", "", "text/plain", id == null ? "" : id);
        } else if (group != null && groups.containsKey(group) && groups.get(group).members.contains(user)) {
            respond(m, 200, "OK", "", null, "");
            for (String u : groups.get(group).members)
                if (!u.equals(user)) notify(u, user, type, m.body, "X-Group: " + group + "\r\n", true);
        } else {
            respond(m, 404, "Not Found", "", null, "");
        }
    }

    /** create/name/numbers, add/id/numbers, remove/id/numbers, rename/id/name; sends the new state to old and new members. */
    String groupCommand(String user, String[] l) {
        if (l.length < 3) return null;
        String id = l[0].equals("create") ? String.valueOf(nextGroup++) : l[1];
        Group g = l[0].equals("create") ? new Group() : groups.get(id);
        if (g == null || !(l[0].equals("create") || g.members.contains(user))) return null;
        Set<String> to = new LinkedHashSet<>(g.members);
        List<String> numbers = Arrays.asList(l[2].split(";"));
        switch (l[0]) {
            case "create" -> {
                g.name = l[1];
                g.admin = user;
                g.members.add(user);
                g.members.addAll(numbers);
                groups.put(id, g);
            }
            case "add" -> g.members.addAll(numbers);
            case "remove" -> g.members.removeAll(numbers);
            case "rename" -> g.name = l[2];
            default -> { return null; }
        }
        to.addAll(g.members);
        to.remove("");
        for (String u : to) notify(u, "application/x-group", id + "\n" + g.name + "\n" + g.admin + "\n" + String.join(";", g.members), true);
        return id;
    }

    static String rate(String number) {
        String n = number.replaceAll("\\D", "").replaceFirst("^00", ""), best = "undefined";
        int len = 0;
        for (String[] r : RATES)
            if (n.startsWith(r[0]) && r[0].length() > len) {
                best = r[1];
                len = r[0].length();
            }
        return best;
    }

    void notify(String user, String type, String body, boolean keep) {
        notify(user, "operator", type, body, "", keep);
    }

    /** A MESSAGE from the server (or on behalf of a user) to a user; kept for an offline account when keep is set. */
    void notify(String user, String from, String type, String body, String extra, boolean keep) {
        String id = Long.toHexString(new Random().nextLong()), uri = "sip:" + user + "@" + REALM;
        String r = "MESSAGE " + uri + " SIP/2.0\r\nVia: SIP/2.0/UDP " + REALM + ";branch=z9hG4bK" + id + "\r\nFrom: <sip:" + from + "@"
                + REALM + ">;tag=" + id + "\r\nTo: <" + uri + ">\r\nCall-ID: " + id + "\r\nCSeq: 1 MESSAGE\r\n" + extra
                + "Content-Type: " + type + "\r\nContent-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
        if (registered.containsKey(user)) send(r, registered.get(user));
        else if (keep && passwords.containsKey(user)) stored.computeIfAbsent(user, x -> new ArrayList<>()).add(r);
    }

    void respond(Msg m, int code, String reason, String extra, String type, String body) {
        String to = m.h("to");
        StringBuilder b = new StringBuilder("SIP/2.0 " + code + " " + reason + "\r\n");
        for (String line : m.text.split("\r\n\r\n")[0].split("\r\n"))
            if (line.regionMatches(true, 0, "Via:", 0, 4)) b.append(line).append("\r\n");
        b.append("From: ").append(m.h("from")).append("\r\nTo: ").append(to).append(to.contains("tag=") || code == 100 ? "" : ";tag=" + md5(m.h("call-id")).substring(0, 8))
                .append("\r\nCall-ID: ").append(m.h("call-id")).append("\r\nCSeq: ").append(m.h("cseq")).append("\r\n").append(extra);
        if (type != null) b.append("Content-Type: ").append(type).append("\r\n");
        b.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n").append(body);
        seen.put(m.key() + m.src, b.toString());
        send(b.toString(), m.src);
    }

    void send(String s, InetSocketAddress to) {
        byte[] d = s.getBytes(StandardCharsets.UTF_8);
        try {
            sip.send(new DatagramPacket(d, d.length, to));
        } catch (IOException ignored) {
        }
    }

    // ---- HTTP ----

    void http(HttpExchange x) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        Reply r;
        synchronized (this) {
            r = route(x.getRequestMethod(), x.getRequestURI().getPath(), q, x.getRequestBody().readAllBytes());
        }
        x.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        x.getResponseBody().write(r.body);
        x.close();
    }

    Reply route(String method, String path, Map<String, String> q, byte[] in) {
        String user = q.getOrDefault("user", "");
        boolean authed = passwords.containsKey(user) && passwords.get(user).equals(q.get("password"));
        String[] p = path.split("/");
        if (method.equals("POST") && !authed) return text(403, "Wrong user name or password");
        if (method.equals("POST") && path.equals("/picture")) {
            pictures.put(user, in);
            return text(200, "OK");
        }
        if (method.equals("POST") && path.equals("/file")) {
            String id = String.valueOf(nextFile++);
            files.put(id, in);
            return text(200, "/file/" + id + "/" + URLEncoder.encode(q.getOrDefault("name", "file"), StandardCharsets.UTF_8).replace("+", "%20"));
        }
        if (p.length == 3 && p[1].equals("picture") || p.length == 4 && p[1].equals("file")) {
            byte[] data = (p[1].equals("file") ? files : pictures).get(p[2]);
            return data == null ? text(404, "Not found") : new Reply(200, data);
        }
        StringBuilder b = new StringBuilder();
        switch (path) {
            case "/money/login":
                return authed ? text(200, "OK") : text(403, "Wrong user name or password");
            case "/money/countries":
                for (String[] c : COUNTRIES) b.append(c[0]).append(';').append(c[1]).append('\n');
                return text(200, b.toString());
            case "/money/banks":
                for (String[] c : BANKS) if (c[0].equals(q.get("country"))) b.append(c[1]).append(';').append(c[2]).append('\n');
                return b.length() == 0 ? text(400, "Unknown country") : text(200, b.toString());
            case "/money/quote":
            case "/money/transfer":
                String country = null, number = q.getOrDefault("number", ""), notify = q.getOrDefault("notify", "");
                for (String[] c : COUNTRIES) if (c[0].equals(q.get("country"))) country = c[1];
                boolean known = false;
                for (String[] c : BANKS)
                    known |= c[0].equals(q.get("country")) && c[1].equals(q.get("type")) && Arrays.asList(c[2].split(",")).contains(q.get("account"));
                double amount;
                try {
                    amount = Double.parseDouble(q.getOrDefault("amount", ""));
                } catch (NumberFormatException e) {
                    amount = 0;
                }
                if (!authed && path.endsWith("transfer")) return text(403, "Wrong user name or password");
                if (country == null || !known) return text(400, "Unknown country, transaction type or account type");
                if (!(amount > 0) || number.isEmpty()) return text(400, "Enter the number and an amount above 0");
                double cost = Math.round((amount * FEE_PERCENT / 100 + FEE_FIXED) * 100) / 100.0;
                if (path.endsWith("quote"))
                    return text(200, money(cost) + "\nSend " + money(amount) + " to " + number + " (" + q.get("type") + ", "
                            + q.get("account") + ") in " + country + (notify.isEmpty() ? "" : ", notifying " + notify)
                            + ". Cost " + money(cost) + ", total " + money(amount + cost) + ".");
                if (balances.get(user) < amount + cost) return text(402, "Insufficient balance: " + money(balances.get(user)));
                balances.put(user, balances.get(user) - amount - cost);
                return text(200, "Sent " + money(amount) + " to " + number + " in " + country + ". New balance "
                        + money(balances.get(user)) + ".");
            default:
                return text(404, "Not found");
        }
    }

    static Reply text(int code, String s) {
        return new Reply(code, s.getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers ----

    static String money(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }

    /** The user part of a SIP URI inside a header or request line. */
    static String user(String s) {
        int i = s.indexOf("sip:");
        return i < 0 ? "" : s.substring(i + 4).split("[@>;: ]")[0];
    }

    static String param(String header, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b" + name + "=\"?([^\",]*)").matcher(header);
        return m.find() ? m.group(1) : "";
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
