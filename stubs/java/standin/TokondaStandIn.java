/*
 * The Tokonda stand-in server: a small stand-in for the messaging server, used by the tests of this
 * client and the start command. Plain Java (JDK HttpServer + org.json), data kept in memory, seeded
 * from stubs/seed.json, listening on 127.0.0.1 only.
 * Tests and the start command: TokondaStandIn.start(), reset() between tests, stop() to make it
 * stop answering.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TokondaStandIn {
    private static final Set<String> STATES = Set.of("ONLINE", "BUSY", "INVISIBLE", "OFFLINE");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static TokondaStandIn running;

    /** An account on some network; a "tokonda" account is a Tokonda user and owns itself. */
    static final class Account {
        String p, login, password, name, state, desc, owner;
        List<String> buddies = new ArrayList<>();
        boolean avatar;
    }

    static final class Msg {
        long id, date;
        Account from, to;
        String text, cId; // cId null for plain messages
        boolean read;
    }

    /** One client connection (the app, the widget...), with its own event queue. */
    static final class Trans {
        final String id, user;
        final JSONObject config;
        final Deque<JSONObject> queue = new ArrayDeque<>();
        Trans(String id, String user, JSONObject config) { this.id = id; this.user = user; this.config = config; }
    }

    /** A refused request; the message is the stsCode. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Fail(String code) { super(code, null, false, false); }
    }

    private final int port;
    private final String seedPath;
    private final int pollMs = Integer.getInteger("tokonda.poll", 2000);
    private final HttpServer http;
    private final ExecutorService pool;
    private final byte[] png;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>(); // SID -> user
    private final Map<String, Trans> transmissions = new LinkedHashMap<>();
    private final List<Msg> messages = new ArrayList<>();
    private final Map<String, List<Account>> conferences = new HashMap<>();
    private long nextId;
    private int nextCfr;
    private int polls; // event polls asked for, of ended transmissions too

    public static synchronized TokondaStandIn start() {
        if (running == null) {
            try {
                running = new TokondaStandIn(Integer.getInteger("tokonda.port", 18787),
                        System.getProperty("tokonda.seed", "stubs/seed.json"));
            } catch (Exception e) {
                throw new IllegalStateException("cannot start the Tokonda stand-in server", e);
            }
        }
        return running;
    }

    private TokondaStandIn(int port, String seedPath) throws Exception {
        this.port = port;
        this.seedPath = seedPath;
        reset();
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) img.setRGB(x, y, 0x3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        png = out.toByteArray();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        pool = Executors.newFixedThreadPool(16, r -> {
            Thread t = new Thread(r, "tokonda-standin");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        Thread starter = new Thread(http::start); // the dispatcher thread inherits daemon status
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    public synchronized void reset() {
        accounts.clear();
        sessions.clear();
        transmissions.clear();
        messages.clear();
        conferences.clear();
        nextId = 1;
        nextCfr = 1;
        try {
            JSONArray seed = new JSONObject(Files.readString(Path.of(seedPath))).getJSONArray("accounts");
            for (int i = 0; i < seed.length(); i++) {
                JSONObject o = seed.getJSONObject(i);
                Account a = new Account();
                a.p = o.getString("protocol");
                a.login = o.getString("login");
                a.password = o.optString("password", null);
                a.name = o.optString("name", a.login);
                a.state = o.optString("state", "OFFLINE");
                a.desc = o.optString("description", "");
                a.owner = "tokonda".equals(a.p) ? a.login : o.optString("owner", null);
                a.avatar = o.optBoolean("avatar");
                JSONArray b = o.optJSONArray("buddies");
                for (int j = 0; b != null && j < b.length(); j++) a.buddies.add(b.getString(j));
                accounts.put(a.p + ":" + a.login, a);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("bad seed " + seedPath, e);
        }
        notifyAll(); // pending event polls end with an error
    }

    public void stop() {
        synchronized (TokondaStandIn.class) {
            if (running == this) running = null;
        }
        http.stop(0);
        pool.shutdownNow();
    }

    private String url() {
        return "http://localhost:" + port;
    }

    // ---- acting as other users (same internal methods as the JSON handlers) ----

    public synchronized void sendMessage(String protocol, String fromAccount, String toBuddy, String text) {
        deliver(need(protocol, fromAccount), need(protocol, toBuddy), text, System.currentTimeMillis());
    }

    public synchronized void sendConferenceMessage(String cId, String protocol, String fromAccount, String text) {
        sendCfr(cId, need(protocol, fromAccount), text, System.currentTimeMillis());
    }

    public synchronized void leaveConference(String cId, String protocol, String account) {
        Account a = need(protocol, account);
        if (!conference(cId).remove(a)) throw new Fail("notInCfr");
        broadcast(cId, a, "", System.currentTimeMillis(), "cfrLeave");
    }

    public synchronized void setState(String protocol, String account, String state, String description) {
        changeState(need(protocol, account), state, description);
    }

    // ---- inspection ----

    public synchronized List<String> messagesTo(String protocol, String account, boolean unreadOnly) {
        Account a = accounts.get(protocol + ":" + account);
        List<String> out = new ArrayList<>();
        for (Msg m : messages) if (m.to == a && !(unreadOnly && m.read)) out.add(m.text);
        return out;
    }

    /** How many transmissions (logged-in clients) the user has. */
    public synchronized int transmissionsOf(String user) {
        int n = 0;
        for (Trans t : transmissions.values()) if (t.user.equals(user)) n++;
        return n;
    }

    /** How many event polls the server has been asked for since it started. */
    public synchronized int polls() {
        return polls;
    }

    public synchronized String stateOf(String protocol, String account) {
        Account a = accounts.get(protocol + ":" + account);
        return a == null ? null : a.state;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/service")) {
                send(ex, 200, "application/json; charset=utf-8", service(new String(body, UTF_8)).getBytes(UTF_8));
            } else if (path.equals("/login")) {
                redirect(ex, formLogin(form(body)));
            } else if (path.equals("/demo")) {
                redirect(ex, demo(form(body)));
            } else if (path.equals("/main")) {
                send(ex, 200, "text/plain; charset=utf-8", "Tokonda stand-in server: main page".getBytes(UTF_8));
            } else if (path.startsWith("/avatar/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", png);
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(UTF_8));
            }
        } catch (Exception e) {
            // the connection is gone (or the server is stopping): nothing to answer
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void redirect(HttpExchange ex, String pathAndQuery) throws IOException {
        ex.getResponseHeaders().set("Location", url() + pathAndQuery);
        ex.sendResponseHeaders(302, -1);
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> f = new HashMap<>();
        for (String kv : new String(body, UTF_8).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return f;
    }

    private synchronized String formLogin(Map<String, String> f) {
        Account a = accounts.get("tokonda:" + f.get("login"));
        if (a == null || a.password == null || !a.password.equals(f.get("password"))) return "/login?loginError=1";
        return "/main?calleniaSID=" + newSession(a.login);
    }

    private synchronized String demo(Map<String, String> f) {
        String login = f.getOrDefault("login", "").trim();
        if (login.isEmpty() || accounts.containsKey("tokonda:" + login)) {
            String base = login.isEmpty() ? "demo" : login;
            String free = base;
            for (int n = 2; free.isEmpty() || accounts.containsKey("tokonda:" + free); n++) free = base + "-" + n;
            return "/demo?login=" + URLEncoder.encode(free, UTF_8);
        }
        Account a = new Account();
        a.p = "tokonda";
        a.login = a.name = a.owner = login;
        a.state = "ONLINE";
        a.desc = "";
        accounts.put("tokonda:" + login, a);
        return "/main?calleniaSID=" + newSession(login);
    }

    private String newSession(String user) {
        String sid = randomId();
        sessions.put(sid, user);
        return sid;
    }

    private static String randomId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---- JSON service ----

    private String service(String body) {
        String tId = "";
        try {
            JSONObject req = new JSONObject(body);
            tId = req.optString("tId", "");
            JSONObject msg = req.getJSONObject("req").getJSONObject("msg");
            String svc = msg.getString("svc");
            JSONObject data = msg.optJSONObject(svc);
            return serve(tId, svc, data == null ? new JSONObject() : data).toString();
        } catch (Fail f) {
            return envelope(tId, error(f.getMessage())).toString();
        } catch (JSONException | RuntimeException e) {
            return envelope(tId, error("badRequest")).toString();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e); // stopping
        }
    }

    private synchronized JSONObject serve(String tId, String svc, JSONObject d) throws JSONException, InterruptedException {
        if (svc.equals("login")) return envelope(login(d), put(ok("login"), "msgs", new JSONArray()));
        if (svc.equals("evtGet")) polls++;
        Trans t = trans(tId);
        JSONObject resp = ok(svc);
        switch (svc) {
            case "evtGet": {
                long end = System.nanoTime() + pollMs * 1_000_000L;
                for (long left; t.queue.isEmpty() && transmissions.get(tId) == t
                        && (left = (end - System.nanoTime()) / 1_000_000L) > 0; ) {
                    wait(left); // releases the lock while waiting
                }
                trans(tId); // ended (logout, reset) meanwhile?
                JSONArray msgs = new JSONArray();
                while (!t.queue.isEmpty()) msgs.put(t.queue.poll());
                put(resp, "msgs", msgs);
                break;
            }
            case "sendMsg": {
                JSONObject b = d.getJSONObject("b"), m = d.getJSONObject("m");
                String p = b.getString("p");
                deliver(owned(t.user, p, b.getString("al")), need(p, b.getString("bl")), m.getString("c"),
                        m.optLong("d", System.currentTimeMillis()));
                break;
            }
            case "sendCfrMsg": {
                JSONObject b = d.getJSONObject("b"), m = d.getJSONObject("m");
                sendCfr(d.getString("cId"), owned(t.user, b.getString("p"), b.getString("al")), m.getString("c"),
                        m.optLong("d", System.currentTimeMillis()));
                break;
            }
            case "getHist":
                push(t, "chHist", history(t.user, d.getString("cId"), d.getString("day")));
                break;
            case "msgCfrm": {
                JSONArray ids = d.getJSONArray("ids");
                Set<Long> set = new HashSet<>();
                for (int i = 0; i < ids.length(); i++) set.add(ids.getLong(i));
                for (Msg m : messages) if (set.contains(m.id) && t.user.equals(m.to.owner)) m.read = true;
                break;
            }
            case "setSt":
                changeState(owned(t.user, d.getString("p"), d.getString("l")), d.getString("s"), d.optString("d", ""));
                break;
            case "impAcc":
                importAccount(t.user, d.getString("p"), d.getString("l"), d.optString("pass", ""));
                break;
            case "crCfr": {
                JSONArray bs = d.getJSONArray("b");
                LinkedHashSet<Account> ps = new LinkedHashSet<>();
                for (int i = 0; i < bs.length(); i++) {
                    JSONObject b = bs.getJSONObject(i);
                    ps.add(owned(t.user, b.getString("p"), b.getString("al")));
                    ps.add(need(b.getString("p"), b.getString("bl")));
                }
                String id = "cfr" + nextCfr++;
                conferences.put(id, new ArrayList<>(ps));
                queue(t.user, "cfrId", obj("cId", id));
                break;
            }
            case "addOk":
                break;
            case "logout":
                transmissions.remove(tId);
                notifyAll();
                put(resp, "eot", true);
                break;
            default:
                throw new Fail("badSvc");
        }
        return envelope(tId, resp);
    }

    private String login(JSONObject d) {
        String user = d.optString("tokId", "");
        if (!user.equals(sessions.get(d.optString("pass", "")))) throw new Fail("badLogin");
        JSONObject config = d.optJSONObject("config");
        Trans t = new Trans(randomId(), user, config == null ? new JSONObject() : config);
        transmissions.put(t.id, t);
        List<JSONObject> accts = new ArrayList<>();
        for (Account a : ownedBy(user)) accts.add(accountJson(a));
        push(t, "accts", new JSONArray(accts));
        push(t, "cnts", new JSONArray(contactsOf(user)));
        if (d.optBoolean("reqUnread")) {
            for (Msg m : messages) if (m.cId == null && !m.read && user.equals(m.to.owner)) push(t, "inMsg", inMsg(m));
        }
        return t.id;
    }

    private Trans trans(String tId) {
        Trans t = transmissions.get(tId);
        if (t == null) throw new Fail("badTid");
        return t;
    }

    // ---- the messaging itself (callers hold the lock) ----

    private void deliver(Account from, Account to, String text, long date) {
        Msg m = store(from, to, text, date, null);
        queue(to.owner, "inMsg", inMsg(m));
    }

    private void sendCfr(String cId, Account from, String text, long date) {
        if (!conference(cId).contains(from)) throw new Fail("notInCfr");
        broadcast(cId, from, text, date, "");
    }

    /** Sends to every participant of cId except from; type "" is a stored message, else a notice. */
    private void broadcast(String cId, Account from, String text, long date, String type) {
        List<Account> ps = conference(cId);
        for (Account r : ps) {
            if (r == from) continue;
            long id = type.isEmpty() ? store(from, r, text, date, cId).id : nextId++;
            List<JSONObject> bds = new ArrayList<>();
            for (Account o : ps) if (o != r) bds.add(buddyJson(r.login, o.p, o.login));
            queue(r.owner, "inCfrMsg", obj("cId", cId, "b", buddyJson(r.login, from.p, from.login),
                    "m", obj("id", id, "c", text, "d", date, "self", false, "t", type), "cfrBds", new JSONArray(bds)));
        }
    }

    private Msg store(Account from, Account to, String text, long date, String cId) {
        Msg m = new Msg();
        m.id = nextId++;
        m.from = from;
        m.to = to;
        m.text = text;
        m.date = date;
        m.cId = cId;
        messages.add(m);
        return m;
    }

    private JSONObject inMsg(Msg m) {
        return obj("b", buddyJson(m.to.login, m.from.p, m.from.login),
                "m", obj("id", m.id, "c", m.text, "d", m.date, "self", false));
    }

    private void changeState(Account a, String state, String description) {
        if (!STATES.contains(state)) throw new Fail("badState");
        a.state = state;
        a.desc = description == null ? "" : description;
        queue(a.owner, "accSt", accountJson(a));
        for (Account w : accounts.values()) {
            if (w.owner != null && w.p.equals(a.p) && w.buddies.contains(a.login)) {
                queue(w.owner, "bSt", buddyJson(w.login, a.p, a.login));
            }
        }
    }

    private void importAccount(String user, String p, String login, String pass) {
        Account a = accounts.get(p + ":" + login);
        // the right password moves the account to this user, e.g. a device's new demo account
        if (a == null || a.p.equals("tokonda") || a.password == null || !a.password.equals(pass)) {
            queue(user, "addAcc", obj("action", "LOGIN_ERROR",
                    "account", obj("l", login, "p", p, "n", login, "s", "OFFLINE", "d", "")));
            return;
        }
        a.owner = user;
        queue(user, "addAcc", obj("action", "ADD_OK", "account", accountJson(a)));
        for (JSONObject c : contactsOf(user)) {
            JSONArray bds = c.optJSONArray("bds");
            for (int i = 0; i < bds.length(); i++) {
                JSONObject b = bds.optJSONObject(i);
                if (b.optString("al").equals(login) && b.optString("p").equals(p)) {
                    queue(user, "impCnt", c);
                    break;
                }
            }
        }
    }

    private JSONObject history(String user, String contactId, String day) {
        Set<String> pairs = new HashSet<>(); // "p:own>p:buddy" of the contact's buddies
        for (JSONObject c : contactsOf(user)) {
            if (!c.optString("id").equals(contactId)) continue;
            JSONArray bds = c.optJSONArray("bds");
            for (int i = 0; i < bds.length(); i++) {
                JSONObject b = bds.optJSONObject(i);
                pairs.add(b.optString("p") + ":" + b.optString("al") + ">" + b.optString("p") + ":" + b.optString("bl"));
            }
        }
        List<Msg> found = new ArrayList<>();
        for (Msg m : messages) {
            String f = m.from.p + ":" + m.from.login, t = m.to.p + ":" + m.to.login;
            if (m.cId == null && (pairs.contains(f + ">" + t) || pairs.contains(t + ">" + f))
                    && DAY.format(Instant.ofEpochMilli(m.date).atZone(ZoneId.systemDefault())).equals(day)) {
                found.add(m);
            }
        }
        JSONObject h = obj("cId", contactId);
        if (found.isEmpty()) return h;
        found.sort((a, b) -> a.date != b.date ? Long.compare(b.date, a.date) : Long.compare(b.id, a.id));
        List<JSONObject> items = new ArrayList<>();
        for (Msg m : found) items.add(obj("c", m.text, "d", String.valueOf(m.date), "self", user.equals(m.from.owner)));
        return put(h, "chIt", new JSONArray(items));
    }

    // ---- views and queues ----

    private List<Account> ownedBy(String user) {
        List<Account> out = new ArrayList<>();
        for (Account a : accounts.values()) if (user.equals(a.owner)) out.add(a);
        return out;
    }

    /** The user's contacts: buddies owned by one Tokonda user form one contact, other buddies one each. */
    private List<JSONObject> contactsOf(String user) {
        Map<String, JSONObject> cs = new LinkedHashMap<>();
        for (Account a : ownedBy(user)) {
            for (String bl : a.buddies) {
                Account b = accounts.get(a.p + ":" + bl);
                String bo = b == null ? null : b.owner;
                String id = bo != null ? bo : a.p + ":" + bl;
                JSONObject c = cs.get(id);
                if (c == null) {
                    Account named = bo != null ? accounts.get("tokonda:" + bo) : b;
                    c = obj("id", id, "dn", named == null ? bl : named.name, "av", "", "bds", new JSONArray());
                    cs.put(id, c);
                }
                if (b != null && b.avatar) put(c, "av", url() + "/avatar/" + id + ".png");
                c.optJSONArray("bds").put(buddyJson(a.login, a.p, bl));
            }
        }
        return new ArrayList<>(cs.values());
    }

    private JSONObject accountJson(Account a) {
        return obj("l", a.login, "n", a.name, "s", a.state, "p", a.p, "d", a.desc);
    }

    /** Account (p, bl) as a buddy seen from own account al. */
    private JSONObject buddyJson(String al, String p, String bl) {
        Account b = accounts.get(p + ":" + bl);
        return obj("al", al, "bl", bl, "p", p, "s", b == null ? "OFFLINE" : b.state,
                "dn", b == null ? bl : b.name, "d", b == null ? "" : b.desc);
    }

    private Account need(String p, String login) {
        Account a = accounts.get(p + ":" + login);
        if (a == null) throw new Fail("unknownAccount");
        return a;
    }

    private Account owned(String user, String p, String login) {
        Account a = need(p, login);
        if (!user.equals(a.owner)) throw new Fail("notOwner");
        return a;
    }

    private List<Account> conference(String cId) {
        List<Account> ps = conferences.get(cId);
        if (ps == null) throw new Fail("badCfr");
        return ps;
    }

    /** Queues an event to every transmission of the user that asked for that kind. */
    private void queue(String user, String kind, Object data) {
        if (user == null) return;
        for (Trans t : transmissions.values()) if (t.user.equals(user)) push(t, kind, data);
    }

    private void push(Trans t, String kind, Object data) {
        if (kind.equals("chHist") || t.config.optBoolean(kind)) {
            t.queue.add(obj("svc", kind, kind, data));
            notifyAll();
        }
    }

    private static JSONObject ok(String svc) {
        return obj("eot", false, "sts", "ok", "svc", svc);
    }

    private static JSONObject error(String code) {
        return obj("eot", true, "sts", "error", "severity", "fatal", "stsCode", code);
    }

    private static JSONObject envelope(String tId, JSONObject resp) {
        return obj("v", "1.1", "tId", tId, "resp", resp);
    }

    private static JSONObject obj(Object... kv) {
        return put(new JSONObject(), kv);
    }

    private static JSONObject put(JSONObject o, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }
}
