/*
 * Stand-in for the app's backend, the server behind api/VoxyApiService (not part of the app, and
 * not the real service). An HTTP server on the loopback address answers every endpoint the app
 * calls from an in-memory state seeded from seed.json beside this file: users, units and lessons,
 * explore resources, curricula, tutors and their free times, appointments, group classes, word bank,
 * needs-analysis modules, assessments and activity configuration. Every answer is computed from that
 * state and the request. Images and media named by the data are served as tiny placeholders.
 *
 * Runs and tests start it with start(0) (a free port) and write the returned URL, which ends in "/",
 * to the app's server setting. The public methods below the HTTP part are for tests only; the app
 * cannot reach them.
 */
package com.fennotra.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves each request by trimming a trailing slash, reading query and form fields, parsing a body
 * that opens with a brace, bracket or quote as JSON unless it is form-encoded, and finding the
 * user by sessionid cookie, then by Bearer token. Under the stub's lock, dispatch tries routes in
 * registration order: a path known only under other methods gives 405, an unknown path 404, and an
 * api route with no user 401. Handlers read and change the JSON state that reset rebuilds from the
 * seed. json passes each reply through absolute, which prefixes /media/ and /meet/ paths with the
 * base URL that start sets.
 */
public final class BackendStub {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final DateTimeFormatter LOCAL_TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter OFFSET_TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final List<String> STRENGTHS = Arrays.asList("weak", "good", "strong", "excellent");
    private static final List<String> SKILLS = Arrays.asList("grammar", "speaking", "reading", "writing", "vocabulary", "listening");
    private static final String[] TEST_SLUGS = {"flashcard", "missingwords", "wordmatch"};
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    /** One request as the stub received it, for tests that check what the app sent. */
    public static final class Recorded {
        public final String method, path, body;
        public final int status;
        /** The request's headers (first value of each, names lower-cased). */
        public final Map<String, String> headers = new HashMap<>();
        Recorded(String method, String path, String body, int status) {
            this.method = method; this.path = path; this.body = body; this.status = status;
        }
        @Override public String toString() { return method + " " + path + " -> " + status + (body.isEmpty() ? "" : " " + body); }
    }

    private final String seedText;
    private final List<Route> routes = new ArrayList<>();
    private final List<Recorded> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private ExecutorService executor;
    private String base = "http://127.0.0.1/";

    // state, rebuilt from the seed by reset()
    private JsonObject seed;
    private LocalDate today;
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> lessons = new LinkedHashMap<>();   // lesson id -> {id, resource, sequence, unit?, explore?}
    private final Map<String, JsonObject> stringsByKey = new HashMap<>();
    private final Map<String, List<String>> lessonsByKey = new HashMap<>();
    private final Map<String, TreeSet<Instant>> freeSlots = new HashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>(), tokens = new HashMap<>();
    private final Map<String, List<String>> mailbox = new HashMap<>();
    private int counter = 1100;
    private final MessagingStub messaging = new MessagingStub();   // the messaging SDK's server

    public BackendStub() { this(readSeed()); }

    public BackendStub(String seedJson) {
        this.seedText = seedJson;
        reset();
        defineRoutes();
    }

    // ---------------------------------------------------------------- server

