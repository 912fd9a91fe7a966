// Stand-in for the social network's server (userapi.com /data, login.userapi.com /auth and its
// picture hosts), for the tests and the start command: an in-memory network seeded from seed.json.
package userapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;

/**
 * Every request goes through one synchronized handler, so requests are served one at a time and
 * the shared maps and lists need no other locking, whereas the social network's own server would
 * serve requests side by side. A request is routed only by the host in its absolute URI (or its
 * Host header) and its path, which is what lets the emulator use this server as its HTTP proxy.
 * Any path ending in .png, on any host, is answered with a drawn picture rather than a stored one,
 * and any other path outside /auth and /data gets 404.
 */
public final class UserApiServer {
    public static final String IMG = "http://userapi.com/img/";

    public static final class User {
        public int id, sex, bd, bm, by, fs, pv, statusId;
        public String login, password, fn = "", ln = "", city = "", status = "";
        public long statusTs;
        /** priv: others may not write on the wall, send messages or comment photos; noId: login sets no remixmid */
        public boolean online, priv, noId;
        public final Set<Integer> friends = new LinkedHashSet<>();
        /** ids of users whose friend request to this user is pending */
        public final Set<Integer> requests = new LinkedHashSet<>();
        /** newest first */
        public final List<Post> wall = new ArrayList<>();
        public final List<Photo> photos = new ArrayList<>();
        public long wallTs;

        public String name() { return fn + " " + ln; }
    }

    /** type: 0 plain, 1 photo, 2 graffiti, 3 video, 4 audio */
    public static final class Post {
        public int id, from, type;
        public long date;
        public String text = "", info = "";
    }

    public static final class Message {
        public int id, from, to;
        public long date;
        public String text = "";
        /** delFrom / delTo: deleted from the sender's outbox / the recipient's inbox */
        public boolean read, delFrom, delTo;
    }

    public static final class Photo {
        public String id;
        public int owner;
        public long date;
        /** newest first */
        public final List<Comment> comments = new ArrayList<>();
        public final List<Tag> tags = new ArrayList<>();
    }

    public static final class Comment {
        public int id, from;
        public long date;
        public String text = "";
    }

    public static final class Tag {
        public int id, user, placer;
        public boolean confirmed;
    }

    private static final class Seed {
        User[] users;
        int[][] friends, requests;
        Map<Integer, Post[]> walls;
        Message[] messages;
        Map<Integer, Photo[]> photos;
        Gen gen;
    }

    private static final class Gen {
        int user, friends, wall, inbox, outbox, photos, comments;
        String[] first, last;
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Set<String> WRITES = Set.of("add_wall", "del_wall", "add_message", "del_message",
            "add_photos_comments", "del_photos_comments", "delete_photo", "delete_tag", "confirm_tag",
            "add_friend", "del_friend", "set_activity", "clear_activity");

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final List<Message> messages = new ArrayList<>();
    /** sid -> user id; clear it to make the app log in again */
    public final Map<String, Integer> sessions = new HashMap<>();
    /** lower-cased login -> wrong passwords in a row; 3 or more demands a captcha */
    public final Map<String, Integer> loginFailures = new HashMap<>();
    private final Map<String, String> captcha = new HashMap<>();
    private final Map<String, Deque<Long>> writes = new HashMap<>();
    /** user id -> mailbox events {ts, type (1 new, 2 read, 3 deleted), sender id, message id}, newest last */
    private final Map<Integer, List<long[]>> events = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int maxWrites = 20, writeSeconds = 60, seq;
    private long clock;
    private HttpServer http;

    private UserApiServer() {}

