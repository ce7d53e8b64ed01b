/*
 * Stand-in for the app's backend server and the Google Directions web service, which cannot be had
 * here: a small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) that keeps its state in
 * memory and does the server's work for the endpoints the app calls under {@code /service/}.
 * <ul>
 * <li>GET phoneNoVerification/{mobile}: makes a random 6-digit code for the number and "sends"
 * it: prints the SMS on standard output and keeps it ({@link #lastOtp}).</li>
 * <li>GET userbymobile/{mobile}: checks x-clove-auth-token (Base64 of "mobile:code") and
 * answers the user of that number, or ERROR for a number it does not know.</li>
 * <li>DELETE removeUser: removes the user named by x-clovenet-id, for its number's token.</li>
 * <li>PUT updateUserPhoneNo: moves a user to a new, verified number.</li>
 * <li>POST signup, PUT users/{id}: creates or edits a profile, with its picture; GET
 * images/{name} serves the pictures.</li>
 * <li>POST users/{id}/device: registers the paired wallet as the user's.</li>
 * <li>PUT usersgcmupdate/{id}: keeps the user's push token.</li>
 * <li>Panics (raised by the admin call {@link #raisePanic}, as the panic button's own service is
 * not in this app): POST getalllocation (the panic's state and the answering users' positions),
 * getShareUrl, phoneCall, forwardpanicticket, deletepanicscenario (also PUT
 * deletepanicscenario/{code}/{user}), guardianActionDuringPanic, getActionsByGuardians,
 * cloveUserAcceptsToHelp; GET panic/{code}/securityAgency.</li>
 * <li>POST thinkingAboutYou (x-clove-user-id): tells the sender's connection ({@link #connectTau}).</li>
 * <li>GET user/{id}: the user's picture.</li>
 * <li>GET directions/json?origin=lat,lng&amp;destination=lat,lng (in place of the Google Directions web
 * service): a one-leg driving route between the two points.</li>
 * <li>Pushes go to the push token a user uploaded: each is printed and kept ({@link #pushesTo}),
 * as FCM cannot be reached here.</li>
 * </ul>
 * Answers are JSON objects {"status": "OK"|"ERROR", ...}. A wrong code on userbymobile is a 500
 * answer, a missing or wrong token elsewhere a 401 one. Tests set up state with the admin calls
 * {@link #addUser} and read it with {@link #lastOtp} and {@link #userByMobile}.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class BackendServer {

    /** One endpoint: answers a call. */
    private interface Endpoint {
        Reply handle(Call call) throws IOException;
    }

    private final HttpServer server;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** mobile number -> the last code sent to it */
    private final Map<String, String> otps = new HashMap<>();
    /** user id -> user, with the keys of the app's UserDataModel */
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** picture name -> JPEG bytes */
    private final Map<String, byte[]> images = new HashMap<>();
    private int lastUserId = 0;
    /** user id -> the ids of the guardians the user named */
    private final Map<String, List<String>> guardians = new HashMap<>();
    /** user id -> last known position {latitude, longitude, address, time, at (ms by the server's clock)} */
    private final Map<String, JsonObject> locations = new HashMap<>();
    /** user id -> every position the user reported, oldest first */
    private final Map<String, List<JsonObject>> places = new HashMap<>();
    /** A panicking person's position older than this is stale: the panic then gives a fallback. */
    private static final long STALE_MS = 5 * 60000;
    /** How far the server's clock is ahead of the system's ({@link #passTime}). */
    private long clockAhead = 0;
    /** panic code -> panic */
    private final Map<String, JsonObject> panics = new LinkedHashMap<>();
    /** security agencies {name, phoneNumber, latitude, longitude} */
    private final List<JsonObject> agencies = new ArrayList<>();
    /** user id -> the user's accepted "thinking about you" connection */
    private final Map<String, String> tauConnections = new HashMap<>();
    /** user id -> push data messages sent to the user's push token */
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();

    private BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/service/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        endpoints.put("GET phoneNoVerification", this::sendOtp);
        endpoints.put("GET userbymobile", this::userByMobile);
        endpoints.put("DELETE removeUser", this::removeUser);
        endpoints.put("PUT updateUserPhoneNo", this::updatePhoneNumber);
        endpoints.put("POST signup", this::signUp);
        endpoints.put("PUT users", this::editProfile);
        endpoints.put("POST users", this::registerDevice);
        endpoints.put("GET images", this::image);
        endpoints.put("PUT usersgcmupdate", this::updateFcmKey);
        endpoints.put("POST getalllocation", this::panicState);
        endpoints.put("POST getShareUrl", this::shareUrl);
        endpoints.put("POST phoneCall", this::phoneCall);
        endpoints.put("POST forwardpanicticket", this::forwardPanic);
        endpoints.put("POST deletepanicscenario", this::endPanic);
        endpoints.put("PUT deletepanicscenario", this::endPanic);
        endpoints.put("POST guardianActionDuringPanic", this::guardianAction);
        endpoints.put("POST getActionsByGuardians", this::guardianActions);
        endpoints.put("POST cloveUserAcceptsToHelp", this::acceptToHelp);
        endpoints.put("GET panic", this::securityAgencies);
        endpoints.put("POST thinkingAboutYou", this::thinkingAboutYou);
        endpoints.put("GET user", this::userPicture);
        endpoints.put("GET directions", this::directions);
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static BackendServer start() throws IOException {
        BackendServer backend = new BackendServer();
        backend.server.start();
        System.out.println("Backend stand-in listening on " + backend.baseUrl());
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL the app's requests go to. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/service/";
    }

    /** The code last sent by SMS to the number, or null. */
    public synchronized String lastOtp(String mobile) {
        return otps.get(mobile);
    }

    /** Admin: stores a user as the server knows it (UserDataModel keys), giving it an id. */
    public synchronized JsonObject addUser(JsonObject user) {
        JsonObject stored = newUser();
        for (Map.Entry<String, JsonElement> field : user.entrySet()) {
            stored.add(field.getKey(), field.getValue().deepCopy());
        }
        return stored.deepCopy();
    }

    /** The user of the number, or null. */
    public synchronized JsonObject userByMobile(String mobile) {
        JsonObject user = findByMobile(mobile);
        return user == null ? null : user.deepCopy();
    }

    /** Admin: the guardian is one of the user's named guardians. */
    public synchronized void addGuardian(String userId, String guardianId) {
        guardians.computeIfAbsent(userId, k -> new ArrayList<>()).add(guardianId);
    }

    /** Admin: the user's device reported this position. */
    public synchronized void setLocation(String userId, double latitude, double longitude, String address) {
        JsonObject location = new JsonObject();
        location.addProperty("latitude", latitude);
        location.addProperty("longitude", longitude);
        location.addProperty("address", address);
        location.addProperty("time", now());
        location.addProperty("at", clock());
        locations.put(userId, location);
        places.computeIfAbsent(userId, k -> new ArrayList<>()).add(location);
    }

    /** Admin: time passes for the server (a test's stand-in for waiting that long). */
    public synchronized void passTime(int minutes) {
        clockAhead += minutes * 60000L;
    }

    /** Admin: a security agency the server knows. */
    public synchronized void addSecurityAgency(String name, String phoneNumber, double latitude, double longitude) {
        JsonObject agency = new JsonObject();
        agency.addProperty("name", name);
        agency.addProperty("phoneNumber", phoneNumber);
        agency.addProperty("latitude", latitude);
        agency.addProperty("longitude", longitude);
        agencies.add(agency);
    }

    /**
     * Admin: the user pressed the panic button at this position. The panic gets a code, and its
     * alert is pushed to the user's guardians (a second-level alert when asked).
     */
    public synchronized String raisePanic(String userId, double latitude, double longitude, String address, boolean secondLevel) {
        setLocation(userId, latitude, longitude, address);
        JsonObject panic = new JsonObject();
        panic.addProperty("originLatitude", latitude);
        panic.addProperty("originLongitude", longitude);
        String code = "P" + (panics.size() + 1) + String.format(Locale.US, "%04d", random.nextInt(10000));
        panic.addProperty("panicCode", code);
        panic.addProperty("userId", userId);
        panic.addProperty("createdAt", now());
        panic.addProperty("active", true);
        panic.addProperty("secondLevel", secondLevel);
        panic.add("alerted", new JsonObject());
        panic.add("actions", new JsonArray());
        panic.add("calls", new JsonArray());
        panic.add("helpResponses", new JsonObject());
        panics.put(code, panic);
        for (String guardian : guardians.getOrDefault(userId, new ArrayList<>())) {
            alert(panic, guardian, "NM");
        }
        return code;
    }

    /** Admin: the two users accepted each other as "thinking about you" connection. */
    public synchronized void connectTau(String userId, String otherId) {
        tauConnections.put(userId, otherId);
        tauConnections.put(otherId, userId);
    }

    /** Admin: the panic as the server keeps it, or null. */
    public synchronized JsonObject panic(String code) {
        JsonObject panic = panics.get(code);
        return panic == null ? null : panic.deepCopy();
    }

    /** The push data messages sent to the user so far, oldest first. */
    public synchronized List<Map<String, String>> pushesTo(String userId) {
        return new ArrayList<>(pushes.getOrDefault(userId, new ArrayList<>()));
    }

    // ---- endpoints

    private Reply sendOtp(Call call) {
        String mobile = call.arg(0);
        if (mobile == null || !mobile.matches("\\+?[1-9][0-9]{7,14}")) {
            return Reply.error(400, "Invalid mobile number");
        }
        String otp = String.format(Locale.US, "%06d", random.nextInt(1000000));
        otps.put(mobile, otp);
        System.out.println("SMS to " + mobile + ": " + otp + " is your verification code");
        return Reply.ok().with("message", "Verification code sent to " + mobile);
    }

    private Reply userByMobile(Call call) {
        String mobile = call.arg(0);
        String[] token = call.token();
        if (token == null) {
            return Reply.error(401, "Missing auth token");
        }
        if (!token[0].equals(mobile) || !token[1].equals(otps.get(mobile))) {
            return Reply.error(500, "Invalid OTP");
        }
        JsonObject user = findByMobile(mobile);
        if (user == null) {
            return Reply.error(200, "User not found");
        }
        return Reply.ok().with("data", user);
    }

    private Reply removeUser(Call call) {
        String mobile = call.header("x-clovenet-mobileNumber");
        if (!call.hasTokenFor(mobile)) {
            return Reply.error(401, "Session expired");
        }
        JsonObject user = users.get(call.header("x-clovenet-id"));
        if (user == null || !mobile.equals(text(user, "mobileNumber"))) {
            return Reply.error(200, "User not found");
        }
        users.remove(text(user, "id"));
        return Reply.ok().with("message", "User removed");
    }

    private Reply updatePhoneNumber(Call call) {
        JsonObject body = call.json();
        String mobile = text(body, "mobileNumber");
        if (!call.hasTokenFor(mobile) || !otps.get(mobile).equals(text(body, "verificationCode"))) {
            return Reply.error(401, "Session expired");
        }
        JsonObject user = users.get(text(body, "userId"));
        if (user == null) {
            return Reply.error(200, "User not found");
        }
        if (findByMobile(mobile) != null) {
            return Reply.error(200, "Mobile number already registered");
        }
        user.addProperty("mobileNumber", mobile);
        touch(user);
        return Reply.ok().with("data", user);
    }

    /** body: {"data": sign-up payload, "image": Base64 JPEG or absent} */
    private Reply signUp(Call call) {
        JsonObject payload = call.json().getAsJsonObject("data");
        String mobile = text(payload, "mobileNumber");
        if (!call.hasTokenFor(mobile) || !otps.get(mobile).equals(text(payload, "verificationCode"))) {
            return Reply.error(401, "Session expired");
        }
        if (findByMobile(mobile) != null) {
            return Reply.error(200, "Mobile number already registered");
        }
        JsonObject user = newUser();
        applyProfile(user, payload, call);
        return Reply.ok().with("userData", user).with("address", addressOf(text(user, "id")));
    }

    /** users/{id}; body as for signup. A code sent along (continuing as an existing user) must be the number's last one; "" is none. */
    private Reply editProfile(Call call) {
        JsonObject user = users.get(call.arg(0));
        if (user == null) {
            return Reply.error(200, "User not found");
        }
        JsonObject payload = call.json().getAsJsonObject("data");
        String mobile = text(user, "mobileNumber");
        if (!call.hasTokenFor(mobile)) {
            return Reply.error(401, "Session expired");
        }
        String code = text(payload, "verificationCode");
        if (code != null && !code.isEmpty() && !otps.get(mobile).equals(code)) {
            return Reply.error(401, "Session expired");
        }
        payload.remove("mobileNumber");
        applyProfile(user, payload, call);
        touch(user);
        return Reply.ok().with("userData", user).with("address", addressOf(call.arg(0)));
    }

    /**
     * users/{id}/device; body: the paired wallet (bleAddress, deviceName, firmwareVersion, ...). The
     * wallet's address becomes the user's cloveDeviceBleId and the rest is kept as its "device".
     */
    private Reply registerDevice(Call call) {
        JsonObject user = users.get(call.arg(0));
        if (user == null || !"device".equals(call.arg(1))) {
            return Reply.error(200, "User not found");
        }
        if (!call.hasTokenFor(text(user, "mobileNumber"))) {
            return Reply.error(401, "Session expired");
        }
        JsonObject device = call.json();
        if (text(device, "bleAddress") == null) {
            return Reply.error(400, "No wallet address");
        }
        user.addProperty("cloveDeviceBleId", text(device, "bleAddress"));
        user.add("device", device.deepCopy());
        touch(user);
        return Reply.ok();
    }

    /** usersgcmupdate/{id}; body {"gcmRegKey"}: the user's push token, where pushes to the user go. */
    private Reply updateFcmKey(Call call) {
        JsonObject user = users.get(call.arg(0));
        String key = text(call.json(), "gcmRegKey");
        if (user == null || key == null) {
            return Reply.error(200, "User not found");
        }
        user.addProperty("fcmRegKey", key);
        return Reply.ok();
    }

    private Reply image(Call call) {
        byte[] jpeg = images.get(call.arg(0));
        return jpeg == null ? Reply.error(404, "No such picture") : Reply.bytes(jpeg);
    }

    /** user/{id}: the user's picture. */
    private Reply userPicture(Call call) {
        byte[] jpeg = images.get(text(users.get(call.arg(0)), "profilePictureName"));
        return jpeg == null ? Reply.error(404, "No such picture") : Reply.bytes(jpeg);
    }

    /**
     * directions/json?origin=lat,lng&amp;destination=lat,lng, as the Google Directions web service:
     * one route of one leg, as long as the distance between the points, driven at 30 km/h.
     */
    private Reply directions(Call call) {
        Map<String, JsonObject> points = new HashMap<>();
        for (String pair : call.exchange.getRequestURI().getQuery().split("&")) {
            String[] keyValue = pair.split("=", 2);
            String[] latLng = keyValue[1].split(",");
            if (latLng.length == 2) {
                JsonObject point = new JsonObject();
                point.addProperty("latitude", Double.parseDouble(latLng[0]));
                point.addProperty("longitude", Double.parseDouble(latLng[1]));
                points.put(keyValue[0], point);
            }
        }
        if (!points.containsKey("origin") || !points.containsKey("destination")) {
            return Reply.error(400, "Origin and destination needed");
        }
        double km = kmBetween(points.get("origin"), points.get("destination"));
        JsonObject distance = new JsonObject();
        distance.addProperty("text", String.format(Locale.US, "%.1f km", km));
        distance.addProperty("value", Math.round(km * 1000));
        JsonObject duration = new JsonObject();
        duration.addProperty("text", Math.max(1, Math.round(km * 2)) + " mins");
        duration.addProperty("value", Math.round(km * 120));
        JsonObject leg = new JsonObject();
        leg.add("distance", distance);
        leg.add("duration", duration);
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        JsonArray routes = new JsonArray();
        routes.add(route);
        return Reply.ok().with("routes", routes);
    }

    /** getalllocation; body {panicCode, userID}: the panic's state, read three ways by the app's three panic screens. */
    private Reply panicState(Call call) {
        JsonObject panic = panics.get(text(call.json(), "panicCode"));
        if (panic == null) {
            return panicError("Panic " + text(call.json(), "panicCode") + " is not active");
        }
        JsonObject needy = users.get(text(panic, "userId"));
        if (!panic.get("active").getAsBoolean()) {
            return panicError("RESCUED".equals(text(panic, "rescueStatus"))
                    ? text(needy, "name") + " was rescued by " + text(users.get(text(panic, "rescuedBy")), "name")
                    : "Panic of " + text(needy, "name") + " is not active");
        }
        JsonObject at = locations.get(text(panic, "userId"));
        JsonObject needyJson = new JsonObject();
        needyJson.addProperty("name", text(needy, "name"));
        needyJson.addProperty("iconUrl", text(needy, "dpUrl"));
        JsonObject details = new JsonObject();
        details.add("latitude", at.get("latitude"));
        details.add("longitude", at.get("longitude"));
        details.addProperty("createdAt", text(panic, "createdAt"));
        details.add("needy", needyJson);
        boolean stale = clock() - at.get("at").getAsLong() > STALE_MS;
        details.addProperty("fallbackLatitude", stale ? text(at, "latitude") : "");
        details.addProperty("fallbackLongitude", stale ? text(at, "longitude") : "");
        details.add("originLatitude", panic.get("originLatitude"));
        details.add("originLongitude", panic.get("originLongitude"));
        details.add("priorities", priorities(text(panic, "userId")));
        JsonArray answering = new JsonArray();
        JsonArray others = new JsonArray();
        for (Map.Entry<String, JsonElement> alerted : panic.getAsJsonObject("alerted").entrySet()) {
            JsonObject user = users.get(alerted.getKey());
            JsonObject position = locations.get(alerted.getKey());
            if (user == null || position == null) {
                continue;
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("userId", alerted.getKey());
            entry.addProperty("userName", text(user, "name"));
            entry.addProperty("photoUrl", text(user, "dpUrl"));
            entry.add("address", position.get("address"));
            entry.add("latitude", position.get("latitude"));
            entry.add("longitude", position.get("longitude"));
            entry.add("type", alerted.getValue());
            answering.add(entry);
            JsonObject other = new JsonObject();
            other.addProperty("userId", alerted.getKey());
            other.addProperty("name", text(user, "name"));
            other.add("userType", alerted.getValue());
            other.addProperty("latitude", text(position, "latitude"));
            other.addProperty("longitude", text(position, "longitude"));
            others.add(other);
        }
        JsonObject panicUser = new JsonObject();
        panicUser.addProperty("name", text(needy, "name"));
        panicUser.addProperty("mobileNumber", text(needy, "mobileNumber"));
        JsonObject master = new JsonObject();
        master.addProperty("userId", text(panic, "userId"));
        master.addProperty("panicCode", text(panic, "panicCode"));
        master.addProperty("latitude", text(at, "latitude"));
        master.addProperty("longitude", text(at, "longitude"));
        master.add("panicUser", panicUser);
        JsonObject data = new JsonObject();
        data.add("details", details);
        data.add("users", answering);
        data.add("panicMasterData", master);
        data.add("otherUserData", others);
        JsonObject user = new JsonObject();
        user.addProperty("name", text(needy, "name"));
        user.addProperty("photoUrl", text(needy, "dpUrl"));
        JsonObject where = new JsonObject();
        where.add("latitude", at.get("latitude"));
        where.add("longitude", at.get("longitude"));
        where.add("timestamp", at.get("time"));
        where.add("user", user);
        JsonObject location = new JsonObject();
        location.add("details", where);
        return Reply.ok().with("data", data).with("location", location);
    }

    /** The places (by address) the user reported, each with how often the user was there as its priority. */
    private JsonArray priorities(String userId) {
        Map<String, JsonObject> byAddress = new LinkedHashMap<>();
        for (JsonObject position : places.getOrDefault(userId, new ArrayList<>())) {
            JsonObject place = byAddress.get(text(position, "address"));
            if (place == null) {
                place = new JsonObject();
                place.addProperty("latitude", text(position, "latitude"));
                place.addProperty("longitude", text(position, "longitude"));
                place.addProperty("priority", "0");
                byAddress.put(text(position, "address"), place);
            }
            place.addProperty("priority", String.valueOf(place.get("priority").getAsInt() + 1));
        }
        JsonArray priorities = new JsonArray();
        for (JsonObject place : byAddress.values()) {
            JsonObject entry = new JsonObject();
            entry.add("location", place);
            priorities.add(entry);
        }
        return priorities;
    }

    /** The user's last known address, or "" when none. */
    private String addressOf(String userId) {
        String address = text(locations.get(userId), "address");
        return address == null ? "" : address;
    }

    private static Reply panicError(String message) {
        return Reply.error(200, message).with("error", message);
    }

    /** getShareUrl; body {panicCode}: a link anyone can open to follow the panic. */
    private Reply shareUrl(Call call) {
        JsonObject panic = panics.get(text(call.json(), "panicCode"));
        if (panic == null) {
            return Reply.error(200, "No such panic");
        }
        if (!panic.has("shareToken")) {
            panic.addProperty("shareToken", Long.toHexString(random.nextLong() & Long.MAX_VALUE));
        }
        JsonObject data = new JsonObject();
        data.addProperty("accessUrl", baseUrl() + "track/" + text(panic, "shareToken"));
        return Reply.ok().with("data", data);
    }

    /** phoneCall; body {callingUserId, receivingUserId, panicCode}: bridges a call between the two. */
    private Reply phoneCall(Call call) {
        JsonObject panic = panics.get(text(call.json(), "panicCode"));
        JsonObject caller = users.get(text(call.json(), "callingUserId"));
        JsonObject called = users.get(text(call.json(), "receivingUserId"));
        if (panic == null || caller == null || called == null) {
            return Reply.error(200, "Cannot connect the call");
        }
        panic.getAsJsonArray("calls").add(call.json());
        System.out.println("Call from " + text(caller, "mobileNumber") + " to " + text(called, "mobileNumber"));
        return Reply.ok();
    }

    /** forwardpanicticket; body {panicCode, toUserID: [ids], formUserID}: alerts more users. */
    private Reply forwardPanic(Call call) {
        JsonObject panic = panics.get(text(call.json(), "panicCode"));
        if (panic == null || !panic.get("active").getAsBoolean()) {
            return Reply.error(200, "Panic is not active");
        }
        for (JsonElement id : call.json().getAsJsonArray("toUserID")) {
            if (users.containsKey(id.getAsString()) && !panic.getAsJsonObject("alerted").has(id.getAsString())) {
                alert(panic, id.getAsString(), "NR");
            }
        }
        return Reply.ok();
    }

    /**
     * deletepanicscenario; body {userID, panicCode, rescueStatus}, or PUT
     * deletepanicscenario/{code}/{user} (the person is safe): ends the panic and tells the others.
     */
    private Reply endPanic(Call call) {
        boolean put = call.arg(0) != null;
        String code = put ? call.arg(0) : text(call.json(), "panicCode");
        String userId = put ? call.arg(1) : text(call.json(), "userID");
        JsonObject panic = panics.get(code);
        if (panic == null || !panic.get("active").getAsBoolean()) {
            return Reply.error(200, "Panic is not active");
        }
        panic.addProperty("active", false);
        panic.addProperty("rescuedBy", userId);
        panic.addProperty("rescueStatus", put ? "RESCUED" : text(call.json(), "rescueStatus"));
        panic.addProperty("endedAt", now());
        JsonObject payload = new JsonObject();
        payload.addProperty("panicCode", code);
        for (String alerted : panic.getAsJsonObject("alerted").keySet()) {
            if (!alerted.equals(userId)) {
                push(alerted, "PANIC_END_MESSAGE", payload);
            }
        }
        return Reply.ok();
    }

    /** guardianActionDuringPanic; body {userID, panicCode, action}. */
    private Reply guardianAction(Call call) {
        JsonObject panic = panics.get(text(call.json(), "panicCode"));
        if (panic == null) {
            return Reply.error(200, "No such panic");
        }
        JsonObject action = new JsonObject();
        action.addProperty("userId", text(call.json(), "userID"));
        action.addProperty("userName", text(users.get(text(call.json(), "userID")), "name"));
        action.addProperty("action", text(call.json(), "action"));
        action.addProperty("createdAt", now());
        panic.getAsJsonArray("actions").add(action);
        return Reply.ok();
    }

    /** getActionsByGuardians; body {guardianUserID, panicCode}: what the guardians did. */
    private Reply guardianActions(Call call) {
        JsonObject panic = panics.get(text(call.json(), "panicCode"));
        if (panic == null) {
            return Reply.error(200, "No such panic");
        }
        return Reply.ok().with("actions", panic.getAsJsonArray("actions"));
    }

    /** cloveUserAcceptsToHelp; body {cloveNetUserId, panicCode, acceptStatus (1 accept, 2 reject)}. */
    private Reply acceptToHelp(Call call) {
        JsonObject panic = panics.get(text(call.json(), "panicCode"));
        String userId = text(call.json(), "cloveNetUserId");
        if (panic == null || !users.containsKey(userId)) {
            return Reply.error(200, "No such panic");
        }
        panic.getAsJsonObject("helpResponses").add(userId, call.json().get("acceptStatus"));
        if ("1".equals(text(call.json(), "acceptStatus")) && !panic.getAsJsonObject("alerted").has(userId)) {
            panic.getAsJsonObject("alerted").addProperty(userId, "NR");
        }
        return Reply.ok();
    }

    /** panic/{code}/securityAgency: the security agencies within 10 km of the person in panic. */
    private Reply securityAgencies(Call call) {
        JsonObject panic = panics.get(call.arg(0));
        if (panic == null || !"securityAgency".equals(call.arg(1))) {
            return Reply.error(404, "No such panic");
        }
        JsonObject at = locations.get(text(panic, "userId"));
        JsonArray near = new JsonArray();
        for (JsonObject agency : agencies) {
            if (kmBetween(at, agency) <= 10) {
                near.add(agency);
            }
        }
        return Reply.ok().with("data", near);
    }

    /** thinkingAboutYou; header x-clove-user-id, body {location}: tells the sender's connection. */
    private Reply thinkingAboutYou(Call call) {
        String from = call.header("x-clove-user-id");
        String to = tauConnections.get(from);
        if (!users.containsKey(from) || to == null) {
            return Reply.error(200, "No accepted connection");
        }
        String where = text(call.json(), "location");
        JsonObject payload = new JsonObject();
        payload.addProperty("title", "Thinking of you");
        payload.addProperty("message", text(users.get(from), "name") + " is thinking of you"
                + (where == null || where.isEmpty() ? "" : " from " + where));
        push(to, "THINKING_ABOUT_YOU", payload);
        return Reply.ok();
    }

    private void alert(JsonObject panic, String userId, String type) {
        panic.getAsJsonObject("alerted").addProperty(userId, type);
        JsonObject needy = users.get(text(panic, "userId"));
        JsonObject at = locations.get(text(panic, "userId"));
        JsonObject payload = new JsonObject();
        payload.addProperty("userId", text(panic, "userId"));
        payload.addProperty("userName", text(needy, "name"));
        payload.addProperty("latitude", text(at, "latitude"));
        payload.addProperty("longitude", text(at, "longitude"));
        payload.addProperty("address", text(at, "address"));
        payload.addProperty("panicCode", text(panic, "panicCode"));
        payload.addProperty("firstLevelFlag", 1);
        push(userId, panic.get("secondLevel").getAsBoolean() ? "PANIC_ALERT_MESSAGE_FOR_SECOND_LEVEL" : "PANIC_ALERT_MESSAGE", payload);
    }

    /** Sends a push data message to the user's push token, if the user uploaded one. */
    private void push(String userId, String type, JsonObject payload) {
        String token = text(users.get(userId), "fcmRegKey");
        if (token == null) {
            System.out.println("No push token for user " + userId + ": " + type + " not sent");
            return;
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put("type", type);
        data.put("payload", payload.toString());
        data.put("timestamp", String.valueOf(System.currentTimeMillis()));
        pushes.computeIfAbsent(userId, k -> new ArrayList<>()).add(data);
        System.out.println("Push to " + token + ": " + data);
    }

    private static double kmBetween(JsonObject a, JsonObject b) {
        double lat1 = Math.toRadians(a.get("latitude").getAsDouble()), lat2 = Math.toRadians(b.get("latitude").getAsDouble());
        double dLat = lat2 - lat1, dLon = Math.toRadians(b.get("longitude").getAsDouble() - a.get("longitude").getAsDouble());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    // ---- state

    private JsonObject newUser() {
        JsonObject user = new JsonObject();
        user.addProperty("id", String.valueOf(++lastUserId));
        user.addProperty("dateCreated", now());
        user.addProperty("updateCount", "0");
        users.put(text(user, "id"), user);
        return user;
    }

    private JsonObject findByMobile(String mobile) {
        for (JsonObject user : users.values()) {
            if (mobile != null && mobile.equals(text(user, "mobileNumber"))) {
                return user;
            }
        }
        return null;
    }

    /** Copies the payload's fields onto the user under the user's keys, and stores the picture. */
    private void applyProfile(JsonObject user, JsonObject payload, Call call) {
        String[][] keys = {{"name", "name"}, {"gender", "gender"}, {"emailId", "emailId"},
                {"birthDate", "birthDate"}, {"mobileNumber", "mobileNumber"},
                {"socialMediaDetails", "socialMediaDetails"}, {"isCloveUser", "isCloveUser"},
                {"userType", "userType"}, {"deviceId", "deviceID"}, {"bluetoothAddress", "bleId"},
                {"cloveDeviceBleId", "cloveDeviceBleId"}, {"fcmRegistrationId", "fcmRegKey"}};
        for (String[] key : keys) {
            if (payload.has(key[0]) && !payload.get(key[0]).isJsonNull()) {
                user.add(key[1], payload.get(key[0]));
            }
        }
        JsonElement image = call.json().get("image");
        if (image != null && !image.isJsonNull()) {
            String name = text(user, "id") + ".jpg";
            images.put(name, Base64.getDecoder().decode(image.getAsString()));
            user.addProperty("profilePictureName", name);
            user.addProperty("dpUrl", baseUrl() + "images/" + name);
        }
    }

    private void touch(JsonObject user) {
        user.addProperty("dateModified", now());
        user.addProperty("updateCount", String.valueOf(user.get("updateCount").getAsInt() + 1));
    }

    private static String text(JsonObject object, String key) {
        return object == null || !object.has(key) || object.get(key).isJsonNull() ? null : object.get(key).getAsString();
    }

    /** The server's clock, in ms. */
    private long clock() {
        return System.currentTimeMillis() + clockAhead;
    }

    private String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(clock()));
    }

    // ---- HTTP

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call(exchange);
            Endpoint endpoint = endpoints.get(exchange.getRequestMethod() + " " + call.name);
            if (endpoint == null) {
                reply = Reply.error(404, "No such endpoint");
            } else {
                synchronized (this) {
                    reply = endpoint.handle(call);
                }
            }
        } catch (Exception e) {
            reply = Reply.error(400, "Bad request: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.code, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** A request: the endpoint's name, the path's further parts, headers and body. */
    private final class Call {
        final String name;
        final String[] args;
        final HttpExchange exchange;
        final String body;
        private JsonObject json;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            String path = exchange.getRequestURI().getRawPath().substring("/service/".length());
            String[] parts = path.split("/");
            name = parts[0];
            args = new String[parts.length - 1];
            System.arraycopy(parts, 1, args, 0, args.length);
            body = read(exchange.getRequestBody());
        }

        String arg(int index) {
            return index < args.length ? args[index] : null;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        JsonObject json() {
            if (json == null) {
                json = new JsonParser().parse(body).getAsJsonObject();
            }
            return json;
        }

        /** The token's number and code, or null without a readable token. */
        String[] token() {
            String token = header("x-clove-auth-token");
            if (token == null) {
                return null;
            }
            try {
                String[] parts = new String(Base64.getMimeDecoder().decode(token.trim()), StandardCharsets.UTF_8).split(":", 2);
                return parts.length == 2 ? parts : null;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /** Whether the token is the number's with the last code sent to it. */
        boolean hasTokenFor(String mobile) {
            String[] token = token();
            return token != null && mobile != null && token[0].equals(mobile) && token[1].equals(otps.get(mobile));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** An answer: a status code and a JSON object (or picture bytes). */
    private static final class Reply {
        final int code;
        final JsonObject json;
        byte[] body;
        String contentType = "application/json; charset=utf-8";

        private Reply(int code, JsonObject json) {
            this.code = code;
            this.json = json;
            this.body = json.toString().getBytes(StandardCharsets.UTF_8);
        }

        static Reply ok() {
            JsonObject json = new JsonObject();
            json.addProperty("status", "OK");
            return new Reply(200, json);
        }

        static Reply error(int code, String message) {
            JsonObject json = new JsonObject();
            json.addProperty("status", "ERROR");
            json.addProperty("message", message);
            return new Reply(code, json);
        }

        static Reply bytes(byte[] jpeg) {
            Reply reply = new Reply(200, new JsonObject());
            reply.body = jpeg;
            reply.contentType = "image/jpeg";
            return reply;
        }

        Reply with(String key, Object value) {
            json.add(key, value instanceof JsonElement ? ((JsonElement) value).deepCopy() : new Gson().toJsonTree(value));
            body = json.toString().getBytes(StandardCharsets.UTF_8);
            return this;
        }
    }
}