    /** Starts on the loopback address (port 0 = a free port) and returns the base URL, ending in "/". */
    public synchronized String start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("backend stub cannot listen on port " + port, e);
        }
        executor = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "backend-stub"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        server.createContext("/inapp", messaging);
        server.createContext("/events", messaging);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return base;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    public String baseUrl() { return base; }

    private static String readSeed() {
        try (InputStream in = BackendStub.class.getResourceAsStream("seed.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String p : new String[]{System.getProperty("backend.seed", ""), "stubs/com/fennotra/backend/seed.json"}) {
                Path f = Paths.get(p);
                if (!p.isEmpty() && Files.isRegularFile(f)) return Files.readString(f);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the backend seed", e);
        }
        throw new IllegalStateException("backend seed.json not found on the class path nor in stubs/");
    }

    private void exchange(HttpExchange hx) throws IOException {
        Resp resp;
        Ex x = new Ex();
        try {
            x.method = hx.getRequestMethod();
            x.path = hx.getRequestURI().getPath();
            String rawPath = x.path;
            if (x.path.length() > 1 && x.path.endsWith("/")) x.path = x.path.substring(0, x.path.length() - 1);
            String rawQuery = hx.getRequestURI().getRawQuery();
            parseForm(rawQuery, x.q);
            x.body = new String(hx.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = String.valueOf(hx.getRequestHeaders().getFirst("Content-Type"));
            String trimmed = x.body.trim();
            if (!trimmed.isEmpty() && "{[\"".indexOf(trimmed.charAt(0)) >= 0 && !type.contains("form-urlencoded")) {
                try { x.json = JsonParser.parseString(trimmed); } catch (RuntimeException e) { x.json = null; }
            } else parseForm(x.body, x.f);
            x.cookie = cookieSession(hx.getRequestHeaders().getFirst("Cookie"));
            String auth = hx.getRequestHeaders().getFirst("Authorization");
            x.token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            synchronized (this) { resp = dispatch(x); }
            Recorded rec = new Recorded(x.method, rawPath + (rawQuery == null ? "" : "?" + rawQuery), x.body, resp.status);
            hx.getRequestHeaders().forEach((k, v) -> rec.headers.put(k.toLowerCase(Locale.ROOT), v.get(0)));
            requests.add(rec);
        } catch (RuntimeException e) {
            e.printStackTrace();
            resp = json(500, jo("code", 500, "message", String.valueOf(e)));
        }
        resp.headers.forEach((k, v) -> hx.getResponseHeaders().add(k, v));
        hx.getResponseHeaders().set("Content-Type", resp.type);
        hx.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
        if (resp.body.length > 0) try (OutputStream os = hx.getResponseBody()) { os.write(resp.body); }
        hx.close();
    }

    private Resp dispatch(Ex x) {
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(x.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!r.method.equals(x.method)) continue;
            x.g = new String[m.groupCount()];
            for (int i = 0; i < x.g.length; i++) x.g[i] = m.group(i + 1);
            Integer uid = sessions.get(x.cookie);
            if (uid == null) uid = tokens.get(x.token);
            x.user = uid == null ? null : users.get(uid);
            try {
                if (r.auth && x.user == null) throw new ApiError(401, "Authentication credentials were not provided.");
                Object out = r.handler.apply(x);
                return out instanceof Resp ? (Resp) out : json(200, (JsonElement) out);
            } catch (ApiError e) {
                return json(e.status, e.body);
            }
        }
        System.err.println("[backend stub] no endpoint for " + x.method + " " + x.path);
        return json(pathKnown ? 405 : 404, jo("code", pathKnown ? 405 : 404, "message", "No endpoint " + x.method + " " + x.path));
    }

    private void defineRoutes() {
        open("POST", "/login", this::login);
        open("GET", "/logout", this::logout);
        open("POST", "/email/send-auth-token", this::passwordless);
        open("GET", "/media/{}", x -> media(x.g[0]));
        open("GET", "/meet/{}", x -> new Resp(200, "text/html; charset=utf-8", ("<html><body><h1>Group class room " + x.g[0] + "</h1></body></html>").getBytes(StandardCharsets.UTF_8)));
        api("GET", "/prefs", x -> prefs(x.user));
        api("POST", "/prefs", this::postPrefs);
        api("GET", "/api/v0/feature-flags", x -> x.user.get("features"));
        api("GET", "/is_vpa_only", x -> jo("is_vpa_only", flag(x.user, "vpa_only")));
        api("GET", "/must_take_vpa", x -> jo("must_take_vpa", flag(x.user, "must_take_vpa")));
        api("POST", "/association/google", this::googleConnect);
        api("POST", "/paywall/pay", this::paywall);
        api("POST", "/fue", this::postFue);
        api("GET", "/activity", x -> seed.get("activity_config"));
        api("POST", "/activity/complete", this::activityComplete);
        api("GET", "/tracks", this::tracks);
        api("GET", "/track/{}", x -> trackJson(x.user, unitOfTrack(x.g[0])));
        api("GET", "/track/{}/test", x -> testJson(x.user, unitOfTrack(x.g[0])));
        api("POST", "/track/{}/test/answer", this::testAnswer);
        api("GET", "/track/{}/shuffle", this::swap);
        api("GET", "/mobile-attempt-auto-assign-next-unit", this::autoAssign);
        api("GET", "/explore/{}", x -> exploreLesson(x.user, x.g[0]));
        api("GET", "/explore/{}/{}", this::exploreList);
        api("GET", "/scores", x -> scores(x.user));
        api("GET", "/progress", x -> progress(x.user));
        api("GET", "/assessment/completed", this::assessments);
        api("GET", "/availability", this::availability);
        api("POST", "/appointment/schedule", this::book);
        api("GET", "/appointment", x -> appointments(x.user, false));
        api("GET", "/appointment/feedback", x -> appointments(x.user, true));
        api("POST", "/appointment/cancel", this::cancelAppointment);
        api("POST", "/appointment/read", x -> { JsonObject a = appointment(x.user, x.p("_id"), true); child(a, "tutor_feedback").addProperty("read", true); return appointmentJson(x.user, a); });
        api("POST", "/appointment/feedback", this::submitFeedback);
        api("POST", "/appointment/{}", this::updateAppointment);
        api("GET", "/api/v0/units", this::unitList);
        api("GET", "/api/v0/units/{}/unit-progresses", x -> { JsonObject u = unit(intOf(x.g[0])); JsonArray a = new JsonArray(); a.add(unitProgress(x.user, u)); return a; });
        api("POST", "/api/v0/units/{}/unit-progresses", x -> json(201, activate(x.user, unit(intOf(x.g[0])))));
        api("PATCH", "/api/v0/units/{}/unit-progresses/{}", this::patchUnitProgress);
        api("GET", "/api/v0/curricula", this::curriculaList);
        api("GET", "/api/v0/curricula/{}", x -> curriculumJson(x.user, curriculum(x.user, x.g[0]), true));
        api("GET", "/api/v0/curricula/{}/units", x -> jo("results", goals(x.user, curriculumUnits(curriculum(x.user, x.g[0])))));
        api("POST", "/api/v0/curriculum-progresses", this::enroll);
        api("GET", "/api/v0/users/{}", x -> jo("accept_terms_and_conditions", flag(self(x), "accepted_terms"), "active_units", goals(x.user, activeUnits(x.user))));
        api("PATCH", "/api/v0/users/{}", this::patchUser);
        api("GET", "/api/v0/needs-analysis-progresses/{}", x -> { naCheck(x.user, x.g[0]); return naProgress(x.user); });
        api("PUT", "/api/v0/module-progresses/{}", this::putModule);
        api("GET", "/api/v0/orientation/{}", x -> jo("voxy_features", seed.get("orientation"), "user", self(x).get("id")));
        api("GET", "/api/v0/overview/{}", x -> overview(self(x)));
        api("GET", "/api/v0/group-classes", this::groupClasses);
        api("POST", "/api/v0/group-classes/{}/reserve", x -> reserve(x.user, groupClass(x.g[0])));
        api("POST", "/api/v0/group-classes/{}/cancel", x -> cancelClass(x.user, groupClass(x.g[0])));
        api("POST", "/api/v0/group-classes/{}/join", x -> joinClass(x.user, groupClass(x.g[0])));
        api("GET", "/api/v0/wordbank", this::words);
        api("GET", "/api/v0/wordbank_counts", x -> wordCounts(x.user, x));
        api("GET", "/api/v0/wordbank_translate", this::translate);
        api("PATCH", "/api/v0/wordbank_favorite/{}", this::favorite);
        api("POST", "/api/v0/wordbank_mark_as_known", this::markKnown);
    }

    // ---------------------------------------------------------------- sign-in

    private Object login(Ex x) {
        JsonObject u = null;
        String authToken = x.p("auth_token"), fbToken = x.p("fb_oauth_token");
        if (!authToken.isEmpty()) {
            u = userWith("auth_tokens", authToken);
            if (u == null) throw new ApiError(401, "This sign-in link is not valid.");
        } else if (!fbToken.isEmpty()) {
            u = userWith("facebook_tokens", fbToken);
            if (u == null) throw new ApiError(401, "No account is connected to this Facebook login.");
        } else {
            for (JsonObject c : users.values()) if (str(c, "email").equalsIgnoreCase(x.p("email").trim())) u = c;
            if (u == null || !str(u, "password").equals(x.p("password"))) throw new ApiError(401, "Invalid email or password.");
        }
        String sid = hex(16), token = "tok-" + hex(20);
        int id = num(u, "id", 0);
        sessions.put(sid, id);
        tokens.put(token, id);
        JsonObject reg = jo("fue", flag(u, "fue_done") ? null : fueJson(),
                "needs_analysis", jo("needs_analysis_progress_id", new int[]{num(u, "needs_analysis_progress_id", 0)},
                        "has_needs_analysis_enabled_for_android", flag(u, "needs_analysis_enabled") && !naComplete(u)),
                "token", token, "prefs", prefs(u));
        Resp r = json(200, reg);
        r.headers.put("Set-Cookie", "sessionid=" + sid + "; Path=/; HttpOnly");
        return r;
    }

    private Object logout(Ex x) {
        sessions.remove(x.cookie);
        tokens.remove(x.token);
        Resp r = json(200, jo("detail", "Signed out."));
        r.headers.put("Set-Cookie", "sessionid=; Path=/; Max-Age=0");
        return r;
    }

    private Object passwordless(Ex x) {
        JsonObject u = null;
        for (JsonObject c : users.values()) if (str(c, "email").equalsIgnoreCase(x.p("email").trim())) u = c;
        if (u == null) throw new ApiError(404, "No account uses this email address.");
        String token = "link-" + hex(8);
        arr(u, "auth_tokens").add(token);
        mailbox.computeIfAbsent(str(u, "email"), k -> new ArrayList<>()).add("learnapp://open/login?auth_token=" + token);
        return jo("detail", "A sign-in link was sent to " + str(u, "email") + ".");
    }

    private JsonObject prefs(JsonObject u) {
        JsonArray groups = new JsonArray();
        if (u.has("cobranding") && !u.get("cobranding").isJsonNull()) groups.add(jo("cobranding", u.get("cobranding")));
        return jo("premium_expiration", str(u, "premium_expiration"), "premium_trial_expiration", str(u, "premium_trial_expiration"),
                "trial_expiration", str(u, "trial_expiration"), "tempCredits", 0, "available_tutoring_credits", num(u, "tutoring_credits", 0),
                "proprietary_proficiency", flag(u, "proprietary_proficiency"), "must_take_vpa", flag(u, "must_take_vpa") ? 1 : 0,
                "has_vpa_enabled", flag(u, "has_vpa_enabled"), "user_id", num(u, "id", 0), "email", str(u, "email"),
                "timezone", str(u, "timezone"), "first_name", str(u, "first_name"), "proficiency_level", num(u, "proficiency_level", 1),
                "assessment_level", num(u, "assessment_level", 1), "bluejeans_user", flag(u, "bluejeans_user"), "lang", u.get("lang"),
                "disabled_features", u.get("disabled_features"), "google_id", str(u, "google_id"), "groups", groups);
    }

    private Object postPrefs(Ex x) {
        JsonObject b = x.obj();
        String tz = b.has("timezone") ? str(b, "timezone") : x.f.get("timezone");
        if (tz != null) {
            try { ZoneId.of(tz); } catch (RuntimeException e) { throw new ApiError(400, "Unknown time zone: " + tz); }
            x.user.addProperty("timezone", tz);
        }
        if (b.has("first_name")) x.user.addProperty("first_name", str(b, "first_name"));
        return prefs(x.user);
    }

    private Object googleConnect(Ex x) {
        String body = x.json != null && x.json.isJsonPrimitive() ? x.json.getAsString() : x.body;
        if (!body.contains("g_oauth_token")) throw new ApiError(400, "g_oauth_token is missing.");
        x.user.addProperty("google_id", "google-" + num(x.user, "id", 0));
        return jo("google_id", str(x.user, "google_id"));
    }

    private Object paywall(Ex x) {
        if (x.p("receipt").isEmpty()) throw new ApiError(400, "receipt is required.");
        arr(x.user, "receipts").add(x.p("receipt"));
        throw new ApiError(402, "The receipt could not be verified; no purchase was made.");
    }

    // ---------------------------------------------------------------- first use and needs analysis

    private JsonObject fueJson() {
        JsonObject f = seed.getAsJsonObject("fue");
        JsonArray goals = new JsonArray(), interests = new JsonArray();
        for (JsonObject g : objs(f.getAsJsonArray("goals")))
            goals.add(jo("text", str(g, "text"), "id", str(g, "id"), "image_urls", jo("image_url", jo("png",
                    jo("full_color", "/media/" + str(g, "image"), "two_color", str(g, "image"))))));
        for (JsonObject i : objs(f.getAsJsonArray("interests")))
            interests.add(jo("text", str(i, "text"), "image_url", "/media/i-" + str(i, "key") + ".png", "key", str(i, "key")));
        return jo("questionnaire", jo("version", num(f, "version", 0), "goals", goals, "interests", interests));
    }

    private Object postFue(Ex x) {
        JsonObject b = x.obj(), f = seed.getAsJsonObject("fue");
        Set<String> goalIds = new LinkedHashSet<>(), interestKeys = new LinkedHashSet<>();
        objs(f.getAsJsonArray("goals")).forEach(g -> goalIds.add(str(g, "id")));
        objs(f.getAsJsonArray("interests")).forEach(i -> interestKeys.add(str(i, "key")));
        List<String> goals = strings(b.get("goals")), interests = strings(b.get("interests"));
        for (String g : goals) if (!goalIds.contains(g)) throw new ApiError(400, "Unknown goal: " + g);
        for (String i : interests) if (!interestKeys.contains(i)) throw new ApiError(400, "Unknown interest: " + i);
        if (num(b, "version", num(f, "version", 0)) != num(f, "version", 0)) throw new ApiError(409, "The questionnaire has changed; please start again.");
        String prof = str(b, "proficiency");
        if (prof != null) {
            Matcher m = Pattern.compile("level_([1-7])").matcher(prof);
            if (!m.matches()) throw new ApiError(400, "Unknown proficiency: " + prof);
            x.user.addProperty("proficiency_level", intOf(m.group(1)));
        }
        x.user.add("fue_answers", b);
        int level = num(x.user, "proficiency_level", 1);
        List<JsonObject> picks = new ArrayList<>();
        for (JsonObject unit : catalogUnits(x.user, true))
            for (String g : strings(unit.get("goals"))) if (goals.contains(g) && !picks.contains(unit)) picks.add(unit);
        picks.sort(Comparator.comparingInt(u -> Math.abs(num(u, "level", 1) - level)));
        if (picks.isEmpty()) picks.addAll(catalogUnits(x.user, true));
        setActiveUnits(x.user, picks.subList(0, Math.min(3, picks.size())));
        x.user.addProperty("fue_done", true);
        return jo("active_units", goals(x.user, activeUnits(x.user)));
    }

    private void naCheck(JsonObject u, String id) {
        if (intOf(id) != num(u, "needs_analysis_progress_id", -1)) throw new ApiError(404, "Not found.");
    }

    private List<JsonObject> modules() { return objs(seed.getAsJsonObject("needs_analysis").getAsJsonArray("modules")); }

    private boolean naComplete(JsonObject u) {
        for (JsonObject m : modules()) if (!has(arr(u, "needs_analysis_done"), m.get("id"))) return false;
        return true;
    }

    /** Every module with questions is sent: the answers are all in. */
    private boolean naAnswered(JsonObject u) {
        for (JsonObject m : modules())
            if (!objs(m.getAsJsonArray("questions")).isEmpty() && !has(arr(u, "needs_analysis_done"), m.get("id"))) return false;
        return true;
    }

    private JsonObject naProgress(JsonObject u) {
        JsonArray mps = new JsonArray();
        JsonObject answers = child(u, "needs_analysis_answers");
        for (JsonObject m : modules()) {
            JsonArray qs = new JsonArray();
            for (JsonObject q : objs(m.getAsJsonArray("questions"))) {
                JsonArray opts = new JsonArray(), picked = new JsonArray();
                for (JsonObject o : objs(q.getAsJsonArray("options")))
                    opts.add(jo("text", str(o, "text"), "id", num(o, "id", 0), "icon_class_name", s(o, "icon_class_name")));
                for (String opt : strings(answers.get(str(q, "id")))) picked.add(jo("question_id", num(q, "id", 0), "option_id", intOf(opt)));
                qs.add(jo("is_required", flag(q, "is_required"), "image_url", s(q, "image_url"), "options", opts, "id", num(q, "id", 0),
                        "text", s(q, "text"), "category", s(q, "category"), "widget_type", q.get("widget_type"),
                        "help_text", s(q, "help_text"), "question_progresses", picked));
            }
            JsonObject module = jo("prompt_text", s(m, "prompt_text"), "mobile_image_url", s(m, "mobile_image_url"), "name", s(m, "name"),
                    "description", s(m, "description"), "id", num(m, "id", 0), "slug", s(m, "slug"), "help_text", s(m, "help_text"), "questions", qs);
            mps.add(jo("module", module, "id", num(m, "progress_id", 0), "is_complete", has(arr(u, "needs_analysis_done"), m.get("id"))));
        }
        return jo("module_progresses", mps, "id", num(u, "needs_analysis_progress_id", 0), "is_complete", naComplete(u), "accessed_from", "mobile");
    }

    private Object putModule(Ex x) {
        JsonObject m = null;
        for (JsonObject c : modules()) if (num(c, "progress_id", -1) == intOf(x.g[0])) m = c;
        if (m == null) throw new ApiError(404, "Not found.");
        JsonObject sent = x.obj().has("module") && x.obj().get("module").isJsonObject() ? x.obj().getAsJsonObject("module") : null;
        if (sent == null) throw nonField("module is required.");
        if (num(sent, "id", -1) != num(m, "id", 0)) throw nonField("This module does not belong to this progress.");
        for (JsonObject before : modules()) {
            if (before == m) break;
            if (!has(arr(x.user, "needs_analysis_done"), before.get("id"))) throw nonField("Please complete the previous sections first.");
        }
        Map<Integer, JsonObject> byId = new HashMap<>();
        for (JsonObject q : objs(sent.has("questions") && sent.get("questions").isJsonArray() ? sent.getAsJsonArray("questions") : new JsonArray()))
            byId.put(num(q, "id", -1), q);
        JsonArray errors = new JsonArray();
        JsonObject accepted = new JsonObject();
        for (JsonObject q : objs(m.getAsJsonArray("questions"))) {
            int qid = num(q, "id", 0);
            Set<Integer> valid = new LinkedHashSet<>();
            objs(q.getAsJsonArray("options")).forEach(o -> valid.add(num(o, "id", 0)));
            JsonArray picks = new JsonArray();
            String error = null;
            JsonObject sq = byId.get(qid);
            if (sq != null && sq.get("question_progresses") != null && sq.get("question_progresses").isJsonArray())
                for (JsonObject qp : objs(sq.getAsJsonArray("question_progresses"))) {
                    if (num(qp, "question_id", qid) != qid || !valid.contains(num(qp, "option_id", -1))) error = "Select a valid choice.";
                    else if (!has(picks, new JsonPrimitive(num(qp, "option_id", -1)))) picks.add(num(qp, "option_id", -1));
                }
            String widget = str(q.getAsJsonObject("widget_type"), "name");
            if (error == null && picks.size() > 1 && ("radio_with_icons".equals(widget) || "searchable_dropdown".equals(widget))) error = "Choose only one answer.";
            if (error == null && picks.size() == 0 && flag(q, "is_required")) error = "This question is required.";
            if (error != null) errors.add(jo("message", error, "question_id", qid));
            else accepted.add(String.valueOf(qid), picks);
        }
        if (errors.size() > 0) throw new ApiError(400, jo("errors", errors, "non_field_errors", new JsonArray()));
        accepted.entrySet().forEach(e -> child(x.user, "needs_analysis_answers").add(e.getKey(), e.getValue()));
        if (!has(arr(x.user, "needs_analysis_done"), m.get("id"))) arr(x.user, "needs_analysis_done").add(m.get("id"));
        if (!objs(m.getAsJsonArray("questions")).isEmpty() && naAnswered(x.user)) finishNeedsAnalysis(x.user);
        for (JsonElement mp : naProgress(x.user).getAsJsonArray("module_progresses"))
            if (num(mp.getAsJsonObject(), "id", 0) == num(m, "progress_id", 0)) return mp;
        return new JsonObject();
    }

    private static ApiError nonField(String msg) {
        JsonArray a = new JsonArray();
        a.add(msg);
        return new ApiError(400, jo("errors", new JsonArray(), "non_field_errors", a));
    }

    /** Options the learner picked across all modules: their level sets the proficiency, their units the course. */
    private List<JsonObject> naOptions(JsonObject u) {
        List<JsonObject> out = new ArrayList<>();
        JsonObject answers = child(u, "needs_analysis_answers");
        for (JsonObject m : modules()) for (JsonObject q : objs(m.getAsJsonArray("questions")))
            for (JsonObject o : objs(q.getAsJsonArray("options"))) if (strings(answers.get(str(q, "id"))).contains(str(o, "id"))) out.add(o);
        return out;
    }

    private List<JsonObject> naUnits(JsonObject u) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : naOptions(u)) for (String id : strings(o.get("units"))) {
            JsonObject unit = unit(intOf(id));
            if (!out.contains(unit) && !status(u, unit).startsWith("unavailable")) out.add(unit);
        }
        return out;
    }

    private void finishNeedsAnalysis(JsonObject u) {
        for (JsonObject o : naOptions(u)) if (o.has("level")) { u.addProperty("proficiency_level", num(o, "level", 1)); u.addProperty("assessment_level", num(o, "level", 1)); }
        List<JsonObject> picks = naUnits(u);
        if (!picks.isEmpty()) setActiveUnits(u, picks.subList(0, Math.min(3, picks.size())));
        u.addProperty("fue_done", true);
    }

    private JsonObject overview(JsonObject u) {
        JsonObject ov = seed.getAsJsonObject("needs_analysis").getAsJsonObject("overview"), features = child(u, "features");
        int level = Math.max(1, Math.min(7, num(u, "proficiency_level", 1)));
        JsonObject lv = objs(seed.getAsJsonArray("levels")).get(level - 1);
        List<JsonObject> active = activeUnits(u), recommended = new ArrayList<>();
        for (JsonObject unit : naUnits(u)) if (!active.contains(unit)) recommended.add(unit);
        if (recommended.isEmpty()) for (JsonObject unit : catalogUnits(u, true))
            if (!active.contains(unit) && Math.abs(num(unit, "level", 1) - level) <= 1 && "not_started".equals(status(u, unit))) recommended.add(unit);
        Function<List<JsonObject>, JsonArray> items = list -> {
            JsonArray a = new JsonArray();
            for (JsonObject unit : list.subList(0, Math.min(3, list.size())))
                a.add(jo("unit_name", str(unit, "display_name"), "unit_image_url", "/media/u" + num(unit, "id", 0) + ".png"));
            return a;
        };
        JsonObject pc = ov.getAsJsonObject("private_classes"), gc = ov.getAsJsonObject("group_classes");
        return jo("title", str(ov, "title"),
                "level", jo("image_url", "/media/level-" + level + ".png", "name", str(lv, "name"), "message", str(lv, "message"),
                        "icon_class_name", str(lv, "icon_class_name"), "color", str(lv, "color"), "title", str(ov, "level_title")),
                "auto_assigned_units", jo("units", items.apply(active), "color", str(ov.getAsJsonObject("assigned"), "color"), "title", str(ov.getAsJsonObject("assigned"), "title")),
                "recommended_units", jo("units", items.apply(recommended), "color", str(ov.getAsJsonObject("recommended"), "color"), "title", str(ov.getAsJsonObject("recommended"), "title")),
                "private_classes", jo("hours", num(u, "tutoring_credits", 0) * 15 / 60.0, "has_private_tutoring_enabled", flag(features, "has_private_tutoring_enabled"),
                        "image_url", str(pc, "image_url"), "color", str(pc, "color"), "title", str(pc, "title")),
                "group_classes", jo("has_group_tutoring_enabled", flag(features, "enable_group_sessions_on_mobile"), "image_url", str(gc, "image_url"),
                        "group_sessions_limit", String.valueOf(num(u, "group_sessions_limit", 0)), "color", str(gc, "color"), "title", str(gc, "title")));
    }

    // ---------------------------------------------------------------- units, tracks, lessons

    private JsonObject unit(int id) {
        for (JsonObject u : objs(seed.getAsJsonArray("units"))) if (num(u, "id", 0) == id) return u;
        throw new ApiError(404, "No unit " + id + ".");
    }

    private JsonObject curriculumOf(JsonObject unit) {
        for (JsonObject c : objs(seed.getAsJsonArray("curricula"))) if (has(c.getAsJsonArray("units"), unit.get("id"))) return c;
        return null;
    }

    /** Units the learner's organization can see, optionally without those that belong to a curriculum. */
    private List<JsonObject> catalogUnits(JsonObject u, boolean excludeCurricula) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject unit : objs(seed.getAsJsonArray("units"))) {
            int org = num(unit, "organization", 0);
            if ((org == 0 || org == num(u, "organization_id", -1)) && !(excludeCurricula && curriculumOf(unit) != null)) out.add(unit);
        }
        return out;
    }

    private JsonObject progressOf(JsonObject u, JsonObject unit, boolean create) {
        JsonObject all = child(u, "units");
        String key = String.valueOf(num(unit, "id", 0));
        if (!all.has(key) && create) all.add(key, jo("active", false, "current", 0, "activities", new JsonArray()));
        return all.has(key) ? all.getAsJsonObject(key) : null;
    }

    private List<JsonObject> activeUnits(JsonObject u) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject unit : objs(seed.getAsJsonArray("units"))) {
            JsonObject p = progressOf(u, unit, false);
            if (p != null && flag(p, "active")) out.add(unit);
        }
        return out;
    }

    private void setActiveUnits(JsonObject u, List<JsonObject> picks) {
        for (JsonObject unit : objs(seed.getAsJsonArray("units"))) {
            JsonObject p = progressOf(u, unit, picks.contains(unit));
            if (p != null) p.addProperty("active", picks.contains(unit));
        }
    }

    private String status(JsonObject u, JsonObject unit) {
        JsonObject p = progressOf(u, unit, false);
        if (p != null && flag(p, "complete")) return "complete";
        JsonObject c = curriculumOf(unit);
        if (c != null) {
            if (!flag(c, "available") || !has(arr(u, "curricula"), c.get("id"))) return "unavailable";
            for (JsonElement prior : c.getAsJsonArray("units")) {
                if (prior.getAsInt() == num(unit, "id", 0)) break;
                JsonObject pp = progressOf(u, unit(prior.getAsInt()), false);
                if (pp == null || !flag(pp, "complete")) return "unavailable_by_sequence";
            }
        }
        boolean practised = false;
        if (p != null) for (JsonElement l : arr(p, "activities")) practised |= l.getAsJsonArray().size() > 0;
        if (p != null && (flag(p, "active") || num(p, "current", 0) > 0 || practised)) return "started";
        return "not_started";
    }

    private JsonObject unitProgress(JsonObject u, JsonObject unit) {
        JsonObject p = progressOf(u, unit, false);
        return jo("unit_id", num(unit, "id", 0), "track_id", "trk-" + num(unit, "id", 0), "status", status(u, unit), "active", p != null && flag(p, "active"));
    }

    private JsonObject goal(JsonObject u, JsonObject unit) {
        int id = num(unit, "id", 0);
        JsonArray progresses = new JsonArray();
        progresses.add(unitProgress(u, unit));
        return jo("id", id, "display_name", str(unit, "display_name"), "description", str(unit, "description"), "name", str(unit, "name"),
                "image", "/media/u" + id + ".png", "thumbnail_image", "/media/u" + id + "-thumb.png",
                "image_urls", jo("image_url", jo("png", jo("full_color", "/media/u" + id + ".png", "two_color", "u" + id + ".png"))),
                "private_to_organization_id", num(unit, "organization", 0), "unit_progresses", progresses);
    }

    private JsonArray goals(JsonObject u, List<JsonObject> units) {
        JsonArray a = new JsonArray();
        units.forEach(unit -> a.add(goal(u, unit)));
        return a;
    }

    private Object unitList(Ex x) {
        JsonArray results = goals(x.user, catalogUnits(x.user, "true".equalsIgnoreCase(x.q.getOrDefault("exclude_curricula_units", "false"))));
        return jo("count", results.size(), "next", null, "previous", null, "results", results);
    }

    private JsonObject activate(JsonObject u, JsonObject unit) {
        if (status(u, unit).startsWith("unavailable")) throw new ApiError(400, "This unit is locked.");
        JsonObject p = progressOf(u, unit, true);
        if (flag(p, "active")) return unitProgress(u, unit);
        if (activeUnits(u).size() >= 3) throw new ApiError(400, "You can have at most three active units. Remove one first.");
        if (flag(p, "complete")) resetProgress(p);
        p.addProperty("active", true);
        return unitProgress(u, unit);
    }

    private static void resetProgress(JsonObject p) {
        p.addProperty("complete", false);
        p.addProperty("current", 0);
        p.add("activities", new JsonArray());
        p.add("swaps", new JsonObject());
        p.add("test", new JsonObject());
    }

    private Object patchUnitProgress(Ex x) {
        JsonObject unit = unit(intOf(x.g[0]));
        JsonObject p = progressOf(x.user, unit, false);
        if (p == null || !x.g[1].equals("trk-" + num(unit, "id", 0))) throw new ApiError(404, "No progress " + x.g[1] + " for this unit.");
        String active = x.p("active").isEmpty() && x.json != null ? str(x.obj(), "active") : x.p("active");
        if ("true".equalsIgnoreCase(active)) return activate(x.user, unit);
        p.addProperty("active", false);
        return unitProgress(x.user, unit);
    }

    private int unitOfTrack(String trackId) {
        Matcher m = Pattern.compile("(?:test-)?trk-(\\d+)").matcher(trackId);
        if (!m.matches()) throw new ApiError(404, "No track " + trackId + ".");
        return intOf(m.group(1));
    }

    /** The unit's lessons with the learner's swaps applied. */
    private List<JsonObject> lessonsOf(JsonObject unit, JsonObject p) {
        List<JsonObject> out = new ArrayList<>();
        List<JsonObject> alts = objs(unit.getAsJsonArray("alternates"));
        List<JsonObject> own = objs(unit.getAsJsonArray("lessons"));
        for (int i = 0; i < own.size(); i++) {
            int swap = p == null ? 0 : num(child(p, "swaps"), String.valueOf(i), 0);
            out.add(lessons.get(str(swap == 0 ? own.get(i) : alts.get(swap - 1), "id")));
        }
        return out;
    }

    private static JsonArray activitiesAt(JsonObject p, int lesson) {
        JsonArray all = arr(p, "activities");
        while (all.size() <= lesson) all.add(new JsonArray());
        return all.get(lesson).getAsJsonArray();
    }

    private String difficulty(JsonObject u) {
        int level = num(u, "proficiency_level", 1);
        return level <= 2 ? "easy" : level <= 5 ? "medium" : "hard";
    }

    private JsonObject lessonJson(JsonObject u, JsonObject lesson, JsonArray activities, boolean complete, boolean withResource) {
        int lp = num(lesson, "progress_id", 0);
        JsonArray aps = new JsonArray();
        for (int k = 0; k < lesson.getAsJsonArray("sequence").size(); k++) aps.add(jo("id", lp * 100 + k));
        return jo("complete", complete, "lesson_progress", jo("id", lp, "activity_progresses", aps), "activities", activities,
                "resource", withResource ? lesson.get("resource") : null, "activity_difficulty", difficulty(u), "activity_sequence", lesson.get("sequence"));
    }

    private JsonObject trackJson(JsonObject u, int unitId) {
        JsonObject unit = unit(unitId), p = progressOf(u, unit, false);
        if (p == null) throw new ApiError(404, "This unit has no track yet; activate it first.");
        List<JsonObject> list = lessonsOf(unit, p);
        int cur = num(p, "current", 0);
        JsonArray ls = new JsonArray();
        for (int i = 0; i < list.size(); i++) ls.add(lessonJson(u, list.get(i), activitiesAt(p, i), i < cur, i == cur));
        return jo("_id", "trk-" + unitId, "goal", goal(u, unit), "status", flag(p, "active") ? "active" : "inactive",
                "total_lesson_count", list.size(), "lessons", ls);
    }

    private JsonObject summary(JsonObject u, JsonObject unit) {
        JsonObject p = progressOf(u, unit, true);
        List<JsonObject> list = lessonsOf(unit, p);
        int cur = num(p, "current", 0), shown = Math.min(cur, list.size() - 1);
        boolean testReady = cur >= list.size() && !flag(p, "complete");
        JsonObject lesson = list.get(shown), res = lesson.getAsJsonObject("resource");
        boolean swappable = !testReady && unit.getAsJsonArray("alternates").size() > 0 && activitiesAt(p, cur).size() == 0;
        return jo("id", "trk-" + num(unit, "id", 0), "goal_id", String.valueOf(num(unit, "id", 0)), "goal_name", str(unit, "display_name"),
                "total_lesson_count", list.size(), "achievement_test_ready", testReady,
                "current_resource", jo("id", str(lesson, "id"), "title", str(res, "title"), "photo_url", str(res, "photo_url"),
                        "lesson_offset", shown + 1, "swappable", swappable));
    }

    private Object tracks(Ex x) {
        JsonArray out = new JsonArray();
        boolean summaries = "true".equals(x.q.get("summary"));
        for (JsonObject unit : activeUnits(x.user)) out.add(summaries ? summary(x.user, unit) : trackJson(x.user, num(unit, "id", 0)));
        return summaries ? out : jo("tracks", out);
    }

    private Object swap(Ex x) {
        JsonObject unit = unit(unitOfTrack(x.g[0])), p = progressOf(x.user, unit, false);
        if (p == null || !flag(p, "active")) throw new ApiError(404, "This unit is not active.");
        if (!flag(summary(x.user, unit).getAsJsonObject("current_resource"), "swappable")) throw new ApiError(409, "This lesson cannot be swapped.");
        String key = String.valueOf(num(p, "current", 0));
        child(p, "swaps").addProperty(key, (num(child(p, "swaps"), key, 0) + 1) % (unit.getAsJsonArray("alternates").size() + 1));
        JsonArray out = new JsonArray();
        for (JsonObject active : activeUnits(x.user)) out.add(summary(x.user, active));
        return out;
    }

    private Object activityComplete(Ex x) {
        JsonObject b = x.obj();
        String resId = s(b, "resource_id"), trackId = s(b, "track_id");
        JsonObject lesson = lessons.get(resId);
        if (lesson == null) throw new ApiError(404, "No lesson " + resId + ".");
        JsonArray acts;
        JsonObject p = null, explore = null;
        if (!trackId.isEmpty()) {
            JsonObject unit = unit(unitOfTrack(trackId));
            p = progressOf(x.user, unit, false);
            List<JsonObject> list = lessonsOf(unit, p);
            int cur = p == null ? 0 : num(p, "current", 0);
            if (p == null || cur >= list.size() || !str(list.get(cur), "id").equals(resId))
                throw new ApiError(409, "This lesson is not the current lesson of the unit.");
            acts = activitiesAt(p, cur);
        } else {
            if (!flag(lesson, "explore")) throw new ApiError(400, "track_id is required for a unit lesson.");
            explore = child(child(x.user, "explore"), resId);
            acts = arr(explore, "activities");
        }
        List<String> sequence = strings(lesson.get("sequence"));
        int offset = num(b, "activity_offset", -1);
        if (offset >= 0 && offset < acts.size()) throw new ApiError(409, "Activity " + offset + " of this lesson is already recorded.");
        if (offset != acts.size() || offset >= sequence.size()) throw new ApiError(400, "Expected activity_offset " + acts.size() + ".");
        int correct = num(b, "correct_answers", 0), total = num(b, "total_answers", 0);
        JsonObject wp = b.has("word_performance") && b.get("word_performance").isJsonObject() ? b.getAsJsonObject("word_performance") : new JsonObject();
        acts.add(jo("correct_answers", correct, "total_answers", total, "word_performance", wp));
        arr(x.user, "history").add(jo("date", today().toString(), "type", sequence.get(offset), "correct", correct, "total", total));
        for (Map.Entry<String, JsonElement> e : wp.entrySet()) practiceWord(x.user, e.getKey(), e.getValue().getAsBoolean());
        boolean done = acts.size() == sequence.size();
        if (done && p != null) p.addProperty("current", num(p, "current", 0) + 1);
        if (done && explore != null) { explore.addProperty("completed", num(explore, "completed", 0) + 1); explore.add("activities", new JsonArray()); }
        return jo("activity_offset", offset, "lesson_complete", done, "activities_completed", done ? sequence.size() : acts.size());
    }

    // ---------------------------------------------------------------- unit test

    private JsonObject testJson(JsonObject u, int unitId) {
        JsonObject unit = unit(unitId), p = progressOf(u, unit, false);
        if (p == null || !flag(summary(u, unit), "achievement_test_ready")) throw new ApiError(409, "The unit test is not ready yet.");
        JsonArray questions = new JsonArray();
        int n = 0;
        for (JsonObject lesson : lessonsOf(unit, p)) {
            JsonObject res = lesson.getAsJsonObject("resource");
            for (JsonObject string : objs(res.getAsJsonArray("strings")).subList(0, Math.min(2, res.getAsJsonArray("strings").size()))) {
                JsonArray only = new JsonArray();
                only.add(string);
                JsonArray slug = new JsonArray();
                slug.add(TEST_SLUGS[n++ % TEST_SLUGS.length]);
                questions.add(jo("_id", "q-" + unitId + "-" + str(string, "key"), "type", str(res, "type"), "title", str(res, "title"),
                        "photo_url", str(res, "photo_url"), "photo_urls", res.get("photo_urls"), "audio_url", s(res, "audio_url"),
                        "strings", only, "string", string, "string_key", str(string, "key"),
                        "paragraph", sentenceWith(res, str(string, "text")), "activity_sequence", slug));
            }
        }
        return jo("_id", "test-trk-" + unitId, "track_id", "trk-" + unitId, "goal_id", String.valueOf(unitId),
                "questions", questions, "answers", child(child(p, "test"), "answers"));
    }

    private Object testAnswer(Ex x) {
        int unitId = unitOfTrack(x.g[0]);
        JsonObject unit = unit(unitId), test = testJson(x.user, unitId), p = progressOf(x.user, unit, false);
        Set<String> keys = new LinkedHashSet<>();
        objs(test.getAsJsonArray("questions")).forEach(q -> keys.add(str(q, "string_key")));
        String key = x.p("string_key");
        if (!keys.contains(key)) throw new ApiError(400, "No question " + key + " in this test.");
        JsonObject answers = child(child(p, "test"), "answers");
        answers.addProperty(key, "1".equals(x.p("correct")) || "true".equalsIgnoreCase(x.p("correct")));
        if (!"true".equalsIgnoreCase(x.p("complete"))) return jo("answered", answers.size(), "complete", false);
        int right = 0;
        for (Map.Entry<String, JsonElement> e : answers.entrySet()) if (e.getValue().getAsBoolean()) right++;
        int score = right * 100 / keys.size();
        boolean passed = score >= 80;
        if (passed) { p.addProperty("complete", true); p.addProperty("active", false); }
        else resetProgress(p);
        x.user.add("pending_test", jo("unit", unitId, "passed", passed));
        return jo("answered", answers.size(), "complete", true, "score", score, "passed", passed);
    }

    private Object autoAssign(Ex x) {
        JsonObject pending = x.user.has("pending_test") && x.user.get("pending_test").isJsonObject() ? x.user.getAsJsonObject("pending_test") : null;
        if (pending == null) return jo("next_auto_assigned_unit", null);
        x.user.remove("pending_test");
        JsonObject unit = unit(num(pending, "unit", 0)), next = null;
        if (!flag(pending, "passed")) next = unit;
        else {
            JsonObject c = curriculumOf(unit);
            List<JsonObject> candidates = new ArrayList<>();
            if (c != null) for (JsonElement id : c.getAsJsonArray("units")) candidates.add(unit(id.getAsInt()));
            List<JsonObject> catalog = catalogUnits(x.user, true);
            int at = catalog.indexOf(unit);
            for (int i = 1; i <= catalog.size(); i++) candidates.add(catalog.get((Math.max(at, 0) + i) % catalog.size()));
            for (JsonObject cand : candidates) if (next == null && "not_started".equals(status(x.user, cand))) next = cand;
        }
        if (next == null || (activeUnits(x.user).size() >= 3 && !activeUnits(x.user).contains(next))) return jo("next_auto_assigned_unit", null);
        activate(x.user, next);
        return jo("next_auto_assigned_unit", jo("goal_id", String.valueOf(num(next, "id", 0)), "name", str(next, "display_name"), "track_id", "trk-" + num(next, "id", 0)));
    }

    // ---------------------------------------------------------------- curricula

    private JsonObject curriculum(JsonObject u, String id) {
        for (JsonObject c : objs(seed.getAsJsonArray("curricula")))
            if (str(c, "id").equals(id) && (flag(c, "public") || num(c, "organization", 0) == num(u, "organization_id", -1))) return c;
        throw new ApiError(404, "No course " + id + ".");
    }

    private List<JsonObject> curriculumUnits(JsonObject c) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement id : c.getAsJsonArray("units")) out.add(unit(id.getAsInt()));
        return out;
    }

    private JsonObject curriculumJson(JsonObject u, JsonObject c, boolean withUnits) {
        String st;
        if (!flag(c, "available")) st = "unavailable";
        else if (!has(arr(u, "curricula"), c.get("id"))) st = "not_enrolled";
        else {
            st = "complete";
            for (JsonObject unit : curriculumUnits(c)) if (!"complete".equals(status(u, unit))) st = "enrolled";
        }
        JsonArray progress = new JsonArray();
        progress.add(jo("status", st));
        return jo("id", str(c, "id"), "name", str(c, "name"), "curriculum_progresses", progress,
                "units", withUnits ? goals(u, curriculumUnits(c)) : new JsonArray());
    }

    private Object curriculaList(Ex x) {
        boolean pub = !"false".equalsIgnoreCase(x.q.getOrDefault("public", "true"));
        JsonArray out = new JsonArray();
        for (JsonObject c : objs(seed.getAsJsonArray("curricula")))
            if (pub ? flag(c, "public") : !flag(c, "public") && num(c, "organization", 0) == num(x.user, "organization_id", -1))
                out.add(curriculumJson(x.user, c, false));
        return jo("count", out.size(), "results", out);
    }

    private Object enroll(Ex x) {
        JsonObject c = curriculum(x.user, x.p("curriculum"));
        if (!flag(c, "available")) throw new ApiError(400, "This course is not available.");
        if (!has(arr(x.user, "curricula"), c.get("id"))) arr(x.user, "curricula").add(c.get("id"));
        return json(201, curriculumJson(x.user, c, true));
    }

    private JsonObject self(Ex x) {
        if (intOf(x.g[0]) != num(x.user, "id", 0)) throw new ApiError(404, "Not found.");
        return x.user;
    }

    private Object patchUser(Ex x) {
        JsonObject u = self(x), b = x.obj();
        if (b.has("accept_terms_and_conditions")) u.addProperty("accepted_terms", b.get("accept_terms_and_conditions").getAsBoolean());
        return new Resp(204, "application/json", new byte[0]);
    }

    // ---------------------------------------------------------------- explore

    private JsonObject exploreLesson(JsonObject u, String id) {
        JsonObject lesson = lessons.get(id);
        if (lesson == null || !flag(lesson, "explore")) throw new ApiError(404, "No explore lesson " + id + ".");
        return lessonJson(u, lesson, arr(child(child(u, "explore"), id), "activities"), false, true);
    }

    private Object exploreList(Ex x) {
        String category = x.g[0], query = x.q.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        int page = Math.max(1, intOf(x.g[1])), per = Math.max(1, intOf(x.q.getOrDefault("perpage", "10")));
        JsonObject cats = seed.getAsJsonObject("explore_categories");
        if (!cats.has(category) && !Arrays.asList("all", "popular", "cached").contains(category)) throw new ApiError(404, "No explore category " + category + ".");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject lesson : lessons.values()) {
            if (!flag(lesson, "explore") || "cached".equals(category)) continue;
            JsonObject res = lesson.getAsJsonObject("resource");
            if (cats.has(category) && !strings(cats.get(category)).contains(str(res, "type"))) continue;
            String text = (s(res, "title") + " " + s(res, "intro") + " " + fullText(res)).toLowerCase(Locale.ROOT);
            if (text.contains(query)) found.add(lesson);
        }
        if ("popular".equals(category)) found.sort(Comparator.comparingInt(l -> -num(l, "popularity", 0)));
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * per; i < Math.min(found.size(), page * per); i++) out.add(exploreLesson(x.user, str(found.get(i), "id")));
        return jo("explore", out, "total", found.size());
    }

    // ---------------------------------------------------------------- performance

    private JsonObject scores(JsonObject u) {
        Map<String, int[]> per = new HashMap<>();
        int[] all = new int[2];
        for (JsonObject h : objs(arr(u, "history"))) {
            int[] t = per.computeIfAbsent(skill(str(h, "type")), k -> new int[2]);
            t[0] += num(h, "correct", 0); t[1] += num(h, "total", 0);
            all[0] += num(h, "correct", 0); all[1] += num(h, "total", 0);
        }
        JsonObject out = jo("total", all[1] == 0 ? 0 : all[0] * 100 / all[1]);
        for (String s : SKILLS) { int[] t = per.getOrDefault(s, new int[2]); out.addProperty(s, t[1] == 0 ? 0 : t[0] * 100 / t[1]); }
        return out;
    }

    private String skill(String type) {
        JsonObject skills = seed.getAsJsonObject("skills");
        return skills.has(type) ? str(skills, type) : "vocabulary";
    }

    private JsonObject progress(JsonObject u) {
        JsonObject days = new JsonObject();
        for (int d = 6; d >= 0; d--) {
            String date = today().minusDays(d).toString();
            JsonObject day = new JsonObject();
            for (String s : SKILLS) day.add(s, jo("total_answers", 0, "last_modified", date, "activities_completed", 0, "correct_answers", 0));
            day.add("total", jo("total_answers", 0, "last_modified", date, "activities_completed", 0, "correct_answers", 0));
            for (JsonObject h : objs(arr(u, "history"))) {
                if (!date.equals(str(h, "date"))) continue;
                for (String s : new String[]{skill(str(h, "type")), "total"}) {
                    JsonObject t = day.getAsJsonObject(s);
                    t.addProperty("total_answers", num(t, "total_answers", 0) + num(h, "total", 0));
                    t.addProperty("correct_answers", num(t, "correct_answers", 0) + num(h, "correct", 0));
                    t.addProperty("activities_completed", num(t, "activities_completed", 0) + 1);
                }
            }
            days.add(date, day);
        }
        return jo("_recent_activity_per_day", days);
    }

    private Object assessments(Ex x) {
        JsonArray out = new JsonArray();
        for (JsonObject a : objs(arr(x.user, "assessments")))
            out.add(jo("id", str(a, "id"), "starting_level", num(a, "starting_level", 0), "new_level", num(a, "new_level", 0),
                    "date_completed", str(a, "date_completed"), "scores", a.get("scores")));
        return jo("assessments", out);
    }

    // ---------------------------------------------------------------- tutoring

    private JsonObject tutor(String id) {
        for (JsonObject t : objs(seed.getAsJsonArray("tutors"))) if (str(t, "tutor_id").equals(id)) return t;
        throw new ApiError(404, "No tutor " + id + ".");
    }

    private JsonObject tutorJson(JsonObject t, List<Instant> times) {
        JsonObject out = t.deepCopy();
        out.remove("free");
        JsonArray a = new JsonArray();
        if (times != null) times.forEach(i -> a.add(LOCAL_TS.format(i.atZone(ZoneOffset.UTC))));
        out.add("times", times == null ? JsonNull.INSTANCE : a);
        return out;
    }

    private boolean slotsFree(String tutorId, Instant start, int minutes) {
        for (int m = 0; m < minutes; m += 30) if (!freeSlots.get(tutorId).contains(start.plus(m, ChronoUnit.MINUTES))) return false;
        return true;
    }

    private Object availability(Ex x) {
        ZoneId zone = zone(x.q.getOrDefault("timezone", s(x.user, "timezone")));
        List<Integer> lengths = new ArrayList<>();
        for (String d : csv(x.q.get("duration"))) lengths.add(intOf(d));
        if (lengths.isEmpty()) lengths.add(15);
        Set<String> dates = new LinkedHashSet<>(csv(x.q.get("date")));
        List<String> times = csv(x.q.get("time"));
        JsonArray tutors = new JsonArray();
        for (JsonObject t : objs(seed.getAsJsonArray("tutors"))) {
            List<Instant> ok = new ArrayList<>();
            for (Instant slot : freeSlots.get(str(t, "tutor_id"))) {
                ZonedDateTime local = slot.atZone(zone);
                if (!slot.isAfter(Instant.now()) || (!dates.isEmpty() && !dates.contains(local.toLocalDate().toString()))) continue;
                if (!times.isEmpty() && times.stream().noneMatch(spec -> timeMatches(spec, slot, local.toLocalTime()))) continue;
                if (lengths.stream().anyMatch(len -> slotsFree(str(t, "tutor_id"), slot, len))) ok.add(slot);
            }
            if (!ok.isEmpty()) tutors.add(tutorJson(t, ok));
        }
        return jo("tutors", tutors);
    }

    private static boolean timeMatches(String spec, Instant slot, LocalTime local) {
        if (spec.contains("T")) { Instant at = instant(spec); return at != null && at.equals(slot); }
        String[] range = spec.split("-");
        LocalTime from, to;
        try {
            from = LocalTime.parse(pad(range[0]));
            to = range.length > 1 ? LocalTime.parse(pad(range[1])) : null;
        } catch (RuntimeException e) {
            throw new ApiError(400, "time must hold HH:mm-HH:mm ranges, not " + spec);
        }
        return to == null ? local.getHour() == from.getHour() : !local.isBefore(from) && local.isBefore(to);
    }

    private static String pad(String hhmm) { return hhmm.trim().length() == 4 ? "0" + hhmm.trim() : hhmm.trim(); }

    private boolean canBook(JsonObject u) {
        for (String k : new String[]{"premium_expiration", "premium_trial_expiration", "trial_expiration"}) {
            String d = str(u, k);
            if (d != null && !d.isEmpty() && LocalDate.parse(d.substring(0, 10)).isAfter(today())) return true;
        }
        return false;
    }

    private Object book(Ex x) {
        JsonObject t = tutor(x.p("tutor_id"));
        int minutes = x.p("duration").matches("\\d+") ? intOf(x.p("duration")) : -1;
        if (!Arrays.asList(15, 30, 45, 60).contains(minutes)) throw new ApiError(400, "Sessions last 15, 30, 45 or 60 minutes.");
        Instant at = instant(x.p("datetime"));
        if (at == null) throw new ApiError(400, "datetime is not a date and time: " + x.p("datetime"));
        if (!flag(child(x.user, "features"), "has_private_tutoring_enabled")) throw new ApiError(403, "Private tutoring is not part of your plan.");
        if (!canBook(x.user)) throw new ApiError(403, "A subscription or an active trial is needed to book tutoring.");
        int credits = num(x.user, "tutoring_credits", 0);
        if (credits < minutes / 15) throw new ApiError(400, "Not enough tutoring credits: " + minutes + " minutes need " + minutes / 15 + ".");
        if (!at.isAfter(Instant.now())) throw new ApiError(400, "This time has already passed.");
        if (!slotsFree(str(t, "tutor_id"), at, minutes)) throw new ApiError(409, "This time is no longer available.");
        for (int m = 0; m < minutes; m += 30) freeSlots.get(str(t, "tutor_id")).remove(at.plus(m, ChronoUnit.MINUTES));
        x.user.addProperty("tutoring_credits", credits - minutes / 15);
        JsonObject a = jo("_id", "ap-" + (++counter), "tutor", str(t, "tutor_id"), "at", at.getEpochSecond(), "duration", minutes,
                "status", "confirmed", "focus", x.p("focus"), "topics", x.p("topics"));
        arr(x.user, "appointments").add(a);
        return jo("prefs", prefs(x.user), "appointment", appointmentJson(x.user, a));
    }

    private JsonObject appointment(JsonObject u, String id, boolean past) {
        for (JsonObject a : objs(arr(u, "appointments")))
            if (str(a, "_id").equals(id) && isPast(a) == past) return a;
        throw new ApiError(404, "No " + (past ? "past" : "upcoming") + " session " + id + ".");
    }

    private static boolean isPast(JsonObject a) { return "completed".equals(str(a, "status")); }

    private JsonObject appointmentJson(JsonObject u, JsonObject a) {
        Instant at = Instant.ofEpochSecond(a.get("at").getAsLong());
        return jo("_id", str(a, "_id"), "tutor", tutorJson(tutor(str(a, "tutor")), null), "focus", s(a, "focus"),
                "time", LOCAL_TS.format(at.atZone(zone(s(u, "timezone")))), "status", str(a, "status"), "topics", s(a, "topics"),
                "duration", num(a, "duration", 0), "tutor_feedback", a.get("tutor_feedback"), "user_feedback", a.get("user_feedback"));
    }

    private JsonObject appointments(JsonObject u, boolean feedback) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : objs(arr(u, "appointments")))
            if (feedback ? isPast(a) && a.has("tutor_feedback") : !isPast(a)) list.add(a);
        list.sort(Comparator.comparingLong(a -> a.get("at").getAsLong()));
        JsonArray out = new JsonArray();
        list.forEach(a -> out.add(appointmentJson(u, a)));
        return jo("appointments", out);
    }

    private Object cancelAppointment(Ex x) {
        JsonObject a = appointment(x.user, x.p("_id"), false);
        Instant at = Instant.ofEpochSecond(a.get("at").getAsLong());
        boolean refund = Duration.between(Instant.now(), at).toHours() >= 24;
        if (refund) x.user.addProperty("tutoring_credits", num(x.user, "tutoring_credits", 0) + num(a, "duration", 0) / 15);
        if (at.isAfter(Instant.now()))
            for (int m = 0; m < num(a, "duration", 0); m += 30) freeSlots.get(str(a, "tutor")).add(at.plus(m, ChronoUnit.MINUTES));
        JsonArray kept = new JsonArray();
        for (JsonObject other : objs(arr(x.user, "appointments"))) if (other != a) kept.add(other);
        x.user.add("appointments", kept);
        arr(x.user, "canceled_appointments").add(jo("_id", str(a, "_id"), "reason", x.p("reason"), "credits_refunded", refund));
        return jo("prefs", prefs(x.user), "credits_refunded", refund);
    }

    private Object updateAppointment(Ex x) {
        JsonObject a = appointment(x.user, x.g[0], false);
        if (x.has("focus")) a.addProperty("focus", x.p("focus"));
        if (x.has("topics")) a.addProperty("topics", x.p("topics"));
        return appointmentJson(x.user, a);
    }

    private Object submitFeedback(Ex x) {
        JsonObject a = appointment(x.user, x.p("_id"), true);
        if (x.p("helpful").isEmpty()) throw new ApiError(400, "helpful is required.");
        a.add("user_feedback", jo("helpful", x.p("helpful"), "comments", x.p("comments")));
        return appointmentJson(x.user, a);
    }

    // ---------------------------------------------------------------- group classes

    private JsonObject groupClass(String id) {
        for (JsonObject c : objs(seed.getAsJsonArray("group_classes"))) if (String.valueOf(num(c, "id", 0)).equals(id)) return c;
        throw new ApiError(404, "No group class " + id + ".");
    }

    private JsonObject groupClassJson(JsonObject u, JsonObject c) {
        ZoneId zone = zone(s(u, "timezone"));
        ZonedDateTime start = Instant.ofEpochSecond(c.get("at").getAsLong()).atZone(zone), end = start.plusMinutes(num(c, "duration", 45));
        ZonedDateTime open = start.minusMinutes(15);
        boolean reserved = has(c.getAsJsonArray("reserved_by"), u.get("id"));
        Instant now = Instant.now();
        DateTimeFormatter hm = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
        return jo("id", num(c, "id", 0), "title", str(c, "title"), "tutor", jo("name", s(c, "tutor")),
                "available_reservations", Math.max(0, num(c, "capacity", 0) - num(c, "taken", 0) - c.getAsJsonArray("reserved_by").size()),
                "can_join", reserved && !now.isBefore(open.toInstant()) && now.isBefore(end.toInstant()), "reserved", reserved,
                "date", DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US).format(start), "time", hm.format(start) + " - " + hm.format(end),
                "start_of_joining_window", OFFSET_TS.format(open.withZoneSameInstant(ZoneOffset.UTC)), "end_of_joining_window", OFFSET_TS.format(end.withZoneSameInstant(ZoneOffset.UTC)),
                "supplement", c.get("supplement"), "levels", c.get("levels"));
    }

    private Object groupClasses(Ex x) {
        if (!flag(child(x.user, "features"), "enable_group_sessions_on_mobile")) throw new ApiError(403, "Group classes are not part of your plan.");
        ZoneId zone = zone(s(x.user, "timezone"));
        String status = x.q.getOrDefault("status", "available");
        List<String> days = csv(lower(x.q.get("days")));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject c : objs(seed.getAsJsonArray("group_classes"))) {
            ZonedDateTime start = Instant.ofEpochSecond(c.get("at").getAsLong()).atZone(zone);
            if (!start.plusMinutes(num(c, "duration", 45)).toInstant().isAfter(Instant.now())) continue;
            if ("reserved".equals(status) && !has(c.getAsJsonArray("reserved_by"), x.user.get("id"))) continue;
            String dow = start.getDayOfWeek().toString().substring(0, 3).toLowerCase(Locale.ROOT);
            if (!days.isEmpty() && !days.contains(dow) && !days.contains(String.valueOf(start.getDayOfWeek().getValue()))) continue;
            String hhmm = start.toLocalTime().toString();
            if (x.q.containsKey("start_time") && hhmm.compareTo(pad(x.q.get("start_time"))) < 0) continue;
            if (x.q.containsKey("end_time") && hhmm.compareTo(pad(x.q.get("end_time"))) >= 0) continue;
            found.add(c);
        }
        found.sort(Comparator.comparingLong(c -> c.get("at").getAsLong()));
        int offset = intOf(x.q.getOrDefault("offset", "0")), limit = intOf(x.q.getOrDefault("limit", "20"));
        JsonArray out = new JsonArray();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) out.add(groupClassJson(x.user, found.get(i)));
        return jo("count", found.size(), "next", null, "previous", null, "results", out);
    }

    private Object reserve(JsonObject u, JsonObject c) {
        JsonArray by = c.getAsJsonArray("reserved_by");
        if (has(by, u.get("id"))) throw new ApiError(400, "You have already reserved this class.");
        if (!flag(u, "accepted_terms")) throw new ApiError(403, "Please accept the terms and conditions first.");
        if (!Instant.ofEpochSecond(c.get("at").getAsLong()).isAfter(Instant.now())) throw new ApiError(400, "This class has already started.");
        if (num(groupClassJson(u, c), "available_reservations", 0) == 0) throw new ApiError(400, "This class is full.");
        int mine = 0;
        for (JsonObject other : objs(seed.getAsJsonArray("group_classes"))) if (has(other.getAsJsonArray("reserved_by"), u.get("id"))) mine++;
        if (mine >= num(u, "group_sessions_limit", 0)) throw new ApiError(400, "You have reached your limit of group sessions.");
        by.add(u.get("id"));
        return groupClassJson(u, c);
    }

    private Object cancelClass(JsonObject u, JsonObject c) {
        JsonArray by = c.getAsJsonArray("reserved_by");
        if (!has(by, u.get("id"))) throw new ApiError(400, "You have not reserved this class.");
        for (int i = by.size() - 1; i >= 0; i--) if (by.get(i).getAsString().equals(u.get("id").getAsString())) by.remove(i);
        return groupClassJson(u, c);
    }

    private Object joinClass(JsonObject u, JsonObject c) {
        JsonObject view = groupClassJson(u, c);
        if (!flag(view, "reserved")) throw new ApiError(403, "Reserve this class first.");
        if (!flag(view, "can_join")) throw new ApiError(400, "This class opens at " + str(view, "start_of_joining_window") + ".");
        return jo("bluejeans_url", "/meet/gc-" + num(c, "id", 0));
    }

    // ---------------------------------------------------------------- word bank

    private void practiceWord(JsonObject u, String key, boolean right) {
        if (!stringsByKey.containsKey(key)) return;
        JsonObject w = word(u, key, true);
        int s = Math.max(0, STRENGTHS.indexOf(str(w, "strength")));
        w.addProperty("strength", STRENGTHS.get(right ? Math.min(3, s + 1) : Math.max(0, s - 1)));
        w.addProperty("views", num(w, "views", 0) + 1);
    }

    private JsonObject word(JsonObject u, String key, boolean create) {
        for (JsonObject w : objs(arr(u, "words"))) if (str(w, "key").equals(key)) return w;
        if (!create || !stringsByKey.containsKey(key)) throw new ApiError(404, "No word " + key + " in your word bank.");
        JsonObject w = jo("key", key, "strength", "weak", "favorite", false, "views", 0);
        arr(u, "words").add(w);
        return w;
    }

    private static String category(String pos) {
        if (pos == null) return "other";
        if (pos.startsWith("NN")) return "noun";
        if (pos.startsWith("VB")) return "verb";
        if (pos.startsWith("JJ")) return "adjective";
        return pos.startsWith("RB") ? "adverb" : "other";
    }

    private JsonObject wordJson(JsonObject w) {
        JsonObject string = stringsByKey.get(str(w, "key"));
        JsonArray exposures = new JsonArray();
        Set<String> seen = new LinkedHashSet<>();
        for (String lessonId : lessonsByKey.getOrDefault(str(w, "key"), Collections.emptyList())) {
            JsonObject res = lessons.get(lessonId).getAsJsonObject("resource");
            String sentence = sentenceWith(res, str(string, "text"));
            int at = sentence.toLowerCase(Locale.ROOT).indexOf(str(string, "text").toLowerCase(Locale.ROOT));
            if (at < 0 || exposures.size() >= 3 || !seen.add(sentence)) continue;
            int end = at + str(string, "text").length();
            exposures.add(jo("resource_id", lessonId, "image_url", str(res, "photo_url"), "first_half", sentence.substring(0, at),
                    "word_to_highlight", sentence.substring(at, end), "second_half", sentence.substring(end)));
        }
        JsonObject first = exposures.size() > 0 ? exposures.get(0).getAsJsonObject() : null;
        return jo("word", str(string, "text"), "definition", str(string, "definition"), "strength", str(w, "strength"),
                "category", category(str(string, "pos")), "exposures", exposures,
                "example", first == null ? "" : str(first, "first_half") + str(first, "word_to_highlight") + str(first, "second_half"),
                "audio_url", str(string, "audio_url"), "string_key", str(w, "key"), "views", num(w, "views", 0), "favorite", flag(w, "favorite"));
    }

    private List<JsonObject> filteredWords(JsonObject u, Ex x) {
        List<String> strengths = csv(lower(x.q.get("strength"))), categories = csv(lower(x.q.get("category")));
        boolean starred = "true".equalsIgnoreCase(x.q.get("starred"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject w : objs(arr(u, "words"))) {
            JsonObject view = wordJson(w);
            if ((strengths.isEmpty() || strengths.contains(str(view, "strength"))) && (!starred || flag(view, "favorite"))
                    && (categories.isEmpty() || categories.contains(str(view, "category")))) out.add(view);
        }
        return out;
    }

    private Object words(Ex x) {
        List<JsonObject> found = filteredWords(x.user, x);
        String sort = x.q.getOrDefault("sort", "strength");
        Comparator<JsonObject> byWord = Comparator.comparing(w -> str(w, "word").toLowerCase(Locale.ROOT));
        if ("strength".equals(sort)) found.sort(Comparator.<JsonObject>comparingInt(w -> STRENGTHS.indexOf(str(w, "strength"))).thenComparing(byWord));
        else if ("views".equals(sort)) found.sort(Comparator.comparingInt(w -> -num(w, "views", 0)));
        else if ("word".equals(sort) || "alphabetical".equals(sort)) found.sort(byWord);
        int offset = intOf(x.q.getOrDefault("offset", "0")), limit = intOf(x.q.getOrDefault("limit", "20"));
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) page.add(found.get(i));
        return jo("words", page, "total_words", arr(x.user, "words").size(), "total_words_in_filter", found.size());
    }

    private JsonObject wordCounts(JsonObject u, Ex x) {
        List<JsonObject> found = filteredWords(u, x);
        Map<String, Integer> n = new HashMap<>();
        for (JsonObject w : found) {
            n.merge(str(w, "strength"), 1, Integer::sum);
            n.merge("other".equals(str(w, "category")) ? "phrase" : str(w, "category"), 1, Integer::sum);
            if (flag(w, "favorite")) n.merge("starred", 1, Integer::sum);
        }
        JsonObject out = jo("total_words", arr(u, "words").size(), "total_words_in_filter", found.size());
        for (String k : new String[]{"good", "excellent", "weak", "strong", "phrase", "noun", "verb", "adjective", "adverb", "starred"})
            out.addProperty(k, n.getOrDefault(k, 0));
        return out;
    }

    private Object favorite(Ex x) {
        JsonObject w = word(x.user, x.g[0], false);
        String fav = x.q.getOrDefault("favorite", "");
        if (!fav.equalsIgnoreCase("true") && !fav.equalsIgnoreCase("false")) throw new ApiError(400, "favorite must be true or false.");
        w.addProperty("favorite", Boolean.parseBoolean(fav.toLowerCase(Locale.ROOT)));
        return wordJson(w);
    }

    private Object markKnown(Ex x) {
        JsonObject b = x.obj();
        if (!b.has("word_performance") || !b.get("word_performance").isJsonObject()) throw new ApiError(400, "word_performance is required.");
        JsonArray changed = new JsonArray();
        for (Map.Entry<String, JsonElement> e : b.getAsJsonObject("word_performance").entrySet()) {
            word(x.user, e.getKey(), false);
            practiceWord(x.user, e.getKey(), e.getValue().getAsInt() > 0);
            changed.add(wordJson(word(x.user, e.getKey(), false)));
        }
        arr(x.user, "history").add(jo("date", today().toString(), "type", s(b, "activity_type").isEmpty() ? "flashcard" : s(b, "activity_type"),
                "correct", count(b.getAsJsonObject("word_performance"), true), "total", b.getAsJsonObject("word_performance").size()));
        return jo("words", changed);
    }

    private static int count(JsonObject wp, boolean known) {
        int n = 0;
        for (Map.Entry<String, JsonElement> e : wp.entrySet()) if ((e.getValue().getAsInt() > 0) == known) n++;
        return n;
    }

    private Object translate(Ex x) {
        String text = x.q.getOrDefault("q", ""), source = x.q.getOrDefault("source", "en"), target = x.q.getOrDefault("target", "");
        JsonObject dicts = seed.getAsJsonObject("dictionary");
        Map<String, String> dict = new HashMap<>();
        if ("en".equals(source) && dicts.has(target))
            for (Map.Entry<String, JsonElement> e : dicts.getAsJsonObject(target).entrySet()) dict.put(e.getKey(), e.getValue().getAsString());
        else if ("en".equals(target) && dicts.has(source))
            for (Map.Entry<String, JsonElement> e : dicts.getAsJsonObject(source).entrySet()) dict.putIfAbsent(e.getValue().getAsString().toLowerCase(Locale.ROOT), e.getKey());
        else if (!source.equals(target)) throw new ApiError(400, "Cannot translate from " + source + " to " + target + ".");
        StringBuilder out = new StringBuilder();
        Matcher m = Pattern.compile("[\\p{L}']+|[^\\p{L}']+").matcher(text);
        while (m.find()) {
            String token = m.group(), hit = dict.get(token.toLowerCase(Locale.ROOT));
            if (hit == null) out.append(token);
            else out.append(Character.isUpperCase(token.charAt(0)) ? Character.toUpperCase(hit.charAt(0)) + hit.substring(1) : hit);
        }
        JsonArray translations = new JsonArray();
        translations.add(jo("translatedText", out.toString()));
        return jo("data", jo("translations", translations));
    }

    // ---------------------------------------------------------------- media

    private Object media(String name) {
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        switch (ext) {
            case "mp3": {
                byte[] frame = new byte[417 * 4];   // four silent MPEG-1 layer III frames, 128 kbit/s, 44.1 kHz
                for (int i = 0; i < 4; i++) { frame[i * 417] = (byte) 0xFF; frame[i * 417 + 1] = (byte) 0xFB; frame[i * 417 + 2] = (byte) 0x90; frame[i * 417 + 3] = 0x64; }
                return new Resp(200, "audio/mpeg", frame);
            }
            case "mp4": {
                byte[] ftyp = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
                return new Resp(200, "video/mp4", ftyp);
            }
            default:
                return new Resp(200, "image/png", PNG);
        }
    }

    // ---------------------------------------------------------------- seed and state

    /** Throws away all changes and sessions and loads the seed again (times are recomputed from now). */
    public synchronized void reset() {
        seed = JsonParser.parseString(seedText).getAsJsonObject();
        today = LocalDate.now(ZoneOffset.UTC);
        users.clear(); lessons.clear(); stringsByKey.clear(); lessonsByKey.clear(); freeSlots.clear();
        sessions.clear(); tokens.clear(); mailbox.clear(); requests.clear(); messaging.reset();
        JsonObject resources = seed.getAsJsonObject("resources");
        for (Map.Entry<String, JsonElement> e : resources.entrySet()) {
            JsonObject r = e.getValue().getAsJsonObject();
            if (!r.has("photo_urls")) r.add("photo_urls", jo("imgres_preview", str(r, "photo_url"), "todo_thumbnail", str(r, "photo_url")));
            for (JsonObject s : objs(arr(r, "strings"))) {
                String key = str(s, "key");
                if (!s.has("_id")) s.addProperty("_id", "s-" + key);
                if (!s.has("text")) s.addProperty("text", key);
                if (!s.has("audio_url")) s.addProperty("audio_url", "/media/w-" + key + ".mp3");
                JsonObject d = child(s, "distractors");
                for (String kind : new String[]{"synonym", "antonym", "orthographic", "syntactic"}) {
                    JsonArray items = new JsonArray();
                    for (String word : strings(d.get(kind))) items.add(jo("text", word, "audio_url", "/media/w-" + word.replace(' ', '-') + ".mp3"));
                    d.add(kind, items);
                }
                stringsByKey.putIfAbsent(key, s);
            }
        }
        int progressId = 5000;
        for (JsonObject unit : objs(seed.getAsJsonArray("units"))) {
            for (String kind : new String[]{"lessons", "alternates"})
                for (JsonObject l : objs(arr(unit, kind))) lessons.put(str(l, "id"), lesson(resources, l, ++progressId, "unit", unit.get("id")));
        }
        for (JsonObject l : objs(seed.getAsJsonArray("explore"))) lessons.put(str(l, "id"), lesson(resources, l, ++progressId, "explore", new JsonPrimitive(true)));
        for (JsonObject l : lessons.values())
            for (JsonObject s : objs(l.getAsJsonObject("resource").getAsJsonArray("strings")))
                lessonsByKey.computeIfAbsent(str(s, "key"), k -> new ArrayList<>()).add(str(l, "id"));
        for (JsonObject t : objs(seed.getAsJsonArray("tutors"))) {
            TreeSet<Instant> slots = new TreeSet<>();
            for (JsonObject w : objs(t.getAsJsonArray("free")))
                for (JsonElement day : w.getAsJsonArray("days"))
                    for (LocalTime at = LocalTime.parse(str(w, "from")); at.isBefore(LocalTime.parse(str(w, "to"))); at = at.plusMinutes(30))
                        slots.add(today.plusDays(day.getAsInt()).atTime(at).toInstant(ZoneOffset.UTC));
            freeSlots.put(str(t, "tutor_id"), slots);
        }
        for (JsonObject c : objs(seed.getAsJsonArray("group_classes"))) c.addProperty("at", when(str(c, "start")).getEpochSecond());
        JsonObject config = seed.getAsJsonObject("activity_config");
        for (Map.Entry<String, JsonElement> e : config.entrySet())
            for (String level : new String[]{"defaults", "easy", "medium", "hard", "diagnostic"})
                child(child(e.getValue().getAsJsonObject(), "difficultyLevels"), level);
        for (JsonObject u : objs(seed.getAsJsonArray("users"))) {
            for (JsonObject a : objs(arr(u, "appointments"))) a.addProperty("at", when(str(a, "when")).getEpochSecond());
            for (JsonObject a : objs(arr(u, "assessments")))
                a.addProperty("date_completed", LOCAL_TS.format(today.plusDays(num(a, "day", 0)).atTime(12, 0)));
            for (JsonObject h : objs(arr(u, "history"))) h.addProperty("date", today.plusDays(num(h, "day", 0)).toString());
            users.put(num(u, "id", 0), u);
        }
    }

    private JsonObject lesson(JsonObject resources, JsonObject spec, int progressId, String ownerKey, JsonElement owner) {
        if (!resources.has(str(spec, "base"))) throw new IllegalStateException("seed: lesson " + str(spec, "id") + " names no resource");
        JsonObject res = resources.getAsJsonObject(str(spec, "base")).deepCopy();
        res.addProperty("_id", str(spec, "id"));
        if (spec.has("title")) res.addProperty("title", str(spec, "title"));
        JsonObject l = jo("id", str(spec, "id"), "resource", res, "sequence", spec.get("sequence"), "progress_id", progressId,
                "popularity", num(spec, "popularity", 0));
        l.add(ownerKey, owner);
        return l;
    }

    private LocalDate today() { return today; }

    /** "+N HH:mm" = N days from the seed day at HH:mm UTC; "+Nm" = N minutes from now. */
    private Instant when(String spec) {
        Matcher m = Pattern.compile("([+-]?\\d+)m").matcher(spec.trim());
        if (m.matches()) return Instant.now().truncatedTo(ChronoUnit.MINUTES).plus(intOf(m.group(1)), ChronoUnit.MINUTES);
        m = Pattern.compile("([+-]?\\d+) (\\d{1,2}:\\d{2})").matcher(spec.trim());
        if (!m.matches()) throw new IllegalStateException("seed: bad relative time " + spec);
        return today.plusDays(intOf(m.group(1))).atTime(LocalTime.parse(pad(m.group(2)))).toInstant(ZoneOffset.UTC);
    }

    private JsonObject userWith(String listKey, String value) {
        for (JsonObject u : users.values()) if (strings(u.get(listKey)).contains(value)) return u;
        return null;
    }

    /** A resource's running text: its body, or the lines of its transcript. */
    private static String fullText(JsonObject res) {
        if (!s(res, "body").isEmpty()) return s(res, "body");
        StringBuilder b = new StringBuilder();
        if (res.has("transcript") && res.get("transcript").isJsonArray())
            for (JsonElement line : res.getAsJsonArray("transcript"))
                b.append(line.isJsonArray() ? line.getAsJsonArray().get(1).getAsString() : str(line.getAsJsonObject(), "text")).append(' ');
        return b.toString().trim();
    }

    private static String sentenceWith(JsonObject res, String word) {
        for (String sentence : fullText(res).split("(?<=[.!?])\\s+"))
            if (sentence.toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT))) return sentence;
        return word;
    }

    // ---------------------------------------------------------------- test-facing methods (not HTTP endpoints)

    public synchronized String seedEmail() { return str(users.values().iterator().next(), "email"); }

    public synchronized String seedPassword() { return str(users.values().iterator().next(), "password"); }

    /** The absolute URLs of every audio and video file the state names (what MediaPlayer is given). */
    public synchronized List<String> mediaUrls() {
        Set<String> out = new TreeSet<>();
        Matcher m = Pattern.compile("\"(/media/[^\"]+\\.mp[34])\"").matcher(seed.toString());
        while (m.find()) out.add(base + m.group(1).substring(1));
        return new ArrayList<>(out);
    }

    /** Makes the unit the user's first active one, at the given lesson with its first [done] activities recorded. */
    public synchronized void setUnitProgress(String email, int unitId, int lesson, int done) {
        JsonObject u = user(email), p = progressOf(u, unit(unitId), true);
        for (JsonObject other : activeUnits(u)) progressOf(u, other, false).addProperty("active", false);
        resetProgress(p);
        p.addProperty("active", true);
        p.addProperty("current", lesson);
        JsonArray acts = activitiesAt(p, lesson);
        for (int i = 0; i < done; i++) acts.add(jo("correct_answers", 1, "total_answers", 1, "word_performance", new JsonObject()));
    }

    /** Gives the user a trial ending the given number of days from today (negative: already ended). */
    public synchronized void giveTrial(String email, int days) { user(email).addProperty("trial_expiration", today.plusDays(days).toString()); }

    /** Gives the user premium until the given number of days from today. */
    public synchronized void givePremium(String email, int days) { user(email).addProperty("premium_expiration", today.plusDays(days).toString()); }

    /** Gives the user a trial of premium ending the given number of days from today (negative: already ended). */
    public synchronized void givePremiumTrial(String email, int days) { user(email).addProperty("premium_trial_expiration", today.plusDays(days).toString()); }

    public synchronized void setTutoringCredits(String email, int credits) { user(email).addProperty("tutoring_credits", credits); }

    /** Moves the user's session to the given number of minutes from now ("+90m" style, as in the seed). */
    public synchronized void moveAppointment(String email, String id, int minutes) {
        for (JsonObject a : objs(arr(user(email), "appointments"))) if (str(a, "_id").equals(id)) a.addProperty("at", when(minutes + "m").getEpochSecond());
    }

    /** Drops all the user's sessions, upcoming and past. */
    public synchronized void clearAppointments(String email) { user(email).add("appointments", new JsonArray()); }

    /** Whether the user meets through BlueJeans (else booking first asks for a Google account). */
    public synchronized void setBluejeansUser(String email, boolean value) { user(email).addProperty("bluejeans_user", value); }

    /** With done false, sign-in answers with the first-use questionnaire. */
    public synchronized void setFirstUseDone(String email, boolean done) { user(email).addProperty("fue_done", done); }

    /** With enabled true (and modules left), sign-in routes the user to the needs analysis. */
    public synchronized void setNeedsAnalysisEnabled(String email, boolean enabled) { user(email).addProperty("needs_analysis_enabled", enabled); }

    public synchronized void setVpaOnly(String email, boolean value) { user(email).addProperty("vpa_only", value); }

    public synchronized void setMustTakeVpa(String email, boolean value) { user(email).addProperty("must_take_vpa", value); }

    /** Turns one of the feature flags (e.g. "enable_group_sessions_on_mobile") on or off. */
    public synchronized void setFeature(String email, String flag, boolean on) { child(user(email), "features").addProperty(flag, on); }

    /** Disables (or enables again) a feature by name in the user's prefs, e.g. "compare_page". */
    public synchronized void setFeatureDisabled(String email, String name, boolean disabled) {
        JsonArray list = arr(user(email), "disabled_features");
        for (int i = list.size() - 1; i >= 0; i--) if (list.get(i).getAsString().equals(name)) list.remove(i);
        if (disabled) list.add(name);
    }

    /** Adds a name to the user's disabled features (e.g. "compare_page"), sent with the preferences. */
    public synchronized void disableFeature(String email, String feature) { arr(user(email), "disabled_features").add(feature); }

    /** The sign-in links (the app's scheme, /login and auth_token) mailed to this address by the passwordless request, oldest first. */
    public synchronized List<String> signInLinksSentTo(String email) { return new ArrayList<>(mailbox.getOrDefault(email, Collections.emptyList())); }

    /** A copy of the user's whole state (progress, words, appointments, answers...), for assertions. */
    public synchronized JsonObject userState(String email) { return user(email).deepCopy(); }

    /** Every request received so far, oldest first. */
    public List<Recorded> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    public void clearRequests() { requests.clear(); }

    /** The messaging SDK's server (its campaigns and the events it received). */
    public MessagingStub messaging() { return messaging; }

    private JsonObject user(String email) {
        for (JsonObject u : users.values()) if (str(u, "email").equalsIgnoreCase(email)) return u;
        throw new IllegalArgumentException("no seeded user " + email);
    }

    /** Runs the stub alone: java com.fennotra.backend.BackendStub [port]. */
    public static void main(String[] args) throws InterruptedException {
        BackendStub stub = new BackendStub();
        System.out.println("backend stub at " + stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 0) + " ; user " + stub.seedEmail() + " / " + stub.seedPassword());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- plumbing

    private interface Handler { Object apply(Ex x); }

    private static final class Route {
        final String method; final Pattern pattern; final boolean auth; final Handler handler;
        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method; this.auth = auth; this.handler = handler;
            this.pattern = Pattern.compile(path.replace("{}", "([^/]+)"));
        }
    }

    private void open(String method, String path, Handler h) { routes.add(new Route(method, path, false, h)); }

    private void api(String method, String path, Handler h) { routes.add(new Route(method, path, true, h)); }

    /** One exchange: path groups, query, form fields or JSON body, and the signed-in user. */
    private static final class Ex {
        String method, path, body = "", cookie = "", token = "";
        String[] g = new String[0];
        final Map<String, String> q = new HashMap<>(), f = new HashMap<>();
        JsonElement json;
        JsonObject user;
        String p(String k) { return f.getOrDefault(k, q.getOrDefault(k, json != null && json.isJsonObject() ? s(json.getAsJsonObject(), k) : "")); }
        boolean has(String k) { return f.containsKey(k) || q.containsKey(k); }
        JsonObject obj() {
            if (json != null && json.isJsonObject()) return json.getAsJsonObject();
            if (json == null && body.trim().isEmpty()) return new JsonObject();
            throw new ApiError(400, "A JSON object body is expected.");
        }
    }

    private static final class Resp {
        final int status; final String type; final byte[] body;
        final Map<String, String> headers = new HashMap<>();
        Resp(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private static final class ApiError extends RuntimeException {
        final int status; final JsonElement body;
        ApiError(int status, String message) { this(status, jo("code", status, "message", message)); }
        ApiError(int status, JsonElement body) { super(body.toString(), null, false, false); this.status = status; this.body = body; }
    }

    private Resp json(int status, JsonElement body) {
        return new Resp(status, "application/json; charset=utf-8", GSON.toJson(absolute(body)).getBytes(StandardCharsets.UTF_8));
    }

    /** Deep copy with the stub's own media paths turned into absolute URLs. */
    private JsonElement absolute(JsonElement e) {
        if (e == null) return JsonNull.INSTANCE;
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            e.getAsJsonObject().entrySet().forEach(en -> o.add(en.getKey(), absolute(en.getValue())));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            e.getAsJsonArray().forEach(v -> a.add(absolute(v)));
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String v = e.getAsString();
            if (v.startsWith("/media/") || v.startsWith("/meet/")) return new JsonPrimitive(base + v.substring(1));
        }
        return e;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static String cookieSession(String header) {
        if (header == null) return "";
        for (String part : header.split(";")) if (part.trim().startsWith("sessionid=")) return part.trim().substring(10);
        return "";
    }

    private static Instant instant(String s) {
        try { return OffsetDateTime.parse(s).toInstant(); } catch (RuntimeException ignored) { }
        try { return OffsetDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")).toInstant(); } catch (RuntimeException ignored) { }
        try { return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC); } catch (RuntimeException ignored) { }
        return null;
    }

    private static ZoneId zone(String id) {
        try { return ZoneId.of(id); } catch (RuntimeException e) { return ZoneOffset.UTC; }
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static JsonObject jo(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            o.add((String) kv[i], kv[i + 1] == null ? JsonNull.INSTANCE : kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String s(JsonObject o, String k) { String v = str(o, k); return v == null ? "" : v; }

    private static int num(JsonObject o, String k, int def) {
        JsonElement e = o == null ? null : o.get(k);
        try { return e == null || e.isJsonNull() ? def : e.getAsInt(); } catch (RuntimeException ex) { return def; }
    }

    private static boolean flag(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "true".equalsIgnoreCase(e.getAsString()));
    }

    private static JsonArray arr(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonArray()) o.add(k, new JsonArray());
        return o.getAsJsonArray(k);
    }

    private static JsonObject child(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonObject()) o.add(k, new JsonObject());
        return o.getAsJsonObject(k);
    }

    private static List<JsonObject> objs(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        if (a != null) a.forEach(e -> out.add(e.getAsJsonObject()));
        return out;
    }

    private static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) e.getAsJsonArray().forEach(v -> out.add(v.getAsString()));
        return out;
    }

    private static boolean has(JsonArray a, JsonElement v) {
        if (a == null || v == null) return false;
        for (JsonElement e : a) if (e.getAsString().equals(v.getAsString())) return true;
        return false;
    }

    private static List<String> csv(String s) {
        List<String> out = new ArrayList<>();
        if (s != null) for (String part : s.split(",")) if (!part.trim().isEmpty()) out.add(part.trim());
        return out;
    }

    private static String lower(String s) { return s == null ? null : s.toLowerCase(Locale.ROOT); }

    private static int intOf(String s) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { throw new ApiError(400, "Not a number: " + s); }
    }
}
