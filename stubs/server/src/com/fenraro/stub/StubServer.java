// Stand-in for the app's back end (api.php), not the real server: a small in-memory server on
// the JDK's HttpServer, seeded from seed.txt, answering every action that Api calls.
package com.fenraro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    static final List<String> CATS = List.of("apk", "source", "plan", "art", "audio");
    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final String JSON = "application/json; charset=utf-8";
    static final String BIN = "application/octet-stream";

    static class User {
        int id, avatarVer, aiConv;
        String username, password, name, studio, position, phone;
        List<Integer> projects = new ArrayList<>();
        int[] levels = new int[5];
        boolean canMeeting;
        byte[] avatar;
    }
    record Project(int id, String name) {}
    record Model(int id, String name, boolean vision) {}
    static class FileRec { int id, pid, uploader; String cat, name, ext, date, version, intro; byte[] data, icon; }
    // to == 0: group message of project pid; else a message between from and to
    static class Msg { int id, pid, from, to, duration; String type, content, fname = "", time; byte[] data; }
    static class Mem { int uid, seq, mic, cam; }
    record Sig(int id, int from, int to, String kind, String payload) {}
    static class Meeting {
        int id, pid, hostId, status = 1, presenter;
        String title, presenterType = "";
        Map<Integer, Mem> members = new LinkedHashMap<>();
        List<Sig> sigs = new ArrayList<>();
        List<String> board = new ArrayList<>();   // board payloads since the last bclear
    }
    static class AiRec { int id, uid, conv; String role, content, attType = "", attName = "", time; byte[] att; }
    record Part(String filename, byte[] data) {}
    record Bin(String type, byte[] data) {}
    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }
    static class Req {
        Map<String, String> p = new HashMap<>();
        Map<String, Part> f = new HashMap<>();
        String token = "";
        String s(String k) { return p.getOrDefault(k, ""); }
        int i(String k) {
            try { return Integer.parseInt(s(k).trim()); } catch (NumberFormatException e) { return 0; }
        }
    }

    // All data below is guarded by this object's lock; long polls wait on it.
    final Map<Integer, User> users = new TreeMap<>();
    final Map<Integer, Project> projects = new TreeMap<>();
    final List<Model> models = new ArrayList<>();
    int aiLimit;
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, String> captchas = new HashMap<>();
    final Map<Integer, FileRec> files = new TreeMap<>();
    final List<Msg> msgs = new ArrayList<>();
    final Map<String, Integer> reads = new HashMap<>();    // "uid:conv" -> last read id
    final Map<Integer, Meeting> meetings = new TreeMap<>();
    final List<AiRec> ai = new ArrayList<>();
    final Map<String, Integer> aiUsed = new HashMap<>();   // "uid@date" -> messages sent
    int fileSeq, msgSeq, meetingSeq, sigSeq, joinSeq, aiSeq, captchaSeq;
    String lastCaptchaTail;
    final Random rnd = new Random();
    HttpServer http;
    ExecutorService pool;

    public static StubServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        StubServer s = new StubServer();
        s.load(Path.of(System.getProperty("stub.seed", "stubs/server/seed.txt")));
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::handle);
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] a) throws IOException {
        StubServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8080);
        System.out.println("http://127.0.0.1:" + s.port() + "/api.php");
    }

    // Test hooks
    public synchronized String captchaCode(String id) { return captchas.get(id); }
    /** Test hook: the code of the newest captcha still unused (the one a log-in screen shows). */
    public synchronized String lastCaptchaCode() { return captchas.get(captchaSeq + "-" + lastCaptchaTail); }

    public synchronized void setAiUsed(int userId, int used) { aiUsed.put(userId + "@" + LocalDate.now(), used); }

    void load(Path p) throws IOException {
        for (String line : Files.readAllLines(p, UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "project" -> projects.put(Integer.parseInt(f[1]), new Project(Integer.parseInt(f[1]), f[2]));
                case "model" -> models.add(new Model(Integer.parseInt(f[1]), f[2], f[3].equals("1")));
                case "ai_limit" -> aiLimit = Integer.parseInt(f[1]);
                case "user" -> {
                    User u = new User();
                    u.id = Integer.parseInt(f[1]);
                    u.username = f[2]; u.password = f[3]; u.name = f[4];
                    u.studio = f[5]; u.position = f[6]; u.phone = f[7];
                    for (String x : f[8].split(",")) if (!x.isBlank()) u.projects.add(Integer.parseInt(x.trim()));
                    String[] lv = f[9].split(",");
                    for (int i = 0; i < 5; i++) u.levels[i] = Integer.parseInt(lv[i].trim());
                    u.canMeeting = f[10].equals("1");
                    users.put(u.id, u);
                }
                default -> throw new IOException("bad seed line: " + line);
            }
        }
    }

    // ---------- HTTP ----------

    void handle(HttpExchange ex) throws IOException {
        try {
            Req r = parse(ex);
            String a = r.s("a");
            if (a.equals("ai_send")) {
                aiSend(ex, r);
                return;
            }
            Object out;
            synchronized (this) { out = act(a, r); }
            if (out instanceof Bin b) reply(ex, 200, b.type(), b.data());
            else reply(ex, 200, JSON, json(out).getBytes(UTF_8));
        } catch (Fail e) {
            // An unknown token is HTTP 200 with code 401 in the body
            Object body = e.code == 401 ? m("code", 401, "msg", e.getMessage()) : m("msg", e.getMessage());
            reply(ex, e.code == 401 ? 200 : e.code, JSON, json(body).getBytes(UTF_8));
        } catch (Exception e) {
            reply(ex, 500, JSON, json(m("msg", "服务器错误")).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    static void reply(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        form(ex.getRequestURI().getRawQuery(), r);
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = ex.getRequestBody().readAllBytes();
        if (ct.startsWith("multipart/form-data")) {
            Matcher mb = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
            if (mb.find()) multipart(body, mb.group(1), r);
        } else if (ct.startsWith("application/x-www-form-urlencoded")) {
            form(new String(body, UTF_8), r);
        }
        String h = ex.getRequestHeaders().getFirst("X-Token");
        r.token = h != null && !h.isEmpty() ? h : r.s("token");
        return r;
    }

    static void form(String s, Req r) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            r.p.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
    }

    static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
    static final Pattern FILENAME = Pattern.compile("[;\\s]filename=\"([^\"]*)\"");

    static void multipart(byte[] body, String boundary, Req r) {
        byte[] sep = ("\r\n--" + boundary).getBytes(ISO_8859_1);
        // the first boundary has no CRLF before it
        int pos = indexOf(body, Arrays.copyOfRange(sep, 2, sep.length), 0);
        if (pos < 0) return;
        pos += sep.length - 2;
        byte[] crlf2 = "\r\n\r\n".getBytes(ISO_8859_1);
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int h = indexOf(body, crlf2, pos);
            if (h < 0) return;
            int end = indexOf(body, sep, h + 4);
            if (end < 0) return;
            String hdr = new String(body, pos, h - pos, UTF_8);
            byte[] data = Arrays.copyOfRange(body, h + 4, end);
            Matcher n = NAME.matcher(hdr), fn = FILENAME.matcher(hdr);
            if (n.find()) {
                if (fn.find()) r.f.put(n.group(1), new Part(fn.group(1), data));
                else r.p.put(n.group(1), new String(data, UTF_8));
            }
            pos = end + sep.length;
        }
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------- JSON writer ----------

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof String s) {
            sb.append('"');
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '"' -> sb.append("\\\"");
                    case '\\' -> sb.append("\\\\");
                    case '\n' -> sb.append("\\n");
                    case '\r' -> sb.append("\\r");
                    case '\t' -> sb.append("\\t");
                    default -> {
                        if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                    }
                }
            }
            sb.append('"');
        } else if (o instanceof Map<?, ?> mp) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : mp.entrySet()) {
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof Collection<?> c) {
            sb.append('[');
            String sep = "";
            for (Object x : c) {
                sb.append(sep);
                write(sb, x);
                sep = ",";
            }
            sb.append(']');
        } else {
            sb.append(o);   // numbers and booleans
        }
    }

    // ---------- actions ----------

    Object act(String a, Req r) throws Exception {
        if (a.equals("captcha")) return captcha();
        if (a.equals("login")) return login(r);
        User u = tokenUser(r);
        return switch (a) {
            case "me" -> m("user", userJson(u));
            case "logout" -> { tokens.remove(r.token); yield m(); }
            case "files" -> files(u, r);
            case "upload" -> upload(u, r);
            case "delete" -> delete(u, r);
            case "download" -> new Bin(BIN, file(u, r.i("id")).data);
            case "icon" -> {
                FileRec f = file(u, r.i("id"));
                if (f.icon == null) throw new Fail(404, "没有图标");
                yield new Bin("image/png", f.icon);
            }
            case "avatar" -> {
                User x = users.get(r.i("id"));
                if (x == null) throw new Fail(404, "用户不存在");
                yield x.avatar != null ? new Bin(BIN, x.avatar) : new Bin("image/png", avatarPng(x.id));
            }
            case "avatar_upload" -> {
                u.avatar = part(r, "file").data();
                u.avatarVer++;
                yield m("avatar_ver", String.valueOf(u.avatarVer));
            }
            case "conversations" -> conversations(u, r);
            case "history" -> history(u, r);
            case "send" -> send(u, r);
            case "chat_read" -> {
                String conv = r.s("conv");
                checkConv(u, conv);
                reads.merge(u.id + ":" + conv, r.i("last_id"), Math::max);
                yield m();
            }
            case "poll" -> poll(u, r);
            case "chat_file" -> {
                Msg x = msgs.stream().filter(mm -> mm.id == r.i("id") && sees(mm, u)).findFirst().orElse(null);
                if (x == null || x.data == null) throw new Fail(404, "文件不存在");
                yield new Bin(BIN, x.data);
            }
            case "meeting_active" -> meetingActive(u, r);
            case "meeting_start" -> meetingStart(u, r);
            case "meeting_join" -> meetingJoin(u, r);
            case "meeting_poll" -> meetingPoll(u, r);
            case "meeting_signal" -> meetingSignal(u, r);
            case "meeting_flags" -> {
                Mem x = meeting(r.i("id")).members.get(u.id);
                if (x != null) {
                    x.mic = r.i("mic");
                    x.cam = r.i("cam");
                    notifyAll();
                }
                yield m();
            }
            case "meeting_present" -> meetingPresent(u, r);
            case "meeting_leave" -> {
                Meeting mt = meetings.get(r.i("id"));
                if (mt != null) {
                    mt.members.remove(u.id);
                    if (mt.presenter == u.id) { mt.presenter = 0; mt.presenterType = ""; }
                    notifyAll();
                }
                yield m();
            }
            case "meeting_end" -> {
                Meeting mt = meeting(r.i("id"));
                if (mt.hostId != u.id) throw new Fail(403, "只有主持人可以结束会议");
                mt.status = 0;
                notifyAll();
                yield m();
            }
            case "ai_info" -> m("enabled", true, "limit", aiLimit, "used", used(u.id), "models",
                    models.stream().map(x -> m("id", x.id(), "name", x.name(), "vision", x.vision())).toList());
            case "ai_history" -> {
                int before = r.i("before");
                List<AiRec> l = ai.stream().filter(x -> x.uid == u.id && x.conv == u.aiConv
                        && (before <= 0 || x.id < before)).toList();
                yield m("messages", l.subList(Math.max(0, l.size() - 30), l.size()).stream().map(x -> m("id", x.id,
                        "role", x.role, "content", x.content, "att_type", x.attType, "att_name", x.attName,
                        "time", x.time)).toList());
            }
            case "ai_new" -> { u.aiConv++; yield m(); }
            case "ai_file" -> {
                AiRec x = ai.stream().filter(q -> q.id == r.i("id") && q.uid == u.id).findFirst().orElse(null);
                if (x == null || x.att == null) throw new Fail(404, "文件不存在");
                yield new Bin(BIN, x.att);
            }
            default -> throw new Fail(404, "未知操作");
        };
    }

    User tokenUser(Req r) {
        Integer id = tokens.get(r.token);
        if (id == null) throw new Fail(401, "登录已过期，请重新登录");
        return users.get(id);
    }

    static Part part(Req r, String name) {
        Part p = r.f.get(name);
        if (p == null) throw new Fail(400, "缺少文件");
        return p;
    }

    static void inProject(User u, int pid) {
        if (!u.projects.contains(pid)) throw new Fail(403, "无权限");
    }

    static int level(User u, String cat) {
        int i = CATS.indexOf(cat);
        return i < 0 ? 0 : u.levels[i];
    }

    static String now(DateTimeFormatter f) { return LocalDateTime.now().format(f); }

    static byte[] png(BufferedImage im) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(im, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---------- log-in ----------

    Object captcha() {
        String chars = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) code.append(chars.charAt(rnd.nextInt(chars.length())));
        lastCaptchaTail = Integer.toHexString(rnd.nextInt());
        String id = ++captchaSeq + "-" + lastCaptchaTail;
        captchas.put(id, code.toString());
        if (System.getProperty("stub.debug") != null) System.err.println("captcha " + id + " = " + code);
        BufferedImage im = new BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(236, 243, 250));
        g.fillRect(0, 0, 120, 44);
        g.setStroke(new BasicStroke(1.5f));
        for (int i = 0; i < 5; i++) {
            g.setColor(new Color(rnd.nextInt(200), rnd.nextInt(200), rnd.nextInt(200)));
            g.drawLine(rnd.nextInt(120), rnd.nextInt(44), rnd.nextInt(120), rnd.nextInt(44));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        for (int i = 0; i < 4; i++) {
            g.setColor(new Color(rnd.nextInt(120), rnd.nextInt(120), 80 + rnd.nextInt(120)));
            g.drawString(String.valueOf(code.charAt(i)), 10 + i * 27, 32 + rnd.nextInt(7) - 3);
        }
        g.dispose();
        return m("id", id, "image", Base64.getEncoder().encodeToString(png(im)));
    }

    Object login(Req r) {
        String code = captchas.remove(r.s("captcha_id"));   // single use
        if (code == null || !code.equalsIgnoreCase(r.s("captcha").trim())) throw new Fail(400, "验证码错误");
        User u = users.values().stream().filter(x -> x.username.equals(r.s("username"))).findFirst().orElse(null);
        if (u == null || !u.password.equals(r.s("password"))) throw new Fail(400, "用户名或密码错误");
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u.id);
        return m("token", t, "user", userJson(u));
    }

    Map<String, Object> userJson(User u) {
        Map<String, Object> perms = new LinkedHashMap<>();
        for (int i = 0; i < 5; i++) perms.put(CATS.get(i), u.levels[i]);
        return m("id", u.id, "username", u.username, "name", u.name, "studio", u.studio, "position", u.position,
                "phone", u.phone, "avatar_ver", String.valueOf(u.avatarVer),
                "projects", u.projects.stream().map(p -> m("id", p, "name", projects.get(p).name())).toList(),
                "perms", perms, "can_meeting", u.canMeeting);
    }

    static byte[] avatarPng(int id) {
        BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor(id * 0.27f % 1f, 0.5f, 0.85f));
        g.fillOval(0, 0, 64, 64);
        g.dispose();
        return png(im);
    }

    // ---------- files ----------

    Object files(User u, Req r) {
        int pid = r.i("project_id");
        String cat = r.s("cat");
        inProject(u, pid);
        List<Object> out = new ArrayList<>();
        for (FileRec f : ((TreeMap<Integer, FileRec>) files).descendingMap().values())   // newest first
            if (f.pid == pid && f.cat.equals(cat)) out.add(fileJson(f));
        return m("files", out);
    }

    Map<String, Object> fileJson(FileRec f) {
        return m("id", f.id, "name", f.name, "ext", f.ext, "size", f.data.length, "uploader_id", f.uploader,
                "uploader", users.get(f.uploader).name, "date", f.date, "version", f.version, "intro", f.intro,
                "has_icon", f.icon != null);
    }

    Object upload(User u, Req r) {
        int pid = r.i("project_id");
        String cat = r.s("cat");
        inProject(u, pid);
        if (level(u, cat) < 2) throw new Fail(403, "无权限");
        Part p = part(r, "file");
        FileRec f = new FileRec();
        f.id = ++fileSeq;
        f.pid = pid;
        f.cat = cat;
        f.uploader = u.id;
        f.name = r.s("name").isBlank() ? p.filename() : r.s("name");
        int dot = f.name.lastIndexOf('.');
        f.ext = dot < 0 ? "" : f.name.substring(dot + 1).toLowerCase();
        f.date = now(DATE);
        f.version = r.s("version");
        f.intro = r.s("intro");
        f.data = p.data();
        Part icon = r.f.get("icon");
        if (icon != null) f.icon = icon.data();
        files.put(f.id, f);
        return m("file", fileJson(f));
    }

    FileRec file(User u, int id) {
        FileRec f = files.get(id);
        if (f == null) throw new Fail(404, "文件不存在");
        inProject(u, f.pid);
        return f;
    }

    Object delete(User u, Req r) {
        FileRec f = file(u, r.i("id"));
        int lv = level(u, f.cat);
        if (lv < 2 || lv == 2 && f.uploader != u.id) throw new Fail(403, "无权限");
        files.remove(f.id);
        return m();
    }

    // ---------- chat ----------

    // The key under which reader sees m: "g<pid>", or "u<the other user>"
    static String convOf(Msg mm, int reader) {
        return mm.to == 0 ? "g" + mm.pid : "u" + (reader == mm.from ? mm.to : mm.from);
    }

    static boolean sees(Msg mm, User u) {
        return mm.to == 0 ? u.projects.contains(mm.pid) : u.id == mm.from || u.id == mm.to;
    }

    List<Msg> inConv(User u, String conv) {
        return msgs.stream().filter(mm -> sees(mm, u) && convOf(mm, u.id).equals(conv)).toList();
    }

    // Checks the key; returns the project id of a group or the other user of a pair
    int checkConv(User u, String conv) {
        int id = 0;
        try { id = Integer.parseInt(conv.substring(1)); } catch (RuntimeException e) { /* 0 */ }
        if (conv.startsWith("g")) inProject(u, id);
        else if (!conv.startsWith("u") || id == u.id || !users.containsKey(id)) throw new Fail(404, "会话不存在");
        return id;
    }

    Map<String, Object> msgJson(Msg mm, int reader) {
        User f = users.get(mm.from);
        Project p = projects.get(mm.pid);
        return m("id", mm.id, "conv", convOf(mm, reader), "from_id", mm.from, "from_name", f.name,
                "from_pos", f.position, "from_av", String.valueOf(f.avatarVer), "type", mm.type,
                "content", mm.content, "fname", mm.fname, "size", mm.data == null ? 0 : mm.data.length,
                "duration", mm.duration, "time", mm.time, "project_id", mm.pid,
                "project_name", p == null ? "" : p.name());
    }

    static String preview(Msg mm) {
        return switch (mm.type) {
            case "image" -> "[图片]";
            case "video" -> "[视频]";
            case "file" -> "[文件] " + mm.fname;
            case "voice" -> "[语音]";
            case "meeting" -> {
                Matcher t = Pattern.compile("\"title\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(mm.content);
                yield "[会议] " + (t.find() ? t.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : "");
            }
            default -> mm.content;
        };
    }

    Map<String, Object> summary(User u, String conv) {
        List<Msg> l = inConv(u, conv);
        int mark = reads.getOrDefault(u.id + ":" + conv, 0);
        Msg last = l.isEmpty() ? null : l.get(l.size() - 1);
        return m("preview", last == null ? "" : preview(last), "time", last == null ? "" : last.time,
                "unread", l.stream().filter(mm -> mm.id > mark && mm.from != u.id).count());
    }

    Object conversations(User u, Req r) {
        int pid = r.i("project_id");
        inProject(u, pid);
        List<Object> members = new ArrayList<>();
        for (User x : users.values()) {
            if (x == u || !x.projects.contains(pid)) continue;
            Map<String, Object> o = m("id", x.id, "name", x.name, "position", x.position,
                    "avatar_ver", String.valueOf(x.avatarVer));
            o.putAll(summary(u, "u" + x.id));
            members.add(o);
        }
        return m("group", summary(u, "g" + pid), "members", members);
    }

    Object history(User u, Req r) {
        String conv = r.s("conv");
        checkConv(u, conv);
        int before = r.i("before");
        List<Msg> l = inConv(u, conv).stream().filter(mm -> before <= 0 || mm.id < before).toList();
        return m("messages", l.subList(Math.max(0, l.size() - 30), l.size()).stream()
                .map(mm -> msgJson(mm, u.id)).toList());
    }

    void post(Msg mm) {
        mm.id = ++msgSeq;
        mm.time = now(HM);
        msgs.add(mm);
        notifyAll();
    }

    Object send(User u, Req r) {
        String conv = r.s("conv");
        int id = checkConv(u, conv);
        Msg mm = new Msg();
        mm.from = u.id;
        if (conv.startsWith("g")) {
            mm.pid = id;
        } else {
            mm.to = id;
            mm.pid = users.get(id).projects.stream().filter(u.projects::contains).findFirst().orElse(0);
        }
        mm.type = r.s("type");
        if (!List.of("text", "image", "video", "file", "voice").contains(mm.type)) throw new Fail(400, "消息类型错误");
        mm.content = r.s("content");
        mm.duration = r.i("duration");
        if (!mm.type.equals("text")) {
            Part p = part(r, "file");
            mm.data = p.data();
            mm.fname = r.s("name").isBlank() ? p.filename() : r.s("name");
        }
        post(mm);
        return m("message", msgJson(mm, u.id));
    }

    Object poll(User u, Req r) throws InterruptedException {
        int since = r.i("since");
        long end = System.currentTimeMillis() + Math.min(r.i("wait"), 60) * 1000L;
        while (true) {
            List<Msg> l = msgs.stream().filter(mm -> mm.id > since && sees(mm, u)).toList();
            long left = end - System.currentTimeMillis();
            if (!l.isEmpty() || left <= 0) {
                return m("messages", l.stream().map(mm -> msgJson(mm, u.id)).toList(),
                        "last", l.isEmpty() ? since : l.get(l.size() - 1).id);
            }
            wait(left);
        }
    }

    // ---------- meetings ----------

    Meeting meeting(int id) {
        Meeting mt = meetings.get(id);
        if (mt == null || mt.status != 1) throw new Fail(410, "会议已结束");
        return mt;
    }

    Meeting running(int pid) {
        return meetings.values().stream().filter(x -> x.pid == pid && x.status == 1).findFirst().orElse(null);
    }

    Map<String, Object> state(Meeting mt) {
        List<Object> ms = new ArrayList<>();
        for (Mem x : mt.members.values()) {
            User v = users.get(x.uid);
            ms.add(m("seq", x.seq, "id", x.uid, "name", v.name, "pos", v.position,
                    "av", String.valueOf(v.avatarVer), "mic", x.mic, "cam", x.cam));
        }
        return m("status", mt.status, "title", mt.title, "host_id", mt.hostId, "presenter_id", mt.presenter,
                "presenter_type", mt.presenterType, "members", ms);
    }

    Object meetingActive(User u, Req r) {
        int pid = r.i("project_id");
        inProject(u, pid);
        Meeting mt = running(pid);
        if (mt == null) return m();
        return m("meeting", m("id", mt.id, "title", mt.title, "host_name", users.get(mt.hostId).name,
                "count", mt.members.size()));
    }

    Object meetingStart(User u, Req r) {
        int pid = r.i("project_id");
        inProject(u, pid);
        if (!u.canMeeting) throw new Fail(403, "无权发起会议");
        if (running(pid) != null) throw new Fail(400, "该项目已有进行中的会议");
        Meeting mt = new Meeting();
        mt.id = ++meetingSeq;
        mt.pid = pid;
        mt.hostId = u.id;
        mt.title = r.s("title").isBlank() ? u.name + "的会议" : r.s("title").trim();
        meetings.put(mt.id, mt);
        Msg mm = new Msg();
        mm.pid = pid;
        mm.from = u.id;
        mm.type = "meeting";
        mm.content = json(m("id", mt.id, "title", mt.title));
        post(mm);
        return m("meeting", m("id", mt.id));
    }

    Object meetingJoin(User u, Req r) {
        Meeting mt = meeting(r.i("id"));
        inProject(u, mt.pid);
        Mem x = new Mem();
        x.uid = u.id;
        x.seq = ++joinSeq;
        mt.members.remove(u.id);   // a re-join goes to the end with a new seq
        mt.members.put(u.id, x);
        notifyAll();
        return m("meeting", m("title", mt.title, "host_id", mt.hostId), "seq", x.seq, "base", sigSeq,
                "state", state(mt),
                "board", mt.board.stream().map(p -> m("kind", "board", "payload", p)).toList(),
                "ice", List.of(m("urls", List.of("stun:127.0.0.1:3478"), "username", "", "credential", "")));
    }

    Object meetingPoll(User u, Req r) throws InterruptedException {
        int id = r.i("id"), since = r.i("since");
        long end = System.currentTimeMillis() + Math.min(r.i("wait"), 60) * 1000L;
        while (true) {
            Meeting mt = meeting(id);
            List<Object> sigs = mt.sigs.stream()
                    .filter(s -> s.id() > since && s.from() != u.id && (s.to() == 0 || s.to() == u.id))
                    .map(s -> (Object) m("id", s.id(), "from", s.from(), "kind", s.kind(), "payload", s.payload()))
                    .toList();
            Map<String, Object> st = state(mt);
            String sh = Integer.toHexString(json(st).hashCode());
            long left = end - System.currentTimeMillis();
            if (!sigs.isEmpty() || !sh.equals(r.s("sh")) || left <= 0) {
                int last = mt.sigs.isEmpty() ? since : Math.max(since, mt.sigs.get(mt.sigs.size() - 1).id());
                return m("signals", sigs, "last", last, "state", st, "sh", sh);
            }
            wait(left);
        }
    }

    Object meetingSignal(User u, Req r) {
        Meeting mt = meeting(r.i("id"));
        String kind = r.s("kind"), payload = r.s("payload");
        mt.sigs.add(new Sig(++sigSeq, u.id, r.i("to"), kind, payload));
        switch (kind) {
            case "board" -> mt.board.add(payload);
            case "bundo" -> { if (!mt.board.isEmpty()) mt.board.remove(mt.board.size() - 1); }
            case "bclear" -> mt.board.clear();
            default -> { }
        }
        notifyAll();
        return m();
    }

    Object meetingPresent(User u, Req r) {
        Meeting mt = meeting(r.i("id"));
        String type = r.s("type");
        if (type.equals("none")) {
            if (mt.presenter == u.id) { mt.presenter = 0; mt.presenterType = ""; }
        } else if (type.equals("screen") || type.equals("board")) {
            if (mt.presenter != 0 && mt.presenter != u.id) throw new Fail(403, users.get(mt.presenter).name + " 正在演示");
            mt.presenter = u.id;
            mt.presenterType = type;
        } else {
            throw new Fail(400, "参数错误");
        }
        notifyAll();
        return m();
    }

    // ---------- AI ----------

    int used(int uid) { return aiUsed.getOrDefault(uid + "@" + LocalDate.now(), 0); }

    AiRec aiRec(User u, String role, String content) {
        AiRec x = new AiRec();
        x.id = ++aiSeq;
        x.uid = u.id;
        x.conv = u.aiConv;
        x.role = role;
        x.content = content;
        x.time = now(HM);
        ai.add(x);
        return x;
    }

    // The model is a plain stand-in: the reply is computed from the text and the attachment it got.
    static String answer(AiRec q) {
        StringBuilder sb = new StringBuilder("收到：").append(q.content);
        if (q.att != null) {
            sb.append("\n附件 ").append(q.attName).append("（").append(q.att.length).append(" 字节）");
            if (q.attType.equals("image")) {
                try {
                    BufferedImage im = ImageIO.read(new ByteArrayInputStream(q.att));
                    if (im != null) sb.append("，图片 ").append(im.getWidth()).append("x").append(im.getHeight());
                } catch (IOException e) { /* not readable: no size */ }
            }
        }
        return sb.toString();
    }

    // Streams one JSON object a line; the lock is held only to read and store data.
    void aiSend(HttpExchange ex, Req r) throws Exception {
        AiRec q, a;
        int used;
        synchronized (this) {
            User u = tokenUser(r);
            if (models.stream().noneMatch(x -> x.id() == r.i("model_id"))) throw new Fail(400, "模型不存在");
            if (used(u.id) >= aiLimit) throw new Fail(429, "今日额度已用完");
            q = aiRec(u, "user", r.s("content"));
            Part p = r.f.get("file");
            if (p != null) {
                q.att = p.data();
                q.attName = r.s("name").isBlank() ? p.filename() : r.s("name");
                q.attType = q.attName.toLowerCase().matches(".*\\.(png|jpe?g|gif|bmp|webp)") ? "image" : "file";
            }
            used = used(u.id) + 1;
            aiUsed.put(u.id + "@" + LocalDate.now(), used);
            a = aiRec(u, "assistant", answer(q));
        }
        ex.getResponseHeaders().set("Content-Type", "application/x-ndjson; charset=utf-8");
        ex.sendResponseHeaders(200, 0);   // chunked
        OutputStream out = ex.getResponseBody();
        StringBuilder sent = new StringBuilder();
        try {
            line(out, m("t", "start", "id", q.id));
            int[] cps = a.content.codePoints().toArray();
            for (int i = 0; i < cps.length; i += 4) {
                Thread.sleep(80);
                String x = new String(cps, i, Math.min(4, cps.length - i));
                line(out, m("t", "delta", "x", x));
                sent.append(x);
            }
            line(out, m("t", "done", "id", a.id, "used", used, "err", ""));
        } catch (IOException e) {
            synchronized (this) { a.content = sent.toString(); }   // client stopped: keep what it got
        }
    }

    static void line(OutputStream out, Object o) throws IOException {
        out.write((json(o) + "\n").getBytes(UTF_8));
        out.flush();
    }
}