    /** Starts on 127.0.0.1 with a fresh copy of the seed; port 0 takes a free port. */
    public static UserApiServer start(int port) {
        UserApiServer s = new UserApiServer();
        try {
            s.load();
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public synchronized User user(int id) { return users.get(id); }

    /** More than maxWrites writes by one session within the last seconds get {"ok":-2} until a captcha code passes. */
    public synchronized void setRateLimit(int maxWrites, int seconds) {
        this.maxWrites = maxWrites;
        writeSeconds = seconds;
        writes.clear();
    }

    /** The code drawn by act=captcha&amp;csid=csid (the app always uses csid 100000000); a code is used up when it passes. */
    public synchronized String captchaCode(String csid) {
        return captcha.computeIfAbsent(csid, k -> String.valueOf(10000 + random.nextInt(90000)));
    }

    // ---- seed ----

    private void load() throws IOException {
        Seed sd;
        try (Reader r = new InputStreamReader(UserApiServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            sd = GSON.fromJson(r, Seed.class);
        }
        long now = clock = System.currentTimeMillis() / 1000;
        for (User u : sd.users) {
            u.statusTs = now - 7200;
            u.statusId = ++seq;
            users.put(u.id, u);
        }
        for (int[] f : sd.friends) befriend(users.get(f[0]), users.get(f[1]));
        Gen g = sd.gen;
        User main = users.get(g.user);
        for (int i = 0; i < g.friends; i++) {
            User u = new User();
            u.id = 101 + i;
            u.fn = g.first[i % g.first.length];
            u.ln = g.last[(i / g.first.length + i) % g.last.length];
            u.sex = 2;
            u.bd = 1 + i;
            u.bm = 1 + i % 11;
            u.by = 1980 + i;
            u.fs = i % 7;
            u.pv = i % 9;
            u.online = i % 3 == 0;
            u.statusTs = now - 7200;
            u.statusId = ++seq;
            users.put(u.id, u);
            befriend(main, u);
            if (i % 2 == 0) befriend(users.get(2), u);
        }
        for (int[] r : sd.requests) users.get(r[1]).requests.add(r[0]);
        sd.walls.forEach((owner, posts) -> users.get(owner).wall.addAll(Arrays.asList(posts)));
        for (int i = 0; i < g.wall; i++) {
            Post p = new Post();
            p.from = 101 + i % g.friends;
            p.text = "Запись номер " + (i + 1) + ": привет, " + main.fn + "!";
            main.wall.add(p);
        }
        for (User u : users.values()) {
            for (int i = 0; i < u.wall.size(); i++) {
                Post p = u.wall.get(u.wall.size() - 1 - i);
                p.id = ++seq;
                p.date = now - 3600L * (u.wall.size() - i);
            }
            u.wallTs = now;
        }
        List<Message> gm = new ArrayList<>(Arrays.asList(sd.messages));
        for (int i = 0; i < g.inbox + g.outbox; i++) {
            Message m = new Message();
            int other = 101 + i % g.friends;
            boolean in = i < g.inbox;
            m.from = in ? other : main.id;
            m.to = in ? main.id : other;
            m.text = (in ? "Входящее сообщение " + (i + 1) : "Исходящее сообщение " + (i + 1 - g.inbox)) + ". Как дела?";
            m.read = i % 4 != 0;
            gm.add(m);
        }
        for (int i = gm.size() - 1; i >= 0; i--) { // the seed lists run newest first
            Message m = gm.get(i);
            m.id = ++seq;
            m.date = now - 1800L * (i + 1);
            messages.add(m);
        }
        sd.photos.forEach((owner, ps) -> users.get(owner).photos.addAll(Arrays.asList(ps)));
        for (int i = 0; i < g.photos; i++) main.photos.add(new Photo());
        Photo first = main.photos.get(0);
        for (int i = 0; i < g.comments; i++) {
            Comment c = new Comment();
            c.from = 101 + i % g.friends;
            c.text = "Комментарий номер " + (i + 1);
            first.comments.add(c);
        }
        for (User u : users.values()) {
            for (int i = u.photos.size() - 1; i >= 0; i--) {
                Photo p = u.photos.get(i);
                p.owner = u.id;
                p.id = u.id + "_" + ++seq;
                p.date = now - 86400L * (i + 1);
                for (int k = p.comments.size() - 1; k >= 0; k--) {
                    Comment c = p.comments.get(k);
                    c.id = ++seq;
                    c.date = now - 600L * (k + 1);
                }
                for (Tag t : p.tags) t.id = ++seq;
            }
        }
    }

    private static void befriend(User a, User b) {
        a.friends.add(b.id);
        b.friends.add(a.id);
        a.requests.remove(b.id);
        b.requests.remove(a.id);
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : String.valueOf(ex.getRequestHeaders().getFirst("Host"));
            host = host.replaceFirst(":\\d+$", "").toLowerCase();
            String path = uri.getPath();
            Map<String, String> q = query(uri.getRawQuery());
            if (host.equals("login.userapi.com") && path.equals("/auth")) {
                auth(ex, q);
            } else if (host.equals("userapi.com") && path.equals("/data") && "captcha".equals(q.get("act"))) {
                send(ex, 200, "image/png", captchaPng(captchaCode(String.valueOf(q.get("csid")))));
            } else if (host.equals("userapi.com") && path.equals("/data")) {
                send(ex, 200, "application/json; charset=utf-8", data(q).getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".png")) {
                send(ex, 200, "image/png", picture(path));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
                try {
                    v = URLDecoder.decode(v, StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    // keep the raw text
                }
                q.put(k, v);
            }
        }
        return q;
    }

    /** Gzips the body when the request accepts it; Content-Length is the length sent. */
    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        Headers h = ex.getResponseHeaders();
        if (type != null) h.set("Content-Type", type);
        String ae = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (body.length > 0 && ae != null && ae.toLowerCase().contains("gzip")) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bo)) {
                gz.write(body);
            }
            body = bo.toByteArray();
            h.set("Content-Encoding", "gzip");
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    /** Answers 302; Location ends in sid=&lt;session&gt; or sid=-1 (wrong login or password), -2 (wrong captcha code),
     * -3 (wrong password, captcha needed from now on), -4 (login or password empty). */
    private void auth(HttpExchange ex, Map<String, String> q) throws IOException {
        String login = q.getOrDefault("email", "").trim().toLowerCase(), pass = q.getOrDefault("pass", "");
        String sid = null;
        User u = null;
        if (login.isEmpty() || pass.isEmpty()) {
            sid = "-4";
        } else {
            int fails = loginFailures.getOrDefault(login, 0);
            if (fails >= 3) {
                if (q.get("fccode") == null) sid = "-3";
                else if (!captchaPasses(q)) sid = "-2";
                else fails = 0;
            }
            if (sid == null) {
                u = users.values().stream().filter(x -> login.equalsIgnoreCase(x.login) && pass.equals(x.password))
                        .findFirst().orElse(null);
                if (u == null) {
                    sid = ++fails >= 3 ? "-3" : "-1";
                } else {
                    fails = 0;
                    sid = String.format("%032x", new java.math.BigInteger(128, random));
                    sessions.put(sid, u.id);
                }
            }
            loginFailures.put(login, fails);
        }
        Headers h = ex.getResponseHeaders();
        h.set("Location", "http://userapi.com/login.php?sid=" + sid);
        if (u != null) {
            if (!u.noId) h.add("Set-Cookie", "remixmid=" + u.id + "; path=/; domain=.userapi.com");
            h.add("Set-Cookie", "remixpassword=" + Integer.toHexString(u.password.hashCode()) + "; path=/; domain=.userapi.com");
        }
        send(ex, 302, null, new byte[0]);
    }

    private boolean captchaPasses(Map<String, String> q) {
        String csid = q.get("fcsid"), code = q.get("fccode"), want = captcha.get(csid);
        if (want == null || code == null || !want.equalsIgnoreCase(code.trim())) return false;
        captcha.remove(csid);
        return true;
    }

    /** Passes a write, or gives {"ok":-2} when the session's rate is used up and no right captcha code came along. */
    private String rate(Map<String, String> q) {
        long now = System.currentTimeMillis();
        Deque<Long> d = writes.computeIfAbsent(q.get("sid"), k -> new ArrayDeque<>());
        while (!d.isEmpty() && d.peekFirst() <= now - writeSeconds * 1000L) d.pollFirst();
        if (d.size() >= maxWrites) {
            if (!captchaPasses(q)) return ok(-2);
            d.clear();
        }
        d.addLast(now);
        return null;
    }

    // ---- /data ----

    private String data(Map<String, String> q) {
        String act = q.getOrDefault("act", "");
        User me = users.get(sessions.get(q.get("sid")));
        if (me == null) return ok(-1);
        if (WRITES.contains(act)) {
            String r = rate(q);
            if (r != null) return r;
        }
        User t = q.containsKey("id") ? users.get((int) num(q.get("id"))) : me;
        switch (act) {
            case "history": return history(me, q);
            case "inbox": return box(me, q, m -> m.to == me.id && !m.delTo);
            case "outbox": return box(me, q, m -> m.from == me.id && !m.delFrom);
            case "message": return box(me, q, m -> t != null && (m.to == me.id && m.from == t.id && !m.delTo
                    || m.from == me.id && m.to == t.id && !m.delFrom));
            case "add_message": return addMessage(me, t, q.get("message"));
            case "del_message": return delMessage(me, q.get("wid"));
            case "quick_search": return search(q);
            case "set_activity":
                if (q.getOrDefault("text", "").isBlank()) return ok(0);
            case "clear_activity":
                me.status = act.equals("set_activity") ? q.getOrDefault("text", "") : "";
                me.statusTs = tick();
                me.statusId = ++seq;
                return ok(1);
            case "photos_comments":
            case "add_photos_comments":
            case "del_photos_comments":
            case "delete_photo":
            case "delete_tag":
            case "confirm_tag":
                return photoAct(act, me, q);
            default:
        }
        if (t == null) return ok(act.equals("profile") ? -3 : 0); // an unknown id's profile is refused
        switch (act) {
            case "profile": return json(profile(me, t));
            case "friends": return json(page(cards(t.friends, x -> true), q));
            case "friends_online": return json(page(cards(t.friends, x -> x.online), q));
            case "friends_mutual": return json(page(cards(t.friends, x -> t == me || me.friends.contains(x.id)), q));
            case "friends_new": return nd(cards(t.requests, x -> true), q, x -> x);
            case "add_friend": return addFriend(me, t);
            case "del_friend": return delFriend(me, t);
            case "wall": return wall(t, q);
            case "add_wall": return addWall(me, t, q.get("message"));
            case "del_wall": return delWall(me, q.get("wid"));
            case "photos": return json(page(t.photos, q).stream().map(UserApiServer::photoRow).collect(Collectors.toList()));
            case "photos_with": return nd(photosOf(t, true), q, UserApiServer::photoRow);
            case "photos_new": return nd(photosOf(t, false), q, UserApiServer::photoRow);
            default: return ok(0);
        }
    }

    private Map<String, Object> profile(User me, User u) {
        Map<String, Object> p = obj("id", u.id, "fn", u.fn, "ln", u.ln, "bp", img("u" + u.id, "b"), "sx", u.sex, "fs", u.fs,
                "bd", u.bd, "bm", u.bm, "by", u.by, "pv", u.pv, "ht", obj("cin", u.city),
                "actv", obj("0", u.statusId, "1", u.id, "2", u.fn, "3", u.ln, "4", u.statusTs, "5", u.status, "ts", u.statusTs),
                "fr", obj("n", u.friends.size()), "fro", obj("n", cards(u.friends, x -> x.online).size()),
                "frm", obj("n", cards(u.friends, x -> u == me || me.friends.contains(x.id)).size()),
                "ph", obj("n", u.photos.size()), "phw", obj("n", photosOf(u, true).size()), "wa", obj("n", u.wall.size()),
                "isf", me.friends.contains(u.id) ? 1 : 0);
        if (u.fs == 0) p.remove("fs"); // no family status given: the reply leaves the field out
        return p;
    }

    /** add_friend: 2 accepted their request, 3 already friends, 4 my request already pending, 1 request sent */
    private String addFriend(User me, User t) {
        if (t == me) return ok(0);
        if (me.friends.contains(t.id)) return ok(3);
        if (me.requests.contains(t.id)) {
            befriend(me, t);
            return ok(2);
        }
        return ok(t.requests.add(me.id) ? 1 : 4);
    }

    /** del_friend: 5 friend removed, 4 their request declined, 0 nothing to do */
    private String delFriend(User me, User t) {
        if (me.friends.remove(t.id)) {
            t.friends.remove(me.id);
            return ok(5);
        }
        return ok(me.requests.remove(t.id) ? 4 : 0);
    }

    private String wall(User t, Map<String, String> q) {
        return json(obj("n", t.wall.size(), "h", t.wallTs, "d", page(t.wall, q).stream().map(p -> post(p, t)).collect(Collectors.toList())));
    }

    /** [id, date, [text, type, info, picture or audio url, url to open], sender, wall owner]; audio has one url less */
    private List<Object> post(Post p, User owner) {
        List<Object> body = new ArrayList<>(List.of(p.text, p.type));
        if (p.type != 0) {
            String key = "w" + owner.id + "_" + p.id;
            body.add(p.info);
            if (p.type == 4) {
                // The audio link here and the video link below both get 404 from handle, because
                // neither is /data nor ends in .png, so this server never serves the media it
                // links to, unlike the social network's server, which serves media at the links it
                // hands out.
                body.add("http://userapi.com/audio/" + key + ".mp3");
            } else {
                body.add(img(key, "t"));
                body.add(p.type == 3 ? "http://userapi.com/video/" + key + ".3gp" : img(key, "b"));
            }
        }
        return List.of(p.id, p.date, body, who(users.get(p.from)), who(owner));
    }

    private String addWall(User me, User t, String text) {
        if (t.priv && t != me) return ok(-3);
        if (text == null || text.isBlank()) return ok(0);
        Post p = new Post();
        p.id = ++seq;
        p.from = me.id;
        p.date = t.wallTs = tick();
        p.text = text;
        t.wall.add(0, p);
        return ok(1);
    }

    private String delWall(User me, String wid) {
        int[] w = wid(wid);
        User owner = users.get(w[0]);
        if (owner == null) return ok(0);
        Post p = owner.wall.stream().filter(x -> x.id == w[1]).findFirst().orElse(null);
        if (p == null || (me != owner && p.from != me.id)) return ok(0);
        owner.wall.remove(p);
        owner.wallTs = tick();
        return ok(1);
    }

    private String box(User me, Map<String, String> q, Predicate<Message> f) {
        List<Message> l = messages.stream().filter(f).sorted((a, b) -> b.id - a.id).collect(Collectors.toList());
        return json(obj("n", l.size(), "h", lastEvent(me), "d", page(l, q).stream().map(this::messageRow).collect(Collectors.toList())));
    }

    /** [id, date, [text], sender, recipient, 0 unread / 1 read] */
    private List<Object> messageRow(Message m) {
        return List.of(m.id, m.date, List.of(m.text), who(users.get(m.from)), who(users.get(m.to)), m.read ? 1 : 0);
    }

    private String addMessage(User me, User t, String text) {
        if (t == null || text == null || text.isBlank()) return ok(0);
        if (t.priv && t != me) return ok(-3);
        Message m = new Message();
        m.id = ++seq;
        m.from = me.id;
        m.to = t.id;
        m.date = tick();
        m.text = text;
        messages.add(m);
        event(me.id, 1, m);
        event(t.id, 1, m);
        return ok(1);
    }

    /** wid = &lt;sender&gt;_&lt;message id&gt;; hides the message from my side; answers {"ok":1,"h":[the new event]} */
    private String delMessage(User me, String wid) {
        int id = wid(wid)[1];
        Message m = messages.stream().filter(x -> x.id == id).findFirst().orElse(null);
        if (m == null || (m.from != me.id && m.to != me.id)) return ok(0);
        if (m.to == me.id) m.delTo = true;
        if (m.from == me.id) m.delFrom = true;
        return json(obj("ok", 1, "h", List.of(eventRow(event(me.id, 3, m)))));
    }

    /** Counters; with read=&lt;message id&gt; marks it read, with message=&lt;ts&gt; adds my mailbox events after ts. */
    private String history(User me, Map<String, String> q) {
        long read = num(q.get("read"));
        messages.stream().filter(m -> m.id == read && m.to == me.id && !m.read).findFirst().ifPresent(m -> {
            m.read = true;
            event(me.id, 2, m);
            event(m.from, 2, m);
        });
        Map<String, Object> r = obj("nm", messages.stream().filter(m -> m.to == me.id && !m.read && !m.delTo).count(),
                "nf", me.requests.size(), "nph", photosOf(me, false).size());
        if (q.containsKey("message")) {
            long since = num(q.get("message"));
            List<long[]> ev = events.getOrDefault(me.id, List.of());
            List<Object> h = new ArrayList<>();
            for (int i = ev.size() - 1; i >= 0 && ev.get(i)[0] > since; i--) h.add(eventRow(ev.get(i)));
            r.put("message", obj("h", h));
        }
        return json(r);
    }

    private long[] event(int user, int type, Message m) {
        long[] e = {tick(), type, m.from, m.id};
        events.computeIfAbsent(user, k -> new ArrayList<>()).add(e);
        return e;
    }

    /** [ts, type, [sender, message id]] */
    private static List<Object> eventRow(long[] e) {
        return List.of(e[0], e[1], List.of(e[2], e[3]));
    }

    private long lastEvent(User me) {
        List<long[]> ev = events.getOrDefault(me.id, List.of());
        return ev.isEmpty() ? 0 : ev.get(ev.size() - 1)[0];
    }

    private String photoAct(String act, User me, Map<String, String> q) {
        String pid = act.equals("delete_photo") ? q.get("photo") : q.get("parent");
        Photo p = users.values().stream().flatMap(u -> u.photos.stream()).filter(x -> x.id.equals(pid)).findFirst().orElse(null);
        if (p == null) return ok(0);
        User owner = users.get(p.owner);
        long tid = num(q.get("tid"));
        Tag tag = p.tags.stream().filter(x -> x.id == tid).findFirst().orElse(null);
        switch (act) {
            case "photos_comments":
                return json(obj("author", who(owner),
                        "tags", p.tags.stream().map(x -> obj("tid", x.id, "placer_id", x.placer, "id", x.user,
                                "name", users.get(x.user).name())).collect(Collectors.toList()),
                        "n", p.comments.size(), "d", page(p.comments, q).stream()
                        .map(c -> List.of(c.id, c.date, List.of(c.text), who(users.get(c.from)))).collect(Collectors.toList())));
            case "add_photos_comments":
                String text = q.get("message");
                if (owner.priv && owner != me) return ok(-3);
                if (text == null || text.isBlank()) return ok(0);
                Comment c = new Comment();
                c.id = ++seq;
                c.from = me.id;
                c.date = tick();
                c.text = text;
                p.comments.add(0, c);
                return ok(1);
            case "del_photos_comments":
                int cid = wid(q.get("wid"))[1];
                return ok(p.comments.removeIf(x -> x.id == cid && (x.from == me.id || owner == me)) ? 1 : 0);
            case "delete_photo":
                return ok(owner == me && owner.photos.remove(p) ? 1 : 0);
            case "delete_tag":
                return ok(tag != null && (tag.user == me.id || tag.placer == me.id || owner == me) && p.tags.remove(tag) ? 1 : 0);
            default: // confirm_tag
                if (tag == null || tag.user != me.id) return ok(0);
                tag.confirmed = true;
                return ok(1);
        }
    }

    /** Photos (anyone's) on which u has a confirmed (or, for photos_new, an unconfirmed) tag, newest first. */
    private List<Photo> photosOf(User u, boolean confirmed) {
        return users.values().stream().flatMap(x -> x.photos.stream())
                .filter(p -> p.tags.stream().anyMatch(t -> t.user == u.id && t.confirmed == confirmed))
                .sorted((a, b) -> Long.compare(b.date, a.date)).collect(Collectors.toList());
    }

    /** [photo id, thumbnail url, picture url] */
    private static List<Object> photoRow(Photo p) {
        return List.of(p.id, img("p" + p.id, "t"), img("p" + p.id, "b"));
    }

    private String search(Map<String, String> q) {
        String s = q.getOrDefault("q", "").trim().toLowerCase();
        List<List<Object>> l = users.values().stream()
                .filter(u -> !s.isEmpty() && (u.name().toLowerCase().contains(s) || (u.ln + " " + u.fn).toLowerCase().contains(s)))
                .map(UserApiServer::card).collect(Collectors.toList());
        return nd(l, q, x -> x);
    }

    // ---- helpers ----

    /** {"n": all, "d": the page} */
    private static <T> String nd(List<T> all, Map<String, String> q, Function<T, Object> row) {
        return json(obj("n", all.size(), "d", page(all, q).stream().map(row).collect(Collectors.toList())));
    }

    /** Items from (default 0) up to to (exclusive, default all). */
    private static <T> List<T> page(List<T> l, Map<String, String> q) {
        long from = Math.max(0, num(q.getOrDefault("from", "0"))), to = Math.min(l.size(), num(q.getOrDefault("to", "2147483647")));
        return from >= to ? List.of() : l.subList((int) from, (int) to);
    }

    private List<List<Object>> cards(Set<Integer> ids, Predicate<User> f) {
        return ids.stream().map(users::get).filter(f).map(UserApiServer::card).collect(Collectors.toList());
    }

    /** friend list row: [id, name, avatar url, online 0/1] */
    private static List<Object> card(User u) {
        return List.of(u.id, u.name(), img("u" + u.id, "a"), u.online ? 1 : 0);
    }

    /** user in walls, messages and comments: [id, name, picture url, file name that replaces the url's, 50, 50]
     * (the app builds the 50x50 avatar url .../u&lt;id&gt;/a.png from items 2 and 3) */
    private static List<Object> who(User u) {
        return List.of(u.id, u.name(), img("u" + u.id, "b"), "a", 50, 50);
    }

    private static String img(String key, String size) {
        return IMG + key + "/" + size + ".png";
    }

    /** wid "&lt;a&gt;_&lt;b&gt;" */
    private static int[] wid(String wid) {
        String w = String.valueOf(wid);
        int i = w.lastIndexOf('_');
        return new int[] {(int) num(i < 0 ? "" : w.substring(0, i)), (int) num(w.substring(i + 1))};
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private long tick() {
        return clock = Math.max(clock + 1, System.currentTimeMillis() / 1000);
    }

    private static String ok(int v) {
        return "{\"ok\":" + v + "}";
    }

    /** a JSON object with the keys in the given order */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String json(Object o) {
        return GSON.toJson(o);
    }

    // ---- pictures ----

    /** .../&lt;key&gt;/&lt;size&gt;.png: a plain picture in a colour taken from key, with key written on it;
     * size a = 50x50, t = 64x48, b = 160x120, other 100x100 */
    private static byte[] picture(String path) {
        String[] s = path.split("/");
        String file = s[s.length - 1], key = s.length > 2 ? s[s.length - 2] : file.replace(".png", "");
        char c = file.charAt(0);
        int w = c == 'a' ? 50 : c == 't' ? 64 : c == 'b' ? 160 : 100, h = c == 'a' ? 50 : c == 't' ? 48 : c == 'b' ? 120 : 100;
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(0x404040 | (key.hashCode() & 0xbfbfbf)));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        int size = h / 3;
        do g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size--)); while (g.getFontMetrics().stringWidth(key) > w - 4 && size > 6);
        g.drawString(key, Math.max(2, (w - g.getFontMetrics().stringWidth(key)) / 2), h / 2 + h / 8);
        g.dispose();
        return png(im);
    }

    private byte[] captchaPng(String code) {
        BufferedImage im = new BufferedImage(130, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xf0f4f8));
        g.fillRect(0, 0, 130, 50);
        g.setStroke(new BasicStroke(1.5f));
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(0x90a0b0 + random.nextInt(0x30)));
            g.drawLine(random.nextInt(130), random.nextInt(50), random.nextInt(130), random.nextInt(50));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.setColor(new Color(0x2b587a));
        for (int i = 0; i < code.length(); i++) g.drawString(code.substring(i, i + 1), 10 + 23 * i, 34 + random.nextInt(9) - 4);
        g.dispose();
        return png(im);
    }

    private static byte[] png(BufferedImage im) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ImageIO.write(im, "png", bo);
            return bo.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
