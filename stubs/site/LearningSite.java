/*
 * A stand-in for the learning site that the app talks to, which can't be had here. It holds one
 * parent account in memory and answers what the app sends (../shared/site.md), computing every
 * answer from what it holds and receives. It listens on 127.0.0.1 at the port its caller gives
 * (0 for any free one); url() is the value for the app's site.url setting.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LearningSite {
    static final long DAY = 86_400_000L, DEVICE_LIFE = 30 * DAY;
    static final String[] TOPICS = {"Addition", "Subtraction", "Multiplication", "Division", "Fractions"};
    static final String[][] LESSONS = {
        {"1", "Counting on", "Start at the bigger number and count on the smaller one.", "3 + 2 = 5"},
        {"1", "Making ten", "Split one number so the other one makes ten, then add the rest.", "8 + 5 = 13"},
        {"2", "Taking away", "Start with the whole group and take some away. Count what is left.", "7 - 3 = 4"},
        {"2", "Counting back", "Count back from the bigger number, one step for each one taken away.", "12 - 4 = 8"},
        {"3", "Equal groups", "Multiplying counts equal groups: 3 × 4 means 3 groups of 4.", "3 × 4 = 12"},
        {"3", "Doubles", "Times 2 is a double: add the number to itself.", "2 × 6 = 12"},
        {"4", "Sharing fairly", "Dividing shares a group equally. Give one to each, then go round again.", "12 ÷ 3 = 4"},
        {"4", "Division from times tables", "Think of the times table: 4 × 5 = 20, so 20 ÷ 5 = 4.", "20 ÷ 5 = 4"},
        {"5", "Parts of a whole", "A fraction names equal parts: the bottom number says how many parts, the top how many are shaded.", "3/4"},
        {"5", "Halves and quarters", "Two equal parts are halves, four equal parts are quarters.", "1/2"},
    };
    static final String[] AVATARS = {"fox", "panda", "cat", "frog"};

    /** A failed request: the HTTP status and the error text the app shows. */
    static final class Fail extends Exception {
        final int status;
        Fail(int status, String error) { super(error); this.status = status; }
    }

    /** A linked phone: its token is "<id>.<secret>", of which the site keeps the secret's hash. */
    static final class Device {
        final String id, secretHash; final long expires; boolean revoked;
        Device(String id, String secretHash, long expires) { this.id = id; this.secretHash = secretHash; this.expires = expires; }
    }

    /** A learner with an optional login of their own. */
    static final class Student {
        final String id, name; String username, passwordHash, avatar = "fox"; boolean archived;
        int stars, finished, correct; long seconds;
        final List<Integer> history = new ArrayList<>();
        /** The daily plan a parent saved, and today's tasks, frozen when the day's first daily quiz starts. */
        JSONObject plan = new JSONObject(); String dailyDay = ""; JSONArray dailyTasks = new JSONArray();
        final Map<Integer, Round> dailyRounds = new HashMap<>();
        final List<Round> rounds = new ArrayList<>();
        Student(String id, String name) { this.id = id; this.name = name; }
    }

    /** Who called: a phone (device set) or a signed-in student (student set). */
    static final class Caller {
        final Device device; final Student student; final String studentToken;
        Caller(Device device, Student student, String studentToken) { this.device = device; this.student = student; this.studentToken = studentToken; }
    }

    final HttpServer server;
    final SecureRandom random = new SecureRandom();
    final String name = "Robin Parker", email = "robin@example.org";
    String pin = "";
    boolean fractionsEnabled, deleted;
    private boolean active;
    int studentLimit = 3, nextStudent = 1, nextRound = 1, nextQuestion = 1, nextStudy = 1;
    final Map<String, Student> students = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Round> rounds = new HashMap<>();
    /** Study sessions: session id to learner id; a stopped one counts its seconds once. */
    final Map<String, String> studies = new HashMap<>();
    final Set<String> stoppedStudies = new HashSet<>();
    /** Phone links approved in the browser: link id to {challenge, until}. */
    final Map<String, String[]> approvals = new HashMap<>();
    /** Student token to student id, and parent token to the id of the phone that unlocked. */
    final Map<String, String> studentTokens = new HashMap<>(), parentTokens = new HashMap<>();

    private LearningSite(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static LearningSite start(int port) throws IOException { return new LearningSite(port); }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** The licence. It is unpaid until a test's own call sets it; no request, option or date does. */
    public synchronized void setActive(boolean paid) { active = paid; }

    void handle(HttpExchange x) throws IOException {
        int status = 200; String type = "application/json; charset=utf-8", body;
        try {
            String raw = read(x.getRequestBody()), path = x.getRequestURI().getPath();
            boolean post = x.getRequestMethod().equals("POST");
            synchronized (this) {
                if (path.equals("/connect")) { type = "text/html; charset=utf-8"; body = post ? approve(form(raw)) : connectPage(form(x.getRequestURI().getRawQuery())); }
                else if (!post && path.equals("/api/core")) body = state(caller(x)).toString();
                else if (post && path.equals("/api/core")) body = action(caller(x), x.getRequestHeaders().getFirst("X-Parent-Token"), new JSONObject(raw)).toString();
                else if (post && path.equals("/api/student")) body = student(x, new JSONObject(raw)).toString();
                else if (post && path.equals("/api/mobile/link")) body = poll(new JSONObject(raw)).toString();
                else throw new Fail(404, "Not found.");
            }
        } catch (Fail f) { status = f.status; body = json("error", f.getMessage()).toString(); }
        catch (JSONException e) { status = 400; body = json("error", "The request was not understood.").toString(); }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    }

    // ---- phone link ----

    String connectPage(Map<String, String> q) throws Fail {
        String id = linkCheck(q);
        return "<!doctype html><title>Connect a phone</title><h1>Connect a phone</h1><p>" + name + ", match this code with the app: "
            + id.substring(0, 6).toUpperCase() + "</p><form method=\"post\" action=\"/connect\"><input type=\"hidden\" name=\"id\" value=\"" + id
            + "\"><input type=\"hidden\" name=\"challenge\" value=\"" + q.get("challenge") + "\"><input type=\"hidden\" name=\"until\" value=\"" + q.get("until")
            + "\"><button>Approve this phone</button></form>";
    }

    String approve(Map<String, String> q) throws Fail {
        String id = linkCheck(q);
        approvals.put(id, new String[]{q.get("challenge"), q.get("until")});
        return "<!doctype html><title>Phone approved</title><h1>Phone approved</h1><p>Return to the app and tap “I’ve connected”.</p>";
    }

    /** A link needs an id, a SHA-256 hex challenge and an expiry that has not passed. */
    String linkCheck(Map<String, String> q) throws Fail {
        String id = q.getOrDefault("id", ""), challenge = q.getOrDefault("challenge", ""), until = q.getOrDefault("until", "");
        if (deleted || !id.matches("[A-Za-z0-9-]{6,64}") || !challenge.matches("[0-9a-f]{64}") || !until.matches("[0-9]{1,15}")) throw new Fail(400, "This connection link is not valid.");
        if (Long.parseLong(until) < System.currentTimeMillis()) throw new Fail(410, "This connection link expired. Start a new connection in the app.");
        return id;
    }

    JSONObject poll(JSONObject d) throws Fail {
        if (!d.optString("action").equals("poll")) throw new Fail(400, "Unknown action.");
        String id = d.optString("id"), secret = d.optString("secret"); String[] approval = approvals.get(id);
        if (approval == null) return json("approved", false);
        if (Long.parseLong(approval[1]) < System.currentTimeMillis()) { approvals.remove(id); throw new Fail(410, "This connection link expired. Start a new connection."); }
        if (!sha256(secret).equals(approval[0])) throw new Fail(403, "This phone does not match the approved connection.");
        approvals.remove(id);
        devices.put(id, new Device(id, approval[0], System.currentTimeMillis() + DEVICE_LIFE));
        return json("approved", true);
    }

    // ---- callers ----

    /** 401 for a missing, unknown, revoked or expired token, or once the account is deleted. */
    Caller caller(HttpExchange x) throws Fail {
        String header = x.getRequestHeaders().getFirst("Authorization"), token = header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
        if (!deleted && token.startsWith("student.")) {
            Student s = students.get(studentTokens.getOrDefault(token, ""));
            if (s != null && !s.archived) return new Caller(null, s, token);
        } else if (!deleted && token.contains(".")) {
            Device d = devices.get(token.substring(0, token.indexOf('.')));
            if (d != null && !d.revoked && d.expires > System.currentTimeMillis() && d.secretHash.equals(sha256(token.substring(token.indexOf('.') + 1)))) return new Caller(d, null, null);
        }
        throw new Fail(401, "Your connection expired. Please sign in again.");
    }

    /** Parent-only actions need the parent token that this phone unlocked. */
    void parentOnly(Caller c, String parentToken) throws Fail {
        if (c.device == null || parentToken == null || !c.device.id.equals(parentTokens.get(parentToken))) throw new Fail(403, "Unlock parent controls first.");
    }

    /** A learner of this account that the caller may act for: a student only for itself. */
    Student learner(Caller c, String id) throws Fail {
        Student s = students.get(id);
        if (s == null || c.student != null && c.student != s) throw new Fail(404, "That learner was not found.");
        return s;
    }

    JSONObject student(HttpExchange x, JSONObject d) throws Fail {
        if (d.optString("action").equals("logout")) { Caller c = caller(x); if (c.studentToken != null) studentTokens.remove(c.studentToken); return new JSONObject(); }
        if (!d.optString("action").equals("login")) throw new Fail(400, "Unknown action.");
        for (Student s : students.values())
            if (!deleted && !s.archived && s.username != null && s.username.equalsIgnoreCase(d.optString("username")) && s.passwordHash.equals(sha256(d.optString("password")))) {
                String token = "student." + secret(); studentTokens.put(token, s.id); return json("token", token);
            }
        throw new Fail(403, "That username or password is not right.");
    }

    // ---- state ----

    JSONObject state(Caller c) throws JSONException {
        JSONArray accounts = new JSONArray(), profiles = new JSONArray(), topics = new JSONArray(), catalog = new JSONArray(), lessons = new JSONArray();
        JSONObject avatars = new JSONObject(), stats = new JSONObject(), learning = new JSONObject();
        for (Student s : students.values()) {
            if (c.student != null && c.student != s) continue;
            accounts.put(json("id", s.id, "name", s.name, "username", s.username == null ? JSONObject.NULL : s.username, "archived", s.archived ? 1 : 0));
            if (s.archived) continue;
            profiles.put(json("id", s.id, "name", s.name));
            avatars.put(s.id, s.avatar);
            stats.put(s.id, stats(s));
            learning.put(s.id, learning(s));
        }
        for (int i = 0; i < TOPICS.length; i++) {
            boolean archived = i == 4 && !fractionsEnabled;
            catalog.put(json("id", i + 1, "name", TOPICS[i], "archived", archived));
            if (!archived) topics.put(json("id", i + 1, "name", TOPICS[i]));
        }
        for (String[] l : LESSONS) lessons.put(json("topic_id", Integer.parseInt(l[0]), "title", l[1], "content", l[2], "example", l[3]));
        return json("role", c.student != null ? "student" : "parent", "active", active, "isOwner", false,
            "account", json("name", name, "email", email, "hasPin", !pin.isEmpty(), "settings", json("avatars", avatars, "fractionsEnabled", fractionsEnabled)),
            "licensing", json("studentsUsed", places(), "studentLimit", studentLimit), "studentAccounts", accounts, "profiles", profiles,
            "topics", topics, "topicCatalog", catalog, "lessons", lessons, "stats", stats, "learning", learning);
    }

    JSONObject stats(Student s) {
        JSONArray history = new JSONArray();
        for (int topic : s.history) history.put(json("topic", topic));
        int worlds = new HashSet<>(s.history).size();
        JSONArray badges = new JSONArray()
            .put(new JSONArray().put("⚑").put("First mission").put(s.finished >= 1).put("Finish your first mission."))
            .put(new JSONArray().put("★").put("Star collector").put(s.stars >= 25).put("Collect 25 stars."))
            .put(new JSONArray().put("✓").put("Sharp thinker").put(s.correct >= 20).put("Answer 20 questions correctly."))
            .put(new JSONArray().put("◈").put("World explorer").put(worlds >= 3).put("Finish missions in three worlds."));
        return json("stars", s.stars, "finished", s.finished, "correct", s.correct, "seconds", s.seconds, "history", history, "badges", badges);
    }

    JSONObject learning(Student s) throws JSONException {
        return json("daily", daily(s), "insights", insights(s));
    }

    /**
     * Accuracy and weak topics over the learner's last 14 days, and the trend: one entry a
     * finished round with its answers counted by topic and level.
     */
    JSONObject insights(Student s) throws JSONException {
        String since = LocalDate.parse(today(s)).minusDays(13).toString();
        int[] answered = new int[TOPICS.length + 1], correct = new int[TOPICS.length + 1];
        JSONArray trend = new JSONArray(), topics = new JSONArray(), recommendations = new JSONArray();
        for (Round r : s.rounds) {
            Map<String, int[]> counts = new LinkedHashMap<>();
            for (int i = 0; i < r.marks.size(); i++) {
                Round.Question q = r.questions.get(i); boolean right = r.marks.get(i);
                int[] n = counts.computeIfAbsent(q.topic + ":" + q.level, k -> new int[2]); n[0]++; if (right) n[1]++;
                if (r.day.compareTo(since) >= 0) { answered[q.topic]++; answered[0]++; if (right) { correct[q.topic]++; correct[0]++; } }
            }
            if (!r.finished()) continue;
            JSONArray results = new JSONArray();
            for (Map.Entry<String, int[]> e : counts.entrySet()) {
                String[] key = e.getKey().split(":");
                results.put(json("topic", Integer.parseInt(key[0]), "level", Integer.parseInt(key[1]), "answered", e.getValue()[0], "correct", e.getValue()[1]));
            }
            trend.put(json("day", r.day, "daily", r.task >= 0, "results", results));
        }
        for (int t = 1; t <= TOPICS.length; t++) {
            topics.put(json("id", t, "name", TOPICS[t - 1], "archived", archived(t)));
            int percent = answered[t] == 0 ? 100 : Math.round(correct[t] * 100f / answered[t]);
            if (!archived(t) && answered[t] >= 3 && percent < 70) for (String[] l : LESSONS) if (l[0].equals("" + t)) {
                recommendations.put(json("name", TOPICS[t - 1], "title", l[1], "reason", "Recent accuracy is " + percent + "% over " + answered[t] + " answers. This lesson goes over the basics again."));
                break;
            }
        }
        return json("accuracy", answered[0] == 0 ? JSONObject.NULL : Math.round(correct[0] * 100f / answered[0]), "timezone", zone(s).getId(), "recommendations", recommendations,
            "trend", json("through", today(s), "topics", topics, "rounds", trend));
    }

    /** The learner's time zone: the plan's, else the site's own. */
    ZoneId zone(Student s) {
        try { return ZoneId.of(s.plan.optString("timezone")); } catch (DateTimeException e) { return ZoneId.systemDefault(); }
    }

    String today(Student s) { return LocalDate.now(zone(s)).toString(); }

    /** Today's tasks: the frozen ones once a daily quiz started today, else the plan's. */
    JSONArray todayTasks(Student s) { return s.dailyDay.equals(today(s)) ? s.dailyTasks : s.plan.optJSONArray("tasks") == null ? new JSONArray() : s.plan.optJSONArray("tasks"); }

    boolean archived(int topic) { return topic == 5 && !fractionsEnabled; }

    /** Today's quest worked out from the plan; tasks of an archived category are paused and left out. */
    JSONObject daily(Student s) throws JSONException {
        JSONArray tasks = todayTasks(s), out = new JSONArray(); int completed = 0, paused = 0; boolean today = s.dailyDay.equals(today(s));
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject t = tasks.getJSONObject(i);
            if (archived(t.optInt("topic"))) { paused++; continue; }
            Round r = today ? s.dailyRounds.get(i) : null; boolean done = r != null && r.finished();
            if (done) completed++;
            out.put(json("index", i, "topic", t.optInt("topic"), "level", t.optInt("level"), "count", t.optInt("count"), "limit", t.optInt("limit"),
                "status", done ? "complete" : r != null ? "started" : "", "score", done ? Math.round(r.score * 100f / r.questions.size()) : 0));
        }
        return json("enabled", s.plan.optBoolean("enabled") && out.length() > 0, "completed", completed, "total", out.length(), "paused", paused,
            "day", today(s), "timezone", zone(s).getId(), "tasks", out, "plan", s.plan);
    }

    // ---- actions ----

    JSONObject action(Caller c, String parentToken, JSONObject d) throws Fail, JSONException {
        String act = d.optString("action");
        switch (act) {
            case "unlock": {
                if (c.device == null) throw new Fail(403, "Parent controls are for grown-ups.");
                if (pin.isEmpty()) pin = newPin(d.optString("pin"));
                else if (!pin.equals(d.optString("pin"))) throw new Fail(403, "That PIN is not right. Please try again.");
                return json("parentToken", parentToken(c));
            }
            case "lock": if (parentToken != null) parentTokens.remove(parentToken); return new JSONObject();
            case "start": {
                Student s = player(c, d.optString("student"));
                String mode = d.optString("mode"); int topic = d.optInt("topic"), level = d.optInt("level"), count = d.optInt("count"), limit = d.optInt("limit");
                if (!List.of("practice", "quiz", "guided").contains(mode) || topic < 1 || topic > TOPICS.length || archived(topic) || level < 0 || level > 3 || count < 1 || count > 30 || !timeLimit(limit))
                    throw new Fail(400, "That mission can't be started. Choose an active category.");
                return round(s, mode, topic, level, count, limit, -1).view();
            }
            case "dailyStart": {
                Student s = player(c, d.optString("student")); int task = d.optInt("task", -1);
                if (!s.dailyDay.equals(today(s))) { s.dailyTasks = new JSONArray(todayTasks(s).toString()); s.dailyDay = today(s); s.dailyRounds.clear(); }
                JSONObject t = s.plan.optBoolean("enabled") ? s.dailyTasks.optJSONObject(task) : null;
                if (t == null || archived(t.optInt("topic"))) throw new Fail(404, "That daily quiz is not on today's list.");
                Round r = s.dailyRounds.get(task);
                if (r != null && r.finished()) throw new Fail(409, "This daily quiz is done for today.");
                if (r == null) s.dailyRounds.put(task, r = round(s, "daily", t.optInt("topic"), t.optInt("level"), t.optInt("count"), t.optInt("limit"), task));
                return r.view();
            }
            case "resume": return myRound(c, d).view();
            case "studyStart": {
                Student s = learner(c, d.optString("student")); String id = "study" + nextStudy++;
                studies.put(id, s.id); return json("id", id);
            }
            case "studyStop": {
                Student s = learner(c, d.optString("student")); String id = d.optString("id"); long seconds = d.optLong("seconds");
                if (!s.id.equals(studies.get(id))) throw new Fail(404, "That study session was not found.");
                if (seconds < 0 || seconds > DAY / 1000) throw new Fail(400, "The study time is not valid.");
                if (stoppedStudies.add(id)) s.seconds += seconds;
                return new JSONObject();
            }
            case "answer": {
                Round r = myRound(c, d); Round.Question q = r.current();
                if (q == null) throw new Fail(409, "This round is finished.");
                if (r.waiting || q.id != d.optInt("question")) throw new Fail(409, "That question was already answered.");
                boolean correct = r.answer(d.optString("answer"));
                if (r.finished()) {
                    Student s = students.get(r.student);
                    s.finished++; s.correct += r.score; s.history.add(r.topic);
                    if (!r.mode.equals("guided")) s.stars += r.score + 2;
                }
                return json("correct", correct, "expected", q.expected, "explanation", q.explanation, "finished", r.finished(), "score", r.score,
                    "total", r.questions.size(), "index", r.index, "question", Round.json(r.current()));
            }
            case "next": {
                Round r = myRound(c, d);
                if (r.waiting) { r.waiting = false; r.started = System.currentTimeMillis(); }
                return json("started", r.started);
            }
            case "hint": {
                Round r = myRound(c, d);
                if (!r.mode.equals("guided") || r.current() == null) throw new Fail(400, "Hints are for guided practice.");
                return json("hint", r.current().hint);
            }
            case "avatar": {
                Student s = learner(c, d.optString("student"));
                if (!List.of(AVATARS).contains(d.optString("avatar"))) throw new Fail(400, "Choose one of the explorers.");
                s.avatar = d.optString("avatar"); return new JSONObject();
            }
            default: break;
        }
        parentOnly(c, parentToken);
        switch (act) {
            case "pin": {
                if (pin.isEmpty() || !pin.equals(d.optString("pin"))) throw new Fail(403, "The current PIN is not right.");
                pin = newPin(d.optString("newPin"));
                parentTokens.values().removeIf(c.device.id::equals);
                return json("parentToken", parentToken(c));
            }
            case "devices": {
                JSONArray list = new JSONArray();
                for (Device v : devices.values()) if (!v.revoked && v.expires > System.currentTimeMillis()) list.put(json("id", v.id, "expires", v.expires));
                return json("devices", list, "current", c.device.id);
            }
            case "revokeDevice": {
                Device v = devices.get(d.optString("id"));
                if (v == null || v.revoked) throw new Fail(404, "That phone is not linked.");
                v.revoked = true; parentTokens.values().removeIf(v.id::equals); return new JSONObject();
            }
            case "deleteSelf":
                if (!d.optString("confirm").equals("DELETE")) throw new Fail(400, "Type DELETE to delete the account.");
                deleted = true; students.clear(); devices.clear(); studentTokens.clear(); parentTokens.clear(); pin = ""; return new JSONObject();
            case "dailyPlanSave": {
                Student s = learner(c, d.optString("student")); JSONObject plan = d.optJSONObject("plan"); JSONArray tasks = plan == null ? null : plan.optJSONArray("tasks");
                if (tasks == null || tasks.length() < 1 || tasks.length() > 5) throw new Fail(400, "Choose 1 to 5 daily quizzes.");
                try { ZoneId.of(plan.optString("timezone")); } catch (DateTimeException e) { throw new Fail(400, "Enter a time zone such as Europe/London."); }
                JSONArray clean = new JSONArray();
                for (int i = 0; i < tasks.length(); i++) {
                    JSONObject t = tasks.optJSONObject(i) == null ? new JSONObject() : tasks.optJSONObject(i);
                    int topic = t.optInt("topic"), level = t.optInt("level"), count = t.optInt("count"), limit = t.optInt("limit", -1);
                    if (topic < 1 || topic > TOPICS.length || level < 1 || level > 3 || count < 5 || count > 30 || !timeLimit(limit)) throw new Fail(400, "Use 5–30 questions and 0 or 5–120 seconds.");
                    clean.put(json("topic", topic, "level", level, "count", count, "limit", limit));
                }
                s.plan = json("enabled", plan.optBoolean("enabled"), "timezone", plan.optString("timezone"), "tasks", clean);
                return new JSONObject();
            }
            case "categories": fractionsEnabled = d.optBoolean("fractionsEnabled"); return new JSONObject();
            case "studentCreate": {
                if (places() >= studentLimit) throw new Fail(403, "All student places are in use.");
                String nickname = d.optString("name").trim();
                if (nickname.isEmpty() || nickname.length() > 50) throw new Fail(400, "Enter a nickname of up to 50 characters.");
                Student s = new Student("s" + nextStudent++, nickname);
                login(s, d);
                students.put(s.id, s); return json("student", s.id);
            }
            case "studentLoginSave": { Student s = learner(c, d.optString("student")); login(s, d); return json("student", s.id); }
            case "studentArchive": { Student s = learner(c, d.optString("student")); s.archived = true; signOut(s); return new JSONObject(); }
            case "studentRestore": {
                Student s = learner(c, d.optString("student"));
                if (s.archived && places() >= studentLimit) throw new Fail(403, "All student places are in use.");
                s.archived = false; return new JSONObject();
            }
            default: throw new Fail(400, "Unknown action: " + act);
        }
    }

    /** A learner who may play now: not archived, on a paid account. */
    Student player(Caller c, String id) throws Fail {
        Student s = learner(c, id);
        if (s.archived) throw new Fail(403, "This learner is archived.");
        if (!active) throw new Fail(403, "A parent needs to renew the trial or licence on the website.");
        return s;
    }

    Round round(Student s, String mode, int topic, int level, int count, int limit, int task) {
        Round r = new Round("r" + nextRound++, s.id, mode, topic, level, count, limit, task, today(s), random, nextQuestion);
        nextQuestion += count; rounds.put(r.id, r); s.rounds.add(r);
        return r;
    }

    Round myRound(Caller c, JSONObject d) throws Fail {
        Round r = rounds.get(d.optString("id"));
        if (r == null || !r.student.equals(learner(c, d.optString("student")).id)) throw new Fail(404, "That round was not found.");
        return r;
    }

    int places() { int n = 0; for (Student s : students.values()) if (!s.archived) n++; return n; }

    /** Sets a learner's login, as the app's dialog checks it; a reset signs the old sessions out. */
    void login(Student s, JSONObject d) throws Fail {
        String username = d.optString("username"), password = d.optString("password");
        if (!username.matches("[A-Za-z0-9][A-Za-z0-9_.-]{2,31}")) throw new Fail(400, "Use 3–32 letters, numbers, dots, underscores or hyphens.");
        if (password.length() < 8 || password.length() > 128) throw new Fail(400, "Use a password of 8 to 128 characters.");
        for (Student o : students.values()) if (o != s && username.equalsIgnoreCase(o.username)) throw new Fail(409, "That username is taken. Choose another one.");
        s.username = username; s.passwordHash = sha256(password); signOut(s);
    }

    void signOut(Student s) { studentTokens.values().removeIf(s.id::equals); }

    String newPin(String value) throws Fail {
        if (!value.matches("[0-9]{4,8}")) throw new Fail(400, "Choose a PIN of 4 to 8 digits.");
        return value;
    }

    String parentToken(Caller c) { String token = secret(); parentTokens.put(token, c.device.id); return token; }

    // ---- helpers ----

    /** Seconds per question: 0 (untimed) or 5–120. */
    static boolean timeLimit(int limit) { return limit == 0 || limit >= 5 && limit <= 120; }

    String secret() { byte[] b = new byte[24]; random.nextBytes(b); return hex(b); }

    static String sha256(String s) {
        try { return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String hex(byte[] bytes) { StringBuilder s = new StringBuilder(); for (byte b : bytes) s.append(String.format("%02x", b)); return s.toString(); }

    static JSONObject json(Object... pairs) {
        JSONObject o = new JSONObject();
        try { for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return o;
    }

    static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) { int eq = pair.indexOf('='); if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8)); }
        return out;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); in.transferTo(out); return out.toString(StandardCharsets.UTF_8);
    }
}
