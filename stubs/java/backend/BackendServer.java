/*
 * STAND-IN BACKEND, NOT THE REAL SERVER.
 *
 * A small in-memory replacement for the MimeMex app's HTTP backend, written from the app's own
 * callers (network/ApiService.java, the models, the activities) for local runs and tests. It serves
 * ApiService's paths at the root on loopback, keeps users, one-time codes, wallets and played quizzes
 * in memory (lost on stop), reads quizzes from stubs/data/quizzes.json (or system property
 * "backend.data"), and sends no SMS: codes are printed to System.out.
 *
 * Start it on its own as the README says (port 8080, or the port given as the first argument).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    private static final int HISTORY_PAGE_SIZE = 10;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private static final class User {
        String id, mobile, name, email, password, code, refCode, image = "";
        boolean verified;
        int balance;
        Integer pendingWithdrawal;
        final List<JsonObject> history = new ArrayList<>(); // wallet history, oldest first
        final Set<String> played = new HashSet<>();
    }

    /** A parsed request: text fields (form or multipart) and uploaded files (multipart). */
    private static final class Request {
        final Map<String, String> fields = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        String host;

        String get(String name) {
            String v = fields.get(name);
            return v == null ? "" : v.trim();
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final JsonArray quizzes;
    private final JsonArray referQuizzes;
    private final JsonArray liveVideoIds;

    private final Map<String, Function<Request, JsonObject>> routes = new HashMap<>();
    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, User> usersByMobile = new HashMap<>();
    private final Map<String, String> activeCodes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private int nextUserId = 1;

    public BackendServer(int port) throws IOException {
        String dataPath = System.getProperty("backend.data", "stubs/data/quizzes.json");
        JsonObject data = gson.fromJson(
                new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8), JsonObject.class);
        quizzes = arrayOrEmpty(data, "quizzes");
        referQuizzes = arrayOrEmpty(data, "refer_quizzes");
        liveVideoIds = arrayOrEmpty(data, "live_video_ids");

        routes.put("Signup", this::signUp);
        routes.put("Signin", this::signIn);
        routes.put("VerifyOtp", this::verifyOtp);
        routes.put("ForgotPassword", this::forgotPassword);
        routes.put("UpdatePassword", this::updatePassword);
        routes.put("UpdateProfile", this::updateProfile);
        routes.put("GetQuizList", rq -> quizList(rq, quizzes));
        routes.put("GetReferQuizList", rq -> quizList(rq, referQuizzes));
        routes.put("GetQuestionList", this::questionList);
        routes.put("StartQuiz", this::startQuiz);
        routes.put("SubmitQuiz", this::submitQuiz);
        routes.put("AddWalletAmount", this::addWalletAmount);
        routes.put("getUserWalletAmount", this::walletAmount);
        routes.put("RequestForWithdrawal", this::requestWithdrawal);
        routes.put("getWalletHistory", this::walletHistory);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The last one-time code sent to this mobile (still returned after it was used), or null. */
    public synchronized String otp(String mobile) {
        return lastCodes.get(mobile);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer backend = new BackendServer(port);
        System.out.println("Stand-in backend (not the real server) listening on http://localhost:"
                + backend.port() + "/");
    }

    // ---------------------------------------------------------------- dispatch

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean get = "GET".equals(ex.getRequestMethod());
            Function<Request, JsonObject> route = routes.get(path.substring(1));
            if (get && path.startsWith("/images/")) {
                serveImage(ex, path.substring("/images/".length()));
            } else if (path.equals("/YoutubeVideoIdList")) {
                send(ex, get ? 200 : 405, get ? youtubeVideoIdList() : result(false, "Method not allowed"));
            } else if (route == null) {
                send(ex, 404, result(false, "Not found"));
            } else if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, result(false, "Method not allowed"));
            } else {
                send(ex, 200, route.apply(parse(ex)));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, result(false, "Server error: " + e));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- accounts

    private JsonObject signUp(Request rq) {
        String mobile = rq.get("mobile");
        String password = rq.fields.getOrDefault("password", "");
        if (mobile.isEmpty() || password.isEmpty()) {
            return result(false, "Mobile number and password are required");
        }
        User old = usersByMobile.get(mobile);
        if (old != null && old.verified) return result(false, "Mobile number already registered");
        User u = new User();
        u.id = old != null ? old.id : String.valueOf(nextUserId++);
        u.mobile = mobile;
        u.name = rq.get("name");
        u.email = rq.get("email");
        u.password = password;
        u.refCode = rq.get("ref_code");
        u.code = newReferralCode(u.name);
        usersById.put(u.id, u);
        usersByMobile.put(mobile, u);
        images.remove(u.id);
        sendCode(mobile);
        return result(true, "OTP sent to your mobile number");
    }

    private JsonObject signIn(Request rq) {
        User u = usersByMobile.get(rq.get("mobile"));
        if (u == null || !u.password.equals(rq.fields.getOrDefault("password", ""))) {
            return with(result(false, "Invalid mobile or password"), "otp", "0");
        }
        if (!u.verified) {
            sendCode(u.mobile);
            return with(result(true, "Mobile number not verified, OTP sent"), "otp", "0");
        }
        return with(loginFields(u, "Login successful"), "otp", "1");
    }

    private JsonObject verifyOtp(Request rq) {
        String mobile = rq.get("mobile");
        User u = usersByMobile.get(mobile);
        String code = activeCodes.get(mobile);
        if (u == null || code == null || !code.equals(rq.get("otp"))) {
            return with(result(false, "Invalid OTP"), "otp", "0");
        }
        activeCodes.remove(mobile);
        u.verified = true;
        return with(loginFields(u, "OTP verified"), "otp", "1");
    }

    private JsonObject forgotPassword(Request rq) {
        User u = usersByMobile.get(rq.get("mobile"));
        if (u == null) return result(false, "Mobile number not registered");
        sendCode(u.mobile);
        return result(true, "OTP sent to your mobile number");
    }

    private JsonObject updatePassword(Request rq) {
        User u = usersByMobile.get(rq.get("mobile"));
        if (u == null) return result(false, "Mobile number not registered");
        String pass = rq.fields.getOrDefault("new_pass", "");
        if (pass.isEmpty()) return result(false, "New password is required");
        u.password = pass;
        return result(true, "Password updated successfully");
    }

    private JsonObject updateProfile(Request rq) {
        User u = usersById.get(rq.get("user_id"));
        if (u == null) return result(false, "User not found");
        if (!rq.get("name").isEmpty()) u.name = rq.get("name");
        if (!rq.get("email").isEmpty()) u.email = rq.get("email");
        byte[] picture = rq.files.get("login_image");
        if (picture != null && picture.length > 0) {
            images.put(u.id, picture);
            u.image = "http://" + rq.host + "/images/" + u.id + ".jpg";
        }
        return with(result(true, "Profile updated successfully"), "login_image", u.image);
    }

    private void serveImage(HttpExchange ex, String name) throws IOException {
        byte[] bytes = name.endsWith(".jpg") ? images.get(name.substring(0, name.length() - 4)) : null;
        if (bytes == null) {
            send(ex, 404, result(false, "Not found"));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject loginFields(User u, String message) {
        JsonObject o = result(true, message);
        o.addProperty("login_id", u.id);
        o.addProperty("login_name", u.name);
        o.addProperty("login_email", u.email);
        o.addProperty("login_mobile", u.mobile);
        o.addProperty("login_password", u.password);
        o.addProperty("login_image", u.image);
        o.addProperty("login_code", u.code);
        o.addProperty("login_ref_code", u.refCode);
        return o;
    }

    private void sendCode(String mobile) {
        String code = String.format("%04d", random.nextInt(10000));
        activeCodes.put(mobile, code);
        lastCodes.put(mobile, code);
        System.out.println("OTP for " + mobile + ": " + code);
    }

    /** Four letters from the name (padded with X), upper-cased, then four digits; unique among users. */
    private String newReferralCode(String name) {
        String letters = (name.replaceAll("[^A-Za-z]", "").toUpperCase() + "XXXX").substring(0, 4);
        while (true) {
            String code = letters + String.format("%04d", random.nextInt(10000));
            boolean taken = false;
            for (User other : usersById.values()) taken |= code.equals(other.code);
            if (!taken) return code;
        }
    }

    // ---------------------------------------------------------------- quizzes

    private JsonObject quizList(Request rq, JsonArray source) {
        JsonArray list = new JsonArray();
        User u = usersById.get(rq.get("user_id"));
        if (u != null) {
            for (JsonElement e : source) {
                JsonObject quiz = e.getAsJsonObject().deepCopy();
                quiz.remove("questions");
                list.add(with(quiz, "tq_is_play", u.played.contains(str(quiz, "tq_id")) ? "1" : "0"));
            }
        }
        return with(new JsonObject(), "quiz_list", list);
    }

    private JsonObject questionList(Request rq) {
        String quizId = rq.get("quiz_id");
        JsonArray list = new JsonArray();
        JsonObject quiz = findQuiz(quizId);
        if (quiz != null) {
            JsonArray questions = arrayOrEmpty(quiz, "questions");
            int limit = Math.max(0, Math.min(questions.size(), intOr(rq.get("limit"), questions.size())));
            for (int i = 0; i < limit; i++) {
                JsonObject question = with(new JsonObject(), "tqq_quiz_id", quizId);
                questions.get(i).getAsJsonObject().entrySet().forEach(f -> question.add(f.getKey(), f.getValue()));
                list.add(question);
            }
        }
        return with(new JsonObject(), "question_list", list);
    }

    private JsonObject findQuiz(String id) {
        for (JsonArray source : Arrays.asList(quizzes, referQuizzes)) {
            for (JsonElement e : source) {
                if (id.equals(str(e.getAsJsonObject(), "tq_id"))) return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject youtubeVideoIdList() {
        JsonArray list = new JsonArray();
        for (JsonElement e : liveVideoIds) list.add(with(new JsonObject(), "youtube_video_id", e.getAsString()));
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add("data", list);
        return o;
    }

    private JsonObject startQuiz(Request rq) {
        User u = usersById.get(rq.get("user_id"));
        if (u == null) return result(false, "User not found");
        Integer fee = rupees(rq.get("amount"));
        if (fee == null || fee < 0) return result(false, "Invalid amount");
        if (fee > available(u)) return result(false, "Insufficient wallet balance");
        if (fee > 0) addEntry(u, fee, 0, "Quiz fee: " + rq.get("quiz_title"), "");
        return result(true, "Quiz started");
    }

    private JsonObject submitQuiz(Request rq) {
        User u = usersById.get(rq.get("user_id"));
        if (u == null) return result(false, "User not found");
        Integer reward = rupees(rq.get("total_reward_amount"));
        if (reward == null || reward < 0) reward = 0;
        if (reward > 0) addEntry(u, 0, reward, "Quiz reward: " + rq.get("quiz_title"), "");
        // a referral quiz counts as played only when the app submits it as one (is_refer_quiz "1")
        if (!referQuizzes.contains(findQuiz(rq.get("quiz_id"))) || rq.get("is_refer_quiz").equals("1")) u.played.add(rq.get("quiz_id"));
        return result(true, reward > 0 ? "Quiz submitted, \u20B9" + reward + " added to your wallet"
                : "Quiz submitted");
    }

    // ---------------------------------------------------------------- wallet

    private JsonObject addWalletAmount(Request rq) {
        User u = usersById.get(rq.get("user_id"));
        if (u == null) return result(false, "User not found");
        Integer amount = rupees(rq.get("amount"));
        if (amount == null || amount <= 0) return result(false, "Invalid amount");
        String by = rq.get("payment_by");
        addEntry(u, 0, amount, by.isEmpty() ? "Added to wallet" : "Added by " + by, rq.get("paymentId"));
        return result(true, "\u20B9" + amount + " added to your wallet");
    }

    private JsonObject walletAmount(Request rq) {
        User u = usersById.get(rq.get("user_id"));
        JsonObject o = new JsonObject();
        o.addProperty("wallet_amount", String.valueOf(u == null ? 0 : u.balance));
        o.addProperty("remain_wallet_amount", String.valueOf(u == null ? 0 : available(u)));
        o.addProperty("is_pending_request", u != null && u.pendingWithdrawal != null);
        return o;
    }

    private JsonObject requestWithdrawal(Request rq) {
        User u = usersById.get(rq.get("user_id"));
        if (u == null) return result(false, "User not found");
        if (u.pendingWithdrawal != null) return result(false, "A withdrawal request is already pending");
        Integer amount = rupees(rq.get("amount"));
        if (amount == null || amount <= 0) return result(false, "Invalid amount");
        if (amount > u.balance) return result(false, "Insufficient wallet balance");
        u.pendingWithdrawal = amount;
        return result(true, "Withdrawal request of \u20B9" + amount + " submitted");
    }

    private JsonObject walletHistory(Request rq) {
        JsonArray list = new JsonArray();
        User u = usersById.get(rq.get("user_id"));
        if (u != null) {
            int newest = u.history.size() - 1 - Math.min(Math.max(0, intOr(rq.get("page"), 0)), 1 << 20) * HISTORY_PAGE_SIZE;
            for (int i = newest; i >= 0 && i > newest - HISTORY_PAGE_SIZE; i--) list.add(u.history.get(i));
        }
        return with(new JsonObject(), "history", list);
    }

    private static int available(User u) {
        return u.balance - (u.pendingWithdrawal == null ? 0 : u.pendingWithdrawal);
    }

    private static void addEntry(User u, int debit, int credit, String desc, String paymentId) {
        u.balance += credit - debit;
        JsonObject e = new JsonObject();
        e.addProperty("debit", debit > 0 ? String.valueOf(debit) : "-");
        e.addProperty("credit", credit > 0 ? String.valueOf(credit) : "-");
        e.addProperty("desc", desc);
        e.addProperty("date", LocalDateTime.now().format(DATE));
        e.addProperty("current_balance", String.valueOf(u.balance));
        e.addProperty("payment_id", paymentId);
        u.history.add(e);
    }

    private static int intOr(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A money string ("20", "20.0", "19.6") in whole rupees, rounded; null when not a number. */
    private static Integer rupees(String s) {
        try {
            double d = Double.parseDouble(s);
            if (Double.isNaN(d) || Double.isInfinite(d) || Math.abs(d) > Integer.MAX_VALUE / 2.0) return null;
            return (int) Math.round(d);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private Request parse(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Request rq = new Request();
        rq.host = ex.getRequestHeaders().getFirst("Host");
        if (rq.host == null || rq.host.isEmpty()) rq.host = "localhost:" + port();
        Matcher m = Pattern.compile("(?i)boundary=(\"([^\"]+)\"|[^;\\s]+)").matcher(type == null ? "" : type);
        if (type != null && type.toLowerCase().startsWith("multipart/") && m.find()) {
            parseMultipart(body, m.group(2) != null ? m.group(2) : m.group(1), rq);
        } else {
            String form = new String(body, StandardCharsets.UTF_8);
            for (String pair : form.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                rq.fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return rq;
    }

    private static final Pattern PART_NAME = Pattern.compile("(?i);\\s*name=\"([^\"]*)\"");
    private static final Pattern PART_FILE = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"");

    /** Splits a multipart/form-data body on its boundary; text parts become fields, file parts bytes. */
    private static void parseMultipart(byte[] body, String boundary, Request rq) {
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        if (pos < 0) return;
        pos += first.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            if (body[pos] == '\r' && body[pos + 1] == '\n') pos += 2;
            int end = indexOf(body, delimiter, pos);
            if (end < 0) return;
            // Headers may be absent: then the part starts with the empty line itself.
            int hdr = (end - pos >= 2 && body[pos] == '\r' && body[pos + 1] == '\n') ? pos - 2 : indexOf(body, headerEnd, pos);
            if (hdr >= 0 && hdr < end) {
                String headers = new String(body, pos, Math.max(0, hdr - pos), StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, hdr + 4, end);
                Matcher name = PART_NAME.matcher(headers);
                Matcher file = PART_FILE.matcher(headers);
                if (name.find()) {
                    if (file.find()) rq.files.put(name.group(1), content);
                    else rq.fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = end + delimiter.length;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private void send(HttpExchange ex, int status, JsonObject answer) throws IOException {
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject result(boolean success, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject with(JsonObject o, String key, Object value) {
        o.add(key, value instanceof JsonElement ? (JsonElement) value : new JsonPrimitive(String.valueOf(value)));
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonArray arrayOrEmpty(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }
}
